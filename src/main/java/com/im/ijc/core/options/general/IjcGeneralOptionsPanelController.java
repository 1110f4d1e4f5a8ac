/*
 * Connects the NetBeans options dialog to one IjcGeneralOptionsPanel by forwarding each lifecycle
 * call (update, apply, cancel, validity and change checks, listener registration) to it. The panel
 * is built lazily from the master lookup on the first getComponent call and is reused afterwards.
 */
package com.im.ijc.core.options.general;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

public class IjcGeneralOptionsPanelController extends OptionsPanelController {

    /**
     * Created once and shared by every callback; stays null until getComponent supplies a lookup.
     */
    private IjcGeneralOptionsPanel panel;

    @Override
    public void update() {
        getGeneralOptionsPanel(null).update();
    }

    @Override
    public void applyChanges() {
        getGeneralOptionsPanel(null).applyChanges();
    }

    @Override
    public void cancel() {
        getGeneralOptionsPanel(null).cancel();
    }

    @Override
    public boolean isValid() {
        return getGeneralOptionsPanel(null).dataValid();
    }

    @Override
    public boolean isChanged() {
        return getGeneralOptionsPanel(null).isChanged();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("options");
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getGeneralOptionsPanel(masterLookup);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        getGeneralOptionsPanel(null).addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        getGeneralOptionsPanel(null).removePropertyChangeListener(l);
    }

    private IjcGeneralOptionsPanel getGeneralOptionsPanel(Lookup masterLookup) {
        if (panel == null) {
            // Only getComponent passes a real lookup, so it must be the first call to reach here;
            // with assertions enabled, any other first call fails this check.
            assert masterLookup != null;
            panel = new IjcGeneralOptionsPanel(masterLookup);
        }
        return panel;
    }

}
