/*
 * Forwards to the reset-windows action registered in the layer at a fixed path. That action is
 * looked up lazily and cached in static fields. performAction logs a severe message and returns
 * when the action is missing; otherwise it queues the call on the AWT event queue. isEnabled also
 * requires the action to be present.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.EventQueue;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Proxy for org.netbeans.core.windows.actions.ResetWindowsAction,
 * looked up from the layer and invoked on the event queue.
 *
 */
public final class ResetWindowProxyAction extends CallableSystemAction {
    private static final Logger LOG = Logger.getLogger(ResetWindowProxyAction.class.getName());
    
    /**
     * initialized lets a null lookup result be cached as well. The layer is then searched only
     * once, even when nothing is found.
     */
    private static boolean initialized;
    private static Action origAction = null;
    
    private static Action getOrigAction() {
        if (!initialized) {
            origAction = IJCCoreUtils.findActionFromLayer("Actions/Window/org-netbeans-core-windows-actions-ResetWindowsAction.instance");            
            initialized = true;
        }
        return origAction;        
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/resetwindows.png";
    }

    @Override
    public void performAction() {
        final Action action = getOrigAction();
        if (action == null) {
            LOG.severe(NbBundle.getMessage(ResetWindowProxyAction.class, "ERROR_ResetWindowsImplNotFound"));
            return;
        }
        // invokeLater queues the call, so it runs on the event dispatch thread after performAction
        // has returned.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                action.actionPerformed(null);
            }
        });
    }

    @Override
    public boolean isEnabled() {
        // The lookup runs on the first enablement check, so a missing target keeps the action
        // disabled from then on.
        return super.isEnabled() && (getOrigAction() != null);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ResetWindowProxyAction.class, "NAME_ResetWindows");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
