/*
 * Calls getSchemaProvider(true) on the single selected schema node, which is the connect step. The
 * action is enabled only while that provider has no schema loaded. Its name switches to a repair
 * label when the provider's last state result was unsuccessful. All other checks read state
 * through getSchemaProvider(false).
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * <p>
 * ConnectSchemaAction is used to connect to schema represented by selected SchemaNode.</p>
 */
public class ConnectSchemaAction extends AbstractToolbarCookieAction {

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{SchemaProviderCookie.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        SchemaProviderCookie cake = findCookie(activatedNodes);
        // findCookie gives null for anything but exactly one node, and for a node without the
        // cookie.
        if (cake == null) {
            return;
        }
        cake.getSchemaProvider(true);
    }

    @Override
    public String getName() {
        boolean repairName = false;
        // getName reads the currently activated nodes, so the label follows the selection.
        SchemaProviderCookie cake = findCookie(getActivatedNodes());
        if (cake != null) {
            repairName = !cake.getSchemaProvider(false).getLastStateResult().isSuccessful();
        }
        return NbBundle.getMessage(ConnectSchemaAction.class, (repairName) ? "NAME_ConnectActionRepair" : "NAME_ConnectAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    private static SchemaProviderCookie findCookie(Node[] nodes) {
        if (nodes.length != 1) {
            return null;
        }
        return nodes[0].getCookie(SchemaProviderCookie.class);
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            SchemaProviderCookie cake = findCookie(activatedNodes);
            // super.enable has already required exactly one node carrying the cookie, so cake is
            // not null here.
            return cake.getSchemaProvider(false).getState().getSchema() == null;
        }
        return false;
    }

    @Override
    protected boolean asynchronous() {
        // Returning false makes the action run on the calling thread rather than in the
        // background.
        return false;
    }
}
