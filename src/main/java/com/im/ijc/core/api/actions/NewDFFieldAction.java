/*
 * Add-field action for ordinary fields. It offers the entity's field new-types through the shared
 * capability filter and opens the plain field wizard.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class NewDFFieldAction extends NewDFFieldAbstractAction {

    @Override
    protected List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes) {
        // Both class arrays are empty here, while the calculated and chemical-terms actions put
        // their capability class in the first array.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[0], new Class[0]);
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/field-any-new.gif";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewDFFieldAction.class, "NAME_NewStandardField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD;
    }

}
