/*
 * Gives the module's options controllers a panel created on first use and one
 * PropertyChangeSupport through which subclasses fire PROP_CHANGED and PROP_VALID to the options
 * dialog. Subclasses supply createPanel, update, applyChanges, isValid and isChanged, and reach
 * the panel only through getPanel.
 */
package com.im.ijc.core.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Base of the module's options page controllers: the page's panel, made when first asked for, and the
 * listeners of the options dialog. Nothing is stored before applyChanges, so cancel does nothing.
 */
public abstract class PanelOptionsController<P extends JComponent> extends OptionsPanelController {

    /**
     * Holds the options dialog's listeners; subclasses fire through it, so the events come from
     * this controller.
     */
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private P panel;

    protected abstract P createPanel();

    protected final P getPanel() {
        // The panel is made on the first call from any method, so update or isValid called before
        // getComponent still finds a panel; the null check is not synchronized.
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    @Override
    public void cancel() {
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
