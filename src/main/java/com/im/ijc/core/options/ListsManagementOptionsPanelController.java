/*
 * Connects the Lists Management panel to the options dialog and keeps two states: a changed flag,
 * reset by update and applyChanges, and a cached validity used to fire PROP_VALID only when the
 * panel's validity flips.
 */
package com.im.ijc.core.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the Lists Management options page. The page calls {@link #changed()} on every
 * edit; the controller then tells the options dialog that the page changed and whether it is valid.
 */
final class ListsManagementOptionsPanelController extends PanelOptionsController<ListsManagementPanel> {

    private boolean changed;
    /**
     * Starts true, so the first edit fires PROP_VALID only if it makes the data invalid.
     */
    private boolean valid = true;

    @Override
    protected ListsManagementPanel createPanel() {
        return new ListsManagementPanel(this);
    }

    @Override
    public void update() {
        getPanel().load();
        // Loading fires the panel's listeners, which is no edit of the user.
        changed = false;
    }

    @Override
    public void applyChanges() {
        // Stores whether or not anything was edited.
        getPanel().store();
        changed = false;
    }

    @Override
    public boolean isValid() {
        return getPanel().isDataValid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Called by the panel on every edit.
     */
    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        // The new validity is compared with the last known one: going from true to false fires
        // once, and further invalid edits fire nothing.
        boolean oldValid = valid;
        valid = getPanel().isDataValid();
        if (oldValid != valid) {
            pcs.firePropertyChange(OptionsPanelController.PROP_VALID, oldValid, valid);
        }
    }
}
