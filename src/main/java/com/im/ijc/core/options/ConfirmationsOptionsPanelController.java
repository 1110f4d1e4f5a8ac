package com.im.ijc.core.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the Confirmations options page. The page reports no edits, so it always counts as
 * changed: applying writes the shown answers back to the settings.
 */
final class ConfirmationsOptionsPanelController extends OptionsPanelController {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ConfirmationsPanel panel;

    private ConfirmationsPanel getPanel() {
        if (panel == null) {
            panel = new ConfirmationsPanel(this);
        }
        return panel;
    }

    @Override
    public void update() {
        getPanel().load();
    }

    @Override
    public void applyChanges() {
        getPanel().store();
    }

    @Override
    public void cancel() {
        // Nothing is stored before applyChanges.
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
