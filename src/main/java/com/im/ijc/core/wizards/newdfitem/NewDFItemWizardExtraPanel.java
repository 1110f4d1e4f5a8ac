/*
 * Extra wizard panels receive the item being created and the wizard descriptor through two
 * setters.
 */
package com.im.ijc.core.wizards.newdfitem;

import com.im.df.api.ddl.DFItem;

import org.openide.WizardDescriptor;

public interface NewDFItemWizardExtraPanel<T extends DFItem> {

    void setNewDFItem(T newDFItem);

    void setWizardDescriptor(WizardDescriptor wizardDescriptor);
}
