/*
 * Adds an existing entity backed by a JChem cartridge base through the inherited entity action.
 * filterNewTypes keeps only the new types that have JChemCartridgeJChemBaseCapability, and getType
 * selects the ENTITY wizard. getExtraPanel adds a field-promotion step to the wizard. iconResource
 * and getName supply the icon path and the localized label.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public class ExistingJChemCartridgeEntityAction extends NewDFEntityAbstractAction {

    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes (List<DFNewType<DFEntity>> newTypes) {
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { JChemCartridgeJChemBaseCapability.class },
                new Class [] {});        
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/entity-jchembase-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingJChemCartridgeEntityAction.class, "NAME_ExistingJChemCartridgeEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }      
    
    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        // A new panel instance is created on every call, so no wizard run shares panel state with
        // another.
        return new PromoteFieldsWizardPanel();
    }          
    
}
