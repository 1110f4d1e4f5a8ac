/* Stand-in for the absent commons library (com.im.commons.ui.wizard): only the members the IJC core module calls. */
package com.im.commons.ui.wizard;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;

/**
 * Base of wizard steps: change listener support and empty defaults; subclasses provide the
 * component.
 */
public abstract class WizardPanel implements WizardDescriptor.ValidatingPanel<WizardDescriptor> {

    private final ChangeSupport changeSupport = new ChangeSupport(this);

    @Override
    public abstract Component getComponent();

    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void validate() throws WizardValidationException {
    }

    @Override
    public final void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    @Override
    public final void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    /** Tells the wizard to check {@link #isValid} again. */
    protected final void fireChangeEvent() {
        changeSupport.fireChange();
    }
}
