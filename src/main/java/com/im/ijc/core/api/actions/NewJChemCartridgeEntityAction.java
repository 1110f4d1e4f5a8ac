/*
 * Starts the entity wizard limited to the entity new types that DIFUtilities matches against
 * JChemCartridgeJChemBaseCapability, relying on the abstract entity action for everything else.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class NewJChemCartridgeEntityAction extends NewDFEntityAbstractAction {
    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
        // The capability sits in the first class array with the second empty, the same layout the
        // other capability-based actions use.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[]{JChemCartridgeJChemBaseCapability.class}, new Class[0]);
    }

    protected String iconResource() {
        return "com/im/df/resources/dfitems/entity-jchembase-new.png";
    }

    public String getName() {
        return NbBundle.getMessage(NewJChemCartridgeEntityAction.class, "NAME_NewJChemCartridgeEntity");
    }

    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }
}
