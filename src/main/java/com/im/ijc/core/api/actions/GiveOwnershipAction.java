/*
 * Transfers ownership of one or more shared user items to another user chosen in a dialog. enable
 * accepts the nodes only when all items share the first item's schema, that schema has a login
 * service, and each item has an owner capability. performAction fills GiveOwnershipPanel with the
 * current owner and the sorted list of other logins, and on OK passes the chosen name and the
 * items to Runner. Runner works in the background, locking each item in turn, polling until its
 * lock is free, and then giving ownership through a read-write environment built from that lock.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.df.api.support.ObjectOwnedByOtherUserException;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFUserItemCookie;
import com.im.ijc.core.ui.GiveOwnershipPanel;

import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class GiveOwnershipAction extends AbstractToolbarCookieAction {
    private static final long serialVersionUID = 1L;

    @Override
    protected int mode() {
        // MODE_ALL requires every activated node to carry a DFUserItemCookie.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{DFUserItemCookie.class};
    }

    @Override
    protected void performAction(org.openide.nodes.Node[] nodes) {
        // The schema and login service come from the first node only; enable has already checked
        // that every node shares this schema.
        final DFSchema schema = DFSchemas.find(findItem(nodes[0]));

        final IJCUserLoginService loginService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);

        List<DFUserItem> items = Lists.newArrayList();
        for (Node node : nodes) {
            DFUserItem item = findItem(node);
            DFSharedObjectOwnerCapability ownerCap = DIFUtilities.findCapability(item, DFSharedObjectOwnerCapability.class);
            // Throws a NullPointerException naming ownerCap if any item lacks the owner
            // capability, before the dialog opens.
            Preconditions.checkNotNull(ownerCap, "ownerCap");

            items.add(item);
        }

        final GiveOwnershipPanel panel = new GiveOwnershipPanel();

        // set current owner name
        panel.setCurrentOwnerName(loginService.whoAmI());

        // set list of users
        List<String> usernames = Lists.transform(loginService.getAllLogins(), new Function<DFUserLoginInfo, String>() {

            @Override
            public String apply(DFUserLoginInfo f) {
                return f.getUsername();
            }
        });
        // The current user is removed from the candidates, and the names left are copied into
        // natural String order.
        usernames.remove(loginService.whoAmI());
        List<String> sortedUsernames = Ordering.natural().sortedCopy(usernames);
        panel.setUserNames(sortedUsernames);

        // now show the panel
        if (Dialogs.displayOkCancel(panel, getDialogTitle(items)) == DialogDescriptor.OK_OPTION) {
            // Only the OK option starts the transfer; any other choice leaves ownership unchanged.
            final String newUser = (String) panel.getSelectedUserName().get();

            // now give ownership in RequestProcessor thread
            final Runner r = new Runner(newUser, items);
            r.start();
        }
    }

    /**
     * The singular title shows the single item's name, and the plural title shows the count, so 3
     * items give the plural message with 3.
     */
    private String getDialogTitle(List<DFUserItem> items) {
        // singular or plural title depending on the item count
        if (items.size() == 1) {
            return NbBundle.getMessage(GiveOwnershipAction.class, "TITLE_GiveOwnership_Singular", items.get(0).getName());
        } else {
            return NbBundle.getMessage(GiveOwnershipAction.class, "TITLE_GiveOwnership_Plural", items.size());
        }
    }

    /**
     * performAction is not run asynchronously, so the dialog opens on the calling thread and only
     * Runner moves work to the background.
     */
    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (!super.enable(activatedNodes)) {
            return false;
        }
        final DFSchema commonSchema = DFSchemas.find(findItem(activatedNodes[0]));

        IJCUserLoginService loginService = DIFUtilities.findCapability(commonSchema, IJCUserLoginService.class);
        if (loginService == null) {
            return false;
        }

        // Any item from another schema or without an owner capability disables the action.
        for (Node node : activatedNodes) {
            final DFUserItem item = findItem(node);
            if (!commonSchema.equals(DFSchemas.find(item))) {
                return false;
            }
            if (DIFUtilities.findCapability(item, DFSharedObjectOwnerCapability.class) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on the node carrying a DFUserItemCookie, as cookieClasses and MODE_ALL require, and
     * casts its item to DFUserItem.
     */
    private static DFUserItem findItem(Node node) {
        DFUserItemCookie<?> cookie = node.getCookie(DFUserItemCookie.class);
        return (DFUserItem) cookie.getItem();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GiveOwnershipAction.class, "NAME_GiveOwnership");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    private static class Runner extends UIBackgroundRunnerRO {

        private final String newUser;
        private final List<DFUserItem> items;

        public Runner(String newUser, List<DFUserItem> items) {
            super(NbBundle.getMessage(GiveOwnershipAction.class, "TASK_GivingOwnership", newUser), true);
            this.newUser = newUser;
            this.items = items;
        }

        /**
         * Items are handled one at a time. An ObjectOwnedByOtherUserException while locking
         * reports an error naming the item and moves on to the next item, while a CancelException
         * from obtainLockBlocking ends the loop and skips the remaining items.
         */
        public void phase1InRequestProcessor() {
            for (DFUserItem item : items) {
                final DFSchema schema = DFSchemas.find(item);
                final DFLockable lockable = schema.getUserLockable(item);
                final DFLock lock;
                try {
                    lock = obtainLockBlocking(lockable);
                } catch (ObjectOwnedByOtherUserException ex) {
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(GiveOwnershipAction.class, "ERR_GivingOwnership_noLongerOwner", item), null);
                    continue;
                }
                try {
                    // The write environment comes from the task's read-only environment and the
                    // held lock; the finally block releases the lock whether giveOwnershipTo
                    // returns or throws.
                    DFEnvironmentRW envRW = EnvUtils.createRWFromRO(getEnvironment(), lock);

                    DFSharedObjectOwnerCapability capability = DIFUtilities.findCapability(item, DFSharedObjectOwnerCapability.class);
                    capability.giveOwnershipTo(newUser, envRW);
                } finally {
                    lock.release();
                }
            }
        }

        /**
         * Polls every 500 ms until a lock is returned; a cancel request in the feedback, or an
         * interrupt during the sleep, ends the wait with CancelException.
         */
        private DFLock obtainLockBlocking(DFLockable lockable) {
            while (true) { // until cancelled
                if(getEnvironment().getFeedback().isCancelled()) {
                    throw new CancelException();
                }
                DFLock lock = tryGetLock(lockable);
                if (lock != null) {
                    return lock; // got it!
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    throw new CancelException(ex);
                }
            }
        }

        /**
         * Returns null when the item is only locked for now, so the caller retries; a lock marked
         * as forever is rethrown as AlreadyLockedException, because retrying could not succeed.
         */
        private DFLock tryGetLock(DFLockable lockable) {
            try {
                return lockable.obtainLock(NbBundle.getMessage(GiveOwnershipAction.class, "TASK_GivingOwnership", newUser));
            } catch (AlreadyLockedException ex) {
                if (lockable.isLockedForever()) {
                    throw ex;
                }
            }
            return null;
        }
    }
}
