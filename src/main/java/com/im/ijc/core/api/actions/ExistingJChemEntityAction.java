/*
 * Adds an existing JChem entity through the inherited entity action. filterNewTypes keeps only the
 * new types that have JChemEntityCapability, getType selects the ENTITY wizard, and getExtraPanel
 * adds a PromoteFieldsWizardPanel step. ExistingJChemEntityWithoutDataTreeAction reuses this
 * filter and extra panel.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public class ExistingJChemEntityAction extends NewDFEntityAbstractAction {

    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes (List<DFNewType<DFEntity>> newTypes) {
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { JChemEntityCapability.class },
                new Class [] {});        
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-jcb-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingJChemEntityAction.class, "NAME_ExistingJChemEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }      
    
    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        // Each call returns a fresh panel, so wizard runs do not share promotion state.
        return new PromoteFieldsWizardPanel();
    }      
    
}
