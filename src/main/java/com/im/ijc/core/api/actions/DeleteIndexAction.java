/*
 * Drops a database index chosen in the node tree after the user confirms it. enable accepts the
 * selection only when findIndexInfo yields an IndexInfo from a single node's
 * DatabaseCookie.Metadata cookie, the schema offers a DBIndexCapability that reports the index
 * droppable, and the schema lockable is not locked forever. performAction repeats the same lookup
 * and shows a yes/no dialog naming the index and its table. It then passes the drop to a
 * UIBackgroundRunnerRW built on that same schema lockable. Because both methods use findIndexInfo,
 * they always agree on which node and index are meant.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.ui.IndexInfo;
import com.im.ijc.core.nodes.DatabaseCookie;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class DeleteIndexAction  extends AbstractToolbarCookieAction {
    private static final Logger LOG = Logger.getLogger(DeleteIndexAction.class.getName());


    @Override
    protected void performAction(Node[] activatedNodes) {
        // Expects enable to have accepted these nodes already, so the lookup below has an
        // IndexInfo to read names from.
        final IndexInfo ii = findIndexInfo(activatedNodes);
        String msg = NbBundle.getMessage(DeleteIndexAction.class,
                "CONFIRM_DeleteIndex", ii.getIndexInfo().getIndexName(),
                ii.getTable().getName());
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(msg,
                NbBundle.getMessage(DeleteIndexAction.class,
                    "TITLE_ConfirmDeleteIndex"),
                NotifyDescriptor.YES_NO_OPTION);
        Object value = DialogDisplayer.getDefault().notify(desc);
        // Any answer other than YES, including closing the dialog, leaves the index in place.
        if (value != NotifyDescriptor.YES_OPTION) {
            return;
        }

        final DBIndexCapability indexCap = DIFUtilities.findCapability(ii.getSchema(), DBIndexCapability.class);
        // This is the lockable that enable tests with isLockedForever, so the runner locks exactly
        // what the enable check looked at.
        DFLockable lockable = DIFUtilities.getLockable(ii.getSchema());
        final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, 
                NbBundle.getMessage(DeleteIndexAction.class, "PROGRESS_DeletingIndex"),
                true) {
            @Override
            public void phase1InRequestProcessor() {
                try {
                    indexCap.dropIndex(ii.getIndexInfo(), getEnvironment());
                } catch (RuntimeException e) {
                    RuntimeException e1 = (RuntimeException)Exceptions.attachLocalizedMessage(e, 
                            NbBundle.getMessage(DeleteIndexAction.class,
                            "MSG_DeleteIndexFailed", ii.getIndexInfo().getIndexName(),
                            ii.getTable().getName()));
                    LOG.log(Level.WARNING, null, e1);
                }
                getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                        NbBundle.getMessage(DeleteIndexAction.class, "PROGRESS_IndexDeleted"), null);
            }
        };

        runner.start();
    }

    @Override
    protected int mode() {
        // exactly one node
        return 8;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteIndexAction.class, "NAME_DeleteIndex");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(DeleteIndexAction.class);
    }

    @Override
    protected Class<?>[] cookieClasses() {
        // Only nodes exposing DatabaseCookie.Metadata are relevant; findIndexInfo reads the same
        // cookie.
        return new Class<?>[] { DatabaseCookie.Metadata.class };
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // Each check that fails returns false at once, so later lookups run only for a node that
        // passed the earlier ones.
        if (!super.enable(activatedNodes))
            return false;
        IndexInfo ii = findIndexInfo(activatedNodes);
        if (ii == null)
            return false;
        DBIndexCapability indexCap = DIFUtilities.findCapability(ii.getSchema(), DBIndexCapability.class);
        if ((indexCap == null) || !indexCap.canBeDropped(ii.getIndexInfo()))
            return false;

        return !DIFUtilities.getLockable(ii.getSchema()).isLockedForever();
    }

    /**
     * Returns null for any node count other than one or when the node has no Metadata cookie;
     * otherwise returns whatever that cookie's getIndex supplies.
     */
    private static IndexInfo findIndexInfo(Node[] nodes) {
        if (nodes.length == 1) {
            DatabaseCookie.Metadata meta = (DatabaseCookie.Metadata)nodes[0].getCookie(DatabaseCookie.Metadata.class);
            if (meta != null) {
                return meta.getIndex();
            }
        }
        return null;
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/delete.png";
    }

    /**
     * Returns false so the action itself is not marked asynchronous; the slow drop is instead
     * delegated to the background runner in performAction.
     */
    @Override
    protected boolean asynchronous() {
        return false;
    }

    
}
