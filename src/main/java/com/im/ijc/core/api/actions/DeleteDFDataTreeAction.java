/*
 * Deletes the selected data tree nodes through IJCExtentedDelete, logging an IOException as a
 * warning rather than showing it. The action is enabled only when the first activated node
 * provides a schema provider whose schema exists and is not locked forever. Any further nodes are
 * not inspected.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.nodes.IJCExtentedDelete;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class DeleteDFDataTreeAction extends CookieAction {

    private static final Logger LOG = Logger.getLogger(DeleteDFDataTreeAction.class.getName());

    protected void performAction(Node[] activatedNodes) {
        IJCExtentedDelete ijcED = new IJCExtentedDelete();
        try {
            ijcED.delete(activatedNodes);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot delete nodes", ex);
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // A null or empty selection disables the action before any cookie lookup.
        if ((activatedNodes == null) || (activatedNodes.length == 0)) {
            return false;
        }
        // Only the first node decides enablement; without a SchemaProviderCookie the action stays
        // disabled.
        SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        if (cookie == null) {
            return false;
        }
        DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
        return schema != null && !DIFUtilities.getLockable(schema).isLockedForever();
    }

    protected int mode() {
        return CookieAction.MODE_ANY;
    }

    public String getName() {
        return NbBundle.getMessage(DeleteDFDataTreeAction.class, "CTL_DFDeleteDataTree");
    }

    protected Class[] cookieClasses() {
        return new Class[]{DataTreeCookie.class};

    }

    // The following markup causes icons to never be added to the menu item
    // for this action.
    @Override
    protected void initialize() {
        super.initialize();
        // Keeps the action's icon out of its menu item.
        putValue("noIconInMenu", Boolean.TRUE);
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;

    }

    @Override
    protected boolean asynchronous() {
        // Returning false runs performAction synchronously, in the calling thread.
        return false;
    }
}
