/*
 * Adds an existing Chemical Terms field through the inherited field action. filterNewTypes keeps
 * only the new types that have DFFieldChemicalTermsCapability, and getType selects the FIELD_CT
 * wizard. iconResource and getName supply the icon path and the localized label.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class ExistingDFFieldCTAction extends NewDFFieldAbstractAction {

    @Override
    protected List<DFNewType<DFField>> filterNewTypes (List<DFNewType<DFField>> newTypes) {
        // The first class array is the one holding the Chemical Terms capability.
        // ExistingDFFieldStdAction passes the same class in the second array instead, so the two
        // filters split the field types between them.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes,
                true, 
                new Class [] { DFFieldChemicalTermsCapability.class },
                new Class [] {});        
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/field-chemterms-existing.png";
    }

    public String getName () {
        return NbBundle.getMessage(ExistingDFFieldCTAction.class, "NAME_ExistingChemicalTermsField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_CT;
    }            
    
}
