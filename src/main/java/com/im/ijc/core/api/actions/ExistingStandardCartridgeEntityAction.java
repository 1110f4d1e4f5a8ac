/*
 * Adds an existing entity backed by the standard JChem cartridge through the inherited entity
 * action. filterNewTypes keeps only the new types that have JChemCartridgeStandardCapability, and
 * getType selects the ENTITY wizard. getExtraPanel adds a PromoteFieldsWizardPanel step.
 * iconResource and getName supply the icon path and the localized label.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public class ExistingStandardCartridgeEntityAction extends NewDFEntityAbstractAction {
    
    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes (List<DFNewType<DFEntity>> newTypes) {
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { JChemCartridgeStandardCapability.class },
                new Class [] {});        
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/entity-standard-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingStandardCartridgeEntityAction.class, "NAME_ExistingStandardCartridgeEntity");
    }

    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        // A fresh panel is returned per call, so separate wizard runs keep separate
        // field-promotion state.
        return new PromoteFieldsWizardPanel();
    }      
    
    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }       
    
}
