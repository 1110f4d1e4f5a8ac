package com.im.ijc.core.wizards.newdfitem;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

// An instance of this class is not reusable. The method showWizard() always
// creates a new instance when it is called.
public class ConvertDFFieldWizardIterator extends NewDFItemWizardIterator<DFField>
{
    /**
     * Wizard descriptor property holding the field being converted. ConvertDFFieldWizardPanel2
     * reads it back in startConversion.
     */
    static final String PROP_DFFIELD_TO_CONVERT = "fieldToConvert";
    
    /**
     * Set only by createPanels and stays null until the panels exist, which is why showWizard
     * checks it.
     */
    private ConvertDFFieldWizardPanel2 panel2;
    
    private ConvertDFFieldWizardIterator (
        DFField fieldToConvert,
        List<DFNewType<DFField>> newTypes,
        DFNewType<DFField> selectedNewType)
    {
        super (
            fieldToConvert.getEntity (),
            newTypes,
            selectedNewType,
            NewDFItemWizardIterator.WizardType.FIELD_CONVERT,
            Collections.emptyList ());
        // Stored on the descriptor so that the conversion panel can find the source field from the
        // settings it receives.
        getWizardDescriptor ().putProperty (PROP_DFFIELD_TO_CONVERT, fieldToConvert);
    }

    /**
     * Shows wizard (dialog) which allows user to select a new type for the
     * given {@code DFField} and convert it to the new type.
     * @param fieldToConvert the field to convert.
     * @throws NullPointerException if {@code fieldToConvert} is {@code null}.
     */
    public static void showWizard (DFField fieldToConvert) {
        DFEntity entity = fieldToConvert.getEntity ();
        // Same filter as in canConvertField. Keep the two in sync, or the conversion may be
        // offered when no type is listed.
        List<DFNewType<DFField>> newTypes = DIFUtilities.findAllAppropriateNewTypes (
            entity.getFields ().getNewTypes (),
            false,
            new Class[]{},
            new Class[]{
                DFFieldChemicalTermsCapability.class,
                DFFieldCalculatedCapability.class,
                DFFieldExtensionCapability.class,
                DFFieldURLCapability.class});

        // Types equal to the field's current type are wrapped in a proxy so
        // that they are offered as a conversion to the same type.
        for (int i = 0; i < newTypes.size (); i++) {
            DFNewType<DFField> nt = newTypes.get (i);
            if (nt.getType ().equals (fieldToConvert.getType ())) {
                // Replaced in place, so the list order is kept. The proxy changes only the
                // displayed name.
                newTypes.set (i, new NewTypeProxy (nt));
            }
        }

        ConvertDFFieldWizardIterator iterator =
            new ConvertDFFieldWizardIterator (fieldToConvert, newTypes, null);
        WizardDescriptor wizardDescriptor = iterator.getWizardDescriptor ();
        
        Object ret = DialogDisplayer.getDefault ().notify (wizardDescriptor);
        // Cancel reaches the conversion panel only if the panels were created. A running
        // conversion notices the flag on its next row.
        if (ret == WizardDescriptor.CANCEL_OPTION && iterator.panel2 != null) {
            iterator.panel2.cancel ();
        }
    }

    /**
     * Returns whether the given field can be converted to any other datatype.
     * @param field the field to check.
     * @return whether the field can be converted.
     */
    public static boolean canConvertField (DFField field) {
        List<DFNewType<DFField>> newTypes = DIFUtilities.findAllAppropriateNewTypes (
            field.getEntity ().getFields ().getNewTypes (),
            false,
            new Class[]{},
            new Class[]{
                DFFieldChemicalTermsCapability.class,
                DFFieldCalculatedCapability.class,
                DFFieldExtensionCapability.class,
                DFFieldURLCapability.class});
        // The list can include the field's current type, so a field counts as convertible even
        // when only its own type is appropriate.
        return ! newTypes.isEmpty ();
    }

    /**
     * Delegates everything to the original type except getName, which returns the localized "same
     * type" label built from the original name.
     */
    private static class NewTypeProxy implements DFNewType<DFField> {
        private DFNewType<DFField> orig;
        private String name;

        public NewTypeProxy (DFNewType<DFField> orig) {
            this.orig = orig;
            this.name = NbBundle.getMessage (ConvertDFFieldWizardIterator.class,
                "NAME_ConvertToTheSameType",
                orig.getName ());
        }

        @Override
        public String getName () {
            return name;
        }

        @Override
        public List<Class> getCapabilityTypes () {
            return orig.getCapabilityTypes ();
        }

        @Override
        public String getType () {
            return orig.getType ();
        }

        @Override
        public boolean isForAddingExistingItem () {
            return orig.isForAddingExistingItem ();
        }

        @Override
        public DFNewTypeOptions getOptions () {
            return orig.getOptions ();
        }

        @Override
        public boolean isForCreatingSingleItem () {
            return orig.isForCreatingSingleItem ();
        }

        @Override
        public Collection<DFField> create (DFEnvironmentRW env) {
            return orig.create (env);
        }
    }

    @Override
    protected WizardDescriptor.Panel[] createPanels () {
        // Append our newly created status panel with the results to the panels
        // of the parent wizard.
        WizardDescriptor.Panel [] parentPanels = super.createPanels ();
        // The conversion status panel is always the last one: parent panels plus one.
        WizardDescriptor.Panel [] ret = new WizardDescriptor.Panel [parentPanels.length + 1];
        System.arraycopy (parentPanels, 0, ret, 0, parentPanels.length);
        panel2 = new ConvertDFFieldWizardPanel2 (this);
        ret [ret.length - 1] = panel2;
        return ret;
    }
    
    @Override
    public boolean hasPrevious () {
        // Back is always disabled in this wizard.
        return false;
    }
    
}
