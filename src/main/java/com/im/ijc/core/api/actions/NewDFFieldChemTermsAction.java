/*
 * Add-field action for chemical-terms fields. It keeps the field new-types that match the
 * chemical-terms capability and opens the matching wizard. Enablement is inherited, so it includes
 * the entity lock and the per-action switch keyed on this class's simple name.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class NewDFFieldChemTermsAction extends NewDFFieldAbstractAction {
    
    @Override protected List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes) {
        // Selects chemical-terms field types by passing that capability in the first array, with
        // the second array empty.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false,
                new Class[] {DFFieldChemicalTermsCapability.class}, new Class[0]);
    }

    @Override protected String iconResource() {
        return "com/im/df/resources/dfitems/field-chemterms-new.png";
    }

    @Override public String getName() {
        return NbBundle.getMessage(NewDFFieldChemTermsAction.class, "NAME_NewChemTermsField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_CT;
    } 
    
}
