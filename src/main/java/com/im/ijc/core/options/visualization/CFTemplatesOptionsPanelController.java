/*
 * Connects the conditional formatting templates panel to the options dialog. update loads the
 * panel and clears the changed flag, the panel reports edits through changed, and applyChanges
 * stores only while that flag is set.
 */
package com.im.ijc.core.options.visualization;

import com.im.ijc.core.options.PanelOptionsController;
import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the conditional formatting templates options page. The page calls
 * {@link #changed()} whenever its working copy of the templates changes.
 */
public final class CFTemplatesOptionsPanelController extends PanelOptionsController<CFTemplatesPanel> {

    /**
     * Set by changed; cleared by update and by an apply that stored.
     */
    private boolean changed;

    @Override
    protected CFTemplatesPanel createPanel() {
        return new CFTemplatesPanel(this);
    }

    @Override
    public void update() {
        getPanel().load();
        changed = false;
    }

    @Override
    public void applyChanges() {
        if (changed) {
            getPanel().store();
            changed = false;
        }
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Called by the panel when the templates were edited.
     */
    void changed() {
        if (!changed) {
            changed = true;
            // Fired only on the step from unchanged to changed, so repeated edits send one event.
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
    }
}
