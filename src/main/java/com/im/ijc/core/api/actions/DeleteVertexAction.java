/*
 * Removes a non-root vertex from a data tree once the user confirms. enable admits a single node
 * carrying a VertexCookie whose vertex is not the tree's root and whose schema is not locked
 * forever. performAction builds the confirmation text from the parent entity, the vertex's entity
 * and the tree name. It then hands the removal to a background runner working under the vertex's
 * lockable. The vertex is detached by removing the incoming edge from its parent, not by acting on
 * the vertex itself.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.VertexCookie;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class DeleteVertexAction extends AbstractToolbarCookieAction
{

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        // A node without the cookie ends the action silently, with no dialog and no change.
        VertexCookie cake =
                (VertexCookie) activatedNodes[0].getCookie(VertexCookie.class);
        if (cake == null)
        {
            return;
        }
        final DFDataTree.Vertex v = cake.getVertex();
        // enable refuses the root vertex, so this only runs for a vertex that has a parent reached
        // through its incoming edge.
        DFEntity parentEntity = v.getIncomingEdge().getOrigin().getEntity();
        DFEntity thisEntity = v.getEntity();
        String msg = NbBundle.getMessage(DeleteVertexAction.class,
                                         "CONFIRM_DeleteVertex", parentEntity.getName(),
                                         thisEntity.getName(), v.getDataTree().getName());
        NotifyDescriptor desc =
                new NotifyDescriptor.Confirmation(msg,
                                                  NbBundle.getMessage(DeleteVertexAction.class, "TITLE_ConfirmDeleteVertex"),
                                                  NotifyDescriptor.YES_NO_OPTION);
        Object value = DialogDisplayer.getDefault().notify(desc);
        // Any answer other than YES cancels with nothing changed, and that includes closing the
        // dialog.
        if (value != NotifyDescriptor.YES_OPTION)
        {
            return;
        }

        // The runner works under the lockable that belongs to this vertex.
        DFLockable lockable = DIFUtilities.getLockable(v);
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable,
                                                               NbBundle.getMessage(DeleteVertexAction.class,
                                                                                   "PROGRESS_DeletingVertex"), true)
        {

            @Override
            public void phase1InRequestProcessor()
            {
                // The edge is read again inside the background phase and removed through its
                // origin, passing the runner's environment. A status bar message then reports that
                // the vertex is gone.
                DFDataTree.Edge e = v.getIncomingEdge();
                DFDataTree.Vertex parent = e.getOrigin();
                parent.removeEdge(e, getEnvironment());
                getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                                                          NbBundle.getMessage(DeleteVertexAction.class, "PROGRESS_VertexDeleted"),
                                                          null);
            }
        };
        runner.start();
    }

    @Override
    protected int mode()
    {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DeleteVertexAction.class, "NAME_DeleteVertex");
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return new HelpCtx(DeleteVertexAction.class);
    }

    @Override
    protected Class<?>[] cookieClasses()
    {
        return new Class<?>[]
                {
                    VertexCookie.class
                };
    }

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        if (!super.enable(activatedNodes))
        {
            return false;
        }

        VertexCookie cake = (VertexCookie) activatedNodes[0].getCookie(VertexCookie.class);
        if (cake == null)
        {
            return false;
        }
        DFDataTree.Vertex myVertex = cake.getVertex();
        DFDataTree.Vertex rootVertex = myVertex.getDataTree().getRootVertex();
        DFSchema schema = rootVertex.getEntity().getSchema();
        DFLockable ll = DIFUtilities.getLockable(schema);
        // Either condition disables the action: the root vertex cannot be deleted, and a schema
        // locked forever admits no edits at all.
        return myVertex != rootVertex && !ll.isLockedForever();
    }

    @Override
    protected String iconResource()
    {
        return "com/im/ijc/core/resources/actions/delete.png";
    }

    @Override
    protected boolean asynchronous()
    {
        // Returning false makes the platform run performAction on the calling thread, so the modal
        // confirmation appears before any background work starts.
        return false;
    }
}
