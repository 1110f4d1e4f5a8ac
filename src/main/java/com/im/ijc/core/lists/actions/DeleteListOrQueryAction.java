/*
 * Deletes every selected temporary or permanent list or query after a single confirmation. Each
 * node is sorted into one of four buckets. Temporary items are removed at once. Permanent items
 * are removed in one read-write background runner that holds a lockable taken from the first
 * permanent item. enable keeps that single lock meaningful: all permanent items must share one
 * schema, none may be locked forever, all must be destroyable, and every temporary list must be
 * deletable.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryQuery;

import java.util.ArrayList;
import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class DeleteListOrQueryAction extends AbstractToolbarCookieAction {

    @Override
    protected int mode() {
        // MODE_ALL requires every selected node to carry at least one of the cookie classes.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        List<TemporaryList> temporaryLists = new ArrayList<TemporaryList>();
        List<TemporaryQuery> temporaryQueries = new ArrayList<TemporaryQuery>();
        List<DFList> permanentLists = new ArrayList<DFList>();
        List<DFQuery> permanentQueries = new ArrayList<DFQuery>();
        // Each node adds at most one item, to the bucket of the first matching cookie.
        for (Node n : activatedNodes) {
            addCookieToAppropriateList(n, temporaryLists, temporaryQueries, permanentLists, permanentQueries);
        }

        // The count in the message is the number of selected nodes.
        String msg = NbBundle.getMessage(DeleteListOrQueryAction.class, "MSG_ConfirmDeleteItems", activatedNodes.length);
        String title = NbBundle.getMessage(DeleteListOrQueryAction.class, "TITLE_ConfirmDelete");

        NotifyDescriptor.Confirmation dd = new NotifyDescriptor.Confirmation(msg, title, NotifyDescriptor.YES_NO_OPTION);

        // Any answer other than yes deletes nothing.
        if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.YES_OPTION) {

            // first delete temporary lists and queries, these operation are synchronous
            for (TemporaryList list : temporaryLists) {
                // A temporary list that reports it cannot be deleted is skipped without a message.
                if (list.canDelete()) {
                    TemporaryListsAndQueries.getListsFor(list.getEntity()).removeItem(list);
                }
            }

            // Temporary queries are removed with no canDelete check.
            for (TemporaryQuery query : temporaryQueries) {
                TemporaryListsAndQueries.getQueriesFor(query.getDataTree()).removeItem(query);
            }

            // delete permanent lists and query (this may take some time)
            if (!permanentLists.isEmpty() || !permanentQueries.isEmpty()) {
                msg = NbBundle.getMessage(DeleteListOrQueryAction.class, "MSG_DeletingItems");
                DFLockable lockable;
                // A single lockable covers the whole batch: the first permanent list's entity, or
                // the first query's data tree when there are no permanent lists.
                if (permanentLists.isEmpty()) {
                    lockable = DIFUtilities.getLockable(permanentQueries.get(0).getDataTree(), true);
                } else {
                    lockable = DIFUtilities.getLockable(permanentLists.get(0).getEntity(), true);
                }

                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, msg, false) {

                    @Override
                    public void phase1InRequestProcessor() {
                        // Lists are removed before queries, all within the same runner.
                        for (DFList list : permanentLists) {
                            list.getEntity().getLists().remove(list, true, getEnvironment());
                        }
                        for (DFQuery query : permanentQueries) {
                            query.getDataTree().getQueries().remove(query, true, getEnvironment());
                        }
                    }
                };
                runner.start();
            }
        }
    }

    /**
     * The order of the checks sets priority: temporary list, temporary query, permanent list, then
     * permanent query. A node carrying none of these cookies adds nothing.
     */
    private static void addCookieToAppropriateList(Node node, List<TemporaryList> temporaryLists, List<TemporaryQuery> temporaryQueries,
            List<DFList> permanentLists, List<DFQuery> permanentQueries) {
        TemporaryListCookie temporaryListCookie = node.getCookie(TemporaryListCookie.class);
        if (temporaryListCookie != null) {
            temporaryLists.add(temporaryListCookie.getList());
            return;
        }
        TemporaryQueryCookie temporaryQueryCookie = node.getCookie(TemporaryQueryCookie.class);
        if (temporaryQueryCookie != null) {
            temporaryQueries.add(temporaryQueryCookie.getQuery());
            return;
        }

        PermanentListCookie permanentListCookie = node.getCookie(PermanentListCookie.class);
        if (permanentListCookie != null) {
            permanentLists.add(permanentListCookie.getItem());
            return;
        }
        PermanentQueryCookie permanentQueryCookie = node.getCookie(PermanentQueryCookie.class);
        if (permanentQueryCookie != null) {
            permanentQueries.add(permanentQueryCookie.getItem());
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteListOrQueryAction.class, "NAME_DeleteListOrQuery");
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // If the inherited check fails, the action is disabled.
        if (super.enable(activatedNodes)) {
            // Holds the schema of the first permanent item seen; every later permanent item must
            // be in the same schema.
            DFSchema schema = null;
            for (Node node : activatedNodes) {
                DFUserItem item = null;
                // A permanent list is tried before a permanent query, so at most one item is taken
                // per node.
                PermanentListCookie permanentListCookie = node.getCookie(PermanentListCookie.class);
                if (permanentListCookie != null) {
                    item = permanentListCookie.getItem();
                } else {
                    PermanentQueryCookie permanentQueryCookie = node.getCookie(PermanentQueryCookie.class);
                    if (permanentQueryCookie != null) {
                        item = permanentQueryCookie.getItem();
                    }
                }

                // a temporary list that cannot be deleted disables the action
                TemporaryListCookie temporaryListCookie = node.getCookie(TemporaryListCookie.class);
                if (temporaryListCookie != null && !temporaryListCookie.getList().canDelete()) {
                    return false;
                }

                if (item != null) {
                    // For example, a list in schema A selected together with a query in schema B
                    // disables the action.
                    DFSchema s = DFSchemas.find(item);
                    if (schema == null) {
                        schema = s;
                    } else if (!schema.equals(s)) {
                        return false;
                    }

                    // do not allow deleting of permanent item if its 
                    // lockable is locked
                    if (DIFUtilities.getLockable(item).isLockedForever()) {
                        return false;
                    }
                    // do not allow deleting of permanent item if user
                    // does not have appropriate rights
                    if (DIFUtilities.canDestroy(item)) {
                        continue;
                    }

                    return false;
                }
            }
            // A selection holding only temporary items reaches this point without any schema
            // check.
            return true;
        }
        return false;
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{PermanentListCookie.class,
                    TemporaryListCookie.class,
                    PermanentQueryCookie.class,
                    TemporaryQueryCookie.class};
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/delete.png";
    }

    @Override
    protected boolean asynchronous() {
        // Runs synchronously, so the confirmation dialog appears in the invoking thread.
        return false;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
