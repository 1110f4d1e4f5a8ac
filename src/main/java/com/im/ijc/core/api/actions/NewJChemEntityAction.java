/*
 * Starts the entity wizard restricted to new types that DIFUtilities matches against
 * StructureEntityCapability; the subclass NewJChemEntityWithoutDataTreeAction reuses this filter.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class NewJChemEntityAction extends NewDFEntityAbstractAction {
    public NewJChemEntityAction() {
    }

    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[]{StructureEntityCapability.class}, new Class[0]);
    }

    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-jcb-new.png";
    }

    public String getName() {
        return NbBundle.getMessage(NewJChemEntityAction.class, "NAME_NewJChemEntity");
    }

    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

    /**
     * Returning false keeps the inherited performAction from being run asynchronously, and the
     * subclass inherits the same setting.
     */
    protected boolean asynchronous() {
        return false;
    }
}
