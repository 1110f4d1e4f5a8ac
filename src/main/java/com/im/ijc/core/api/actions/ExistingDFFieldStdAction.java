/*
 * Adds an existing standard field through the inherited field action. filterNewTypes passes
 * DFFieldChemicalTermsCapability in the second class array, the opposite of the Chemical Terms
 * variant, and getType selects the FIELD_STD wizard. iconResource and getName supply the icon path
 * and the localized label.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class ExistingDFFieldStdAction extends NewDFFieldAbstractAction {

    @Override
    protected List<DFNewType<DFField>> filterNewTypes (List<DFNewType<DFField>> newTypes) {
        // With an empty first array, the only criterion given is the Chemical Terms capability in
        // the second array, which ExistingDFFieldCTAction places in the first.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { },
                new Class [] { DFFieldChemicalTermsCapability.class });        
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/field-standard-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingDFFieldStdAction.class, "NAME_ExistingStandardField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_STD;
    }            
    
}
