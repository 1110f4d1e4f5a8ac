package com.im.ijc.core.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Controller of the Lists Management options page. The page calls {@link #changed()} on every
 * edit; the controller then tells the options dialog that the page changed and whether it is valid.
 */
final class ListsManagementOptionsPanelController extends OptionsPanelController {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ListsManagementPanel panel;
    private boolean changed;
    private boolean valid = true;

    private ListsManagementPanel getPanel() {
        if (panel == null) {
            panel = new ListsManagementPanel(this);
        }
        return panel;
    }

    @Override
    public void update() {
        getPanel().load();
        // Loading fires the panel's listeners, which is no edit of the user.
        changed = false;
    }

    @Override
    public void applyChanges() {
        getPanel().store();
        changed = false;
    }

    @Override
    public void cancel() {
        // Nothing is stored before applyChanges.
    }

    @Override
    public boolean isValid() {
        return getPanel().isDataValid();
    }

    @Override
    public boolean isChanged() {
        return changed;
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

    /**
     * Called by the panel on every edit.
     */
    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        boolean oldValid = valid;
        valid = getPanel().isDataValid();
        if (oldValid != valid) {
            pcs.firePropertyChange(OptionsPanelController.PROP_VALID, oldValid, valid);
        }
    }
}
