/*
 * Connects a schema through a connection URL, reusing the parent's navigation and instantiate. It
 * replaces the first step with ConnectionUrlStep. Its initialize only stores the wizard and logs,
 * without reading a template or setting a "dataSource" property.
 */
package com.im.ijc.core.wizards.schema;

import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.loaders.TemplateWizard;

/**
 *
 * Wizard iterator connecting a schema through a connection URL.
 */
public class ConnectURLConfigWizardIterator extends ConnectSchemaWizardIterator {
    private static final Logger log =
            Logger.getLogger(ConnectURLConfigWizardIterator.class.getName());

    static final String PROPERTY_LICENCE_KEY_JCHEM = "registration.code.ijc";

    @Override
    protected WizardDescriptor.Panel[] getPanels() {
        if (panels == null) {
            panels = new WizardDescriptor.Panel[] {new ConnectionUrlStep(), new SelectSchemaPanel(this)};

            assignPanelNames();
        }
        return panels;
    }

    @Override
    public void initialize(TemplateWizard wizard) {
        this.wizard = wizard;
        log.finest("Initializing");
    }
}
