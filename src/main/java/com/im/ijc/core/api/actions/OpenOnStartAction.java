/*
 * Node action that records the selected view as the startup window's preferred URL. It builds URL
 * properties for the view with the OpenURLAction task, turns them into their external string form
 * and hands that string to StartupWindow. It is enabled only for exactly one selected node whose
 * lookup holds a ViewCookie, and performAction repeats both checks.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLTask;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

/**
 * Action that sets the URL of the selected view as the preferred URL of the
 * startup window, so the view can be opened on start.
 */
public final class OpenOnStartAction extends NodeAction {

    protected void performAction(Node[] activatedNodes) {
        if (activatedNodes.length != 1) {
            return;
        }
        // The view is read through the node's lookup, the same way enable tests for it.
        ViewCookie viewCookie = activatedNodes[0].getLookup().lookup(ViewCookie.class);
        if (viewCookie != null) {
            DFView view = viewCookie.getItem();
            URLProperties urlProps = URLContentFactory.getDefault().createProperties();
            urlProps.setDFItem(view);
            urlProps.setURLAction(URLTask.getAction("OpenURLAction"));
            // The string form, not the properties object, is what the startup window keeps.
            String urlToView = urlProps.toExternalForm();
            StartupWindow.getInstance().setPreferedUrl(urlToView);
        }
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenOnStartAction.class, "CTL_OpenOnStartAction");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // see org.openide.util.actions.SystemAction.iconResource() javadoc for more details
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // Runs synchronously on the calling thread rather than as a background task.
        return false;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // This is the same test performAction applies, so the action is disabled for multiple
        // selections or for nodes without a ViewCookie.
        return activatedNodes.length == 1 && activatedNodes[0].getLookup().lookup(ViewCookie.class) != null;
    }
}
