/*
 * Opens the detail-entity wizard for exactly one selected node that carries either an EntityCookie
 * or a VertexCookie. findEntity resolves the entity from either cookie. enable requires that
 * entity to exist, not be locked forever and pass the per-item action check. performAction passes
 * the entity, plus the vertex when present, to NewDetailEntityIterator.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.nodes.NewDetailEntityIterator;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class NewDetailEntityAction extends AbstractToolbarCookieAction {

    protected Class[] cookieClasses() {
        return new Class[] {
            EntityCookie.class,
            VertexCookie.class,
        };
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        final DFEntity en = findEntity(activatedNodes);
        if (en == null) {
            return;
        }

        final Node n = activatedNodes[0];
        final VertexCookie vc = n.getLookup().lookup(VertexCookie.class);

        // A node with only an EntityCookie yields a null vertex.
        NewDetailEntityIterator.show(en, vc == null ? null : vc.getVertex());
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(NewDetailEntityAction.class.getName());
    }

    public String getName() {
        return NbBundle.getMessage(NewDetailEntityAction.class, "ACTION_NewDetailEntity");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/add-detail-entity.png";
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        DFEntity entity = findEntity(activatedNodes);
        // The simple class name, here NewDetailEntityAction, is the key DIFUtilities checks to see
        // whether this action is enabled for the entity.
        String actionName = this.getClass().getSimpleName();

        return super.enable(activatedNodes) && entity != null && !DIFUtilities.getLockable(entity).isLockedForever() && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

    /**
     * Returns null unless exactly one node is given. The EntityCookie takes precedence, and a
     * VertexCookie is used to reach the vertex's entity only when no EntityCookie exists.
     */
    protected static DFEntity findEntity(Node[] activatedNodes) {
        if (activatedNodes.length == 1) {
            Node node = activatedNodes[0];
            EntityCookie ec = node.getLookup().lookup(EntityCookie.class);
            if (ec != null) {
                return ec.getItem();
            }

            VertexCookie vc = node.getLookup().lookup(VertexCookie.class);
            if(vc != null) {
                return vc.getVertex().getEntity();
            }
        }

        return null;
    }
}
