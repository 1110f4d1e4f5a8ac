/*
 * Wizard step that shows a SchemaSettingsPanel, passes it the wizard's data source and autoconnect
 * flag, and writes back the schema name, the jchem table name and the autoconnect flag. The panel
 * is built lazily in getComponent, so readSettings only fills it once it exists. Property changes
 * from the panel are forwarded as wizard change events so that isValid runs again.
 */
package com.im.ijc.core.wizards.schema;

import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.ui.wizard.WizardPanel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

final class SchemaSettingsStep extends WizardPanel 
    implements WizardDescriptor.FinishablePanel<WizardDescriptor>, PropertyChangeListener 
{
    private TemplateWizard wizard;
    private BaseDataSource dataSource;
    private SchemaSettingsPanel panel;
    /**
     * Passed to the SchemaSettingsPanel constructor when getComponent first builds the panel.
     */
    private final boolean project;
    /**
     * Written to the wizard's error-message property when panel.check passes, replacing the
     * message from a failed check.
     */
    private String infoMessage;

    public SchemaSettingsStep(boolean project) {
        this.project = project;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }

    @Override
    public void storeSettings(WizardDescriptor object) {
        TemplateWizard w = (TemplateWizard) object;
        w.putProperty(WizardProperties.PROP_SCHEMA_NAME, panel.getSchemaName());
        w.putProperty(WizardProperties.PROP_JCHEM_PROP_NAME, panel.getJchemTableName());
        w.putProperty(WizardProperties.PROP_AUTO_CONNECT, panel.isAutoconnect());
    }

    @Override
    public void readSettings(WizardDescriptor object) {
        TemplateWizard w = (TemplateWizard) object;
        // Kept because isValid writes its message property to this wizard.
        wizard = w;

        dataSource = (BaseDataSource) w.getProperty(WizardProperties.PROP_DATA_SOURCE);
        if (panel != null) {
            panel.setDataSource(dataSource);
            // A missing autoconnect property counts as false.
            Boolean b = (Boolean)w.getProperty(WizardProperties.PROP_AUTO_CONNECT);
            panel.setAutoconnect(b != null && b);
        }
    }

    @Override
    public boolean isValid() {
        // check signals failure by throwing. Its localized message becomes the wizard message and
        // the step is invalid.
        try {
            panel.check();
            wizard.putProperty("WizardPanel_errorMessage", infoMessage);
            return true;
        } catch (WizardValidationException exc) {
            wizard.putProperty("WizardPanel_errorMessage", exc.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public Component getComponent() {
        if (panel != null) {
            return panel;
        }
        panel = new SchemaSettingsPanel(project);
        panel.setName(NbBundle.getMessage(SchemaSettingsStep.class, "TITLE_SchemaSettings"));
        panel.setDataSource(dataSource);
        panel.addPropertyChangeListener(this);
        return panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        fireChangeEvent();
    }

    public void validate() throws WizardValidationException {
        if (panel != null) {
            panel.check();
        }
    }
    
    @Override
    public boolean isFinishPanel() {
        // Before getComponent has built the panel, finishing is not offered.
        return panel != null && panel.isJchemTableExists();
    }
}
