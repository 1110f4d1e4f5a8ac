/*
 * Provides a do-nothing options controller under the platform's package and class name so the
 * General page can be found and embedded. It always reports valid and unchanged, ignores update,
 * apply, cancel and listener calls, and returns the same empty panel for every lookup.
 */
package org.netbeans.core.ui.options.general;

import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Test double for the platform's General options page (module org.netbeans.core.ui, whose jar is
 * not on the test class path), which the module's IJCGeneral page loads by this name and embeds.
 */
public class GeneralOptionsPanelController extends OptionsPanelController {

    /**
     * The panel is created once, so every getComponent call returns the same component no matter
     * which lookup is passed.
     */
    private final JPanel panel = new JPanel();

    @Override
    public void update() {
    }

    @Override
    public void applyChanges() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return panel;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
    }
}
