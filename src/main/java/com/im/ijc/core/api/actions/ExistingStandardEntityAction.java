/*
 * Adds an existing standard database entity through the inherited entity action. filterNewTypes
 * requires DBEntityCapability and lists JChemEntityCapability in the second array, keeping JChem
 * entities with ExistingJChemEntityAction. getType selects the ENTITY wizard, and getExtraPanel
 * adds a PromoteFieldsWizardPanel step. ExistingStandardEntityWithoutDataTreeAction reuses this
 * filter and panel.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public class ExistingStandardEntityAction extends NewDFEntityAbstractAction {
    
    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes (List<DFNewType<DFEntity>> newTypes) {
        // JChemEntityCapability goes in the second array here, while ExistingJChemEntityAction
        // puts it in the first; the two filters split the entity types between them.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { DBEntityCapability.class },
                new Class [] {JChemEntityCapability.class});        
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-std-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingStandardEntityAction.class, "NAME_ExistingStandardEntity");
    }

    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        return new PromoteFieldsWizardPanel();
    }      
    
    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }       
    
}
