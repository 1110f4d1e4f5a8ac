/*
 * Starts the new-item wizard in standard-field mode; the abstract parent calls filterNewTypes to
 * narrow the entity's field types and getType to pick the wizard variant.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.util.NbBundle;

public class NewDFFieldStdAction extends NewDFFieldAbstractAction {
    @Override
    protected List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes) {
        // The first class array stays empty and the chemical-terms, calculated and extension
        // capabilities go in the second, so the standard list is told apart from the three
        // specialised field actions by those capabilities.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false,
                new Class[0], new Class[]{
                        DFFieldChemicalTermsCapability.class,
                        DFFieldCalculatedCapability.class,
                        DFFieldExtensionCapability.class
                });
    }

    protected String iconResource() {
        return "com/im/df/resources/dfitems/field-standard-new.png";
    }

    public String getName() {
        return NbBundle.getMessage(NewDFFieldStdAction.class, "NAME_NewStandardField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_STD;
    }
}
