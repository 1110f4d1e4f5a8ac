/*
 * Supplies the type filter, icon, name and ENTITY wizard type for a new-entity action limited to
 * types offering JChemCartridgeStandardCapability.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import org.openide.util.NbBundle;

/**
 * Action allowing to create new standard entity that uses a cartridge.
 */
public class NewStandardCartridgeEntityAction extends NewDFEntityAbstractAction {

    @Override
    protected java.util.List<DFNewType<DFEntity>> filterNewTypes(java.util.List<DFNewType<DFEntity>> newTypes) {
        // An empty array, not null, is passed as the second class list, so no capability class is
        // named there.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false,
                new Class[]{JChemCartridgeStandardCapability.class}, new Class[0]);
    }

    @Override
    protected String iconResource() {
        // The icon is loaded from the com/im/df resources rather than the core actions folder that
        // the sibling actions use.
        return "com/im/df/resources/dfitems/entity-jchembase-new.png";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewStandardCartridgeEntityAction.class, "NAME_NewStandardCartridgeEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

}
