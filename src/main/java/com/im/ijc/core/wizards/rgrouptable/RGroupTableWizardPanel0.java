package com.im.ijc.core.wizards.rgrouptable;

import com.im.commons.ui.Wizards;
import com.im.df.api.ddl.DFSchema;

import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public class RGroupTableWizardPanel0 implements WizardDescriptor.Panel<WizardDescriptor> {

    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private RGroupTableVisualPanel0 component;
    /**
     * Kept from readSettings because isValid writes its error and warning messages into it.
     */
    private WizardDescriptor wd;
    private RGroupExportFormatValidator molFormatValidator = new RGroupExportFormatValidator();
    // Get the visual component for the panel. In this template, the component
    // is kept separate. This can be more efficient: if the wizard is created
    // but never displayed, or not all panels are displayed, it is better to
    // create only those which really need to be visible.
    @Override
    public RGroupTableVisualPanel0 getComponent() {
        if (component == null) {
            component = new RGroupTableVisualPanel0();
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
        return new HelpCtx(RGroupTableWizardIterator.class);
    }

    @Override
    public void readSettings(WizardDescriptor data) {
        this.wd = data;
        DFSchema schema = (DFSchema) Wizards.getWDProperty(data, RGroupTableWizardIterator.PROP_SCHEMA);
        getComponent().setSchema(schema);
    }

    @Override
    public void storeSettings(WizardDescriptor data) {
        final RGroupTableVisualPanel0 c = getComponent();
        data.putProperty(RGroupTableWizardIterator.PROP_SCHEMA, c.getSchema());
        data.putProperty(RGroupTableWizardIterator.PROP_ALL_ROWS, c.isIncludeAllRows());
        data.putProperty(RGroupTableWizardIterator.PROP_DT_NAME, c.getDataTreeName());
        data.putProperty(RGroupTableWizardIterator.PROP_DT_DESCRIPTION, c.getDescription());
        data.putProperty(RGroupTableWizardIterator.PROP_ENTITY_NAME, c.getEntityName());
        data.putProperty(RGroupTableWizardIterator.PROP_RG_FORMAT, c.getRgFormat());
        data.putProperty(RGroupTableWizardIterator.PROP_GENERATE_RG_IDS, c.isGenerateRGroupIDs());
    }

    @Override
    public boolean isValid() {
        // Cleared on every check, so an error from an earlier format disappears once the format is
        // fixed.
        wd.putProperty("WizardPanel_errorMessage", null);
        molFormatValidator.setFormat(component.getRgFormat());
        // A reported problem is shown as a warning even while the format is still valid; an
        // invalid format also gets the error below.
        if (molFormatValidator.getLastProblem()!=null)
            wd.putProperty("WizardPanel_warningMessage", molFormatValidator.getLastProblem().getLocalizedMessage());
        if (!molFormatValidator.isValid())
            wd.putProperty("WizardPanel_errorMessage", Bundle.FORMAT_ERROR(molFormatValidator.getLastProblem().getLocalizedMessage()));
        // Recomputed on each validation, so the stored flag follows the last checked format.
        wd.putProperty(RGroupTableWizardIterator.PROP_RG_TEXT_RENDERER, !molFormatValidator.isFormatDisplayableByStructureRenderer());
        // Next or Finish needs both the entity data and the format to be valid.
        return component.isValidData() && molFormatValidator.isValid();
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        getComponent().addChangeListener(cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        getComponent().removeChangeListener(cl);
    }

}
