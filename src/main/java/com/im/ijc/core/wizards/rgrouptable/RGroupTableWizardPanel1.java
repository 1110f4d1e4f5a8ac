package com.im.ijc.core.wizards.rgrouptable;

import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public class RGroupTableWizardPanel1 implements WizardDescriptor.Panel<WizardDescriptor> {

    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private RGroupTableVisualPanel1 component;
 
    // Get the visual component for the panel. In this template, the component
    // is kept separate. This can be more efficient: if the wizard is created
    // but never displayed, or not all panels are displayed, it is better to
    // create only those which really need to be visible.
    @Override
    public RGroupTableVisualPanel1 getComponent() {
        if (component == null) {
            component = new RGroupTableVisualPanel1();
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
        return new HelpCtx(RGroupTableWizardIterator.class);
    }

    @Override
    public boolean isValid() {
        // It is always OK to press Next or Finish
        return true;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        getComponent().addChangeListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        getComponent().removeChangeListener(l);
    }

    // You can use a settings object to keep track of state. Normally the
    // settings object will be the WizardDescriptor, so you can use
    // WizardDescriptor.getProperty & putProperty to store information entered
    // by the user.
    @Override
    public void readSettings(WizardDescriptor wiz) {
        // The descriptor must be set before initData, which reads the vertex state and the earlier
        // chosen fields from it.
        getComponent().setWizardDescriptor(wiz);
        // Runs on every entry to this step, so going back and then forward again restores the
        // stored selection.
        getComponent().initData();
    }

    @Override
    public void storeSettings(WizardDescriptor wiz) {
        // Stored even when empty; the next readSettings preselects these fields again.
        wiz.putProperty(RGroupTableWizardIterator.PROP_ADDITIONAL_FIELDS, getComponent().getSelectedFields());
    }
}
