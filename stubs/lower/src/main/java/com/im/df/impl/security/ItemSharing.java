/* Stand-in for the absent sharing services of the data framework (com.im.df): owner and sharing of a user item,
 * kept in the item's stored record. */
package com.im.df.impl.security;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.impl.db.DBItem;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The owner and sharing of one user item, read by everyone. An item without a stored owner belongs
 * to the schema's local user. The owner's items carry the {@link Owned} capability instead, which
 * changes the sharing and hands the item over.
 */
class ItemSharing implements DFSharedObjectCapability {

    static final String OWNER = "owner";
    static final String SHARING = "sharing";

    final DBItem item;
    final SchemaSignIn signIn;

    ItemSharing(DBItem item, SchemaSignIn signIn) {
        this.item = item;
        this.signIn = signIn;
    }

    /** Adds the capability the current user has on the item. */
    static void attach(DBItem item, SchemaSignIn signIn) {
        ItemSharing cap = new ItemSharing(item, signIn);
        item.addCapability(cap.isMine() ? new Owned(item, signIn) : cap);
    }

    @Override
    public String getOwner() {
        String owner = item.getRec().get(OWNER);
        return owner == null ? signIn.whoAmI() : owner;
    }

    boolean isMine() {
        return getOwner().equals(signIn.whoAmI());
    }

    @Override
    public DFSharing getSharing(DFEnvironmentRO env) {
        List<GrantedSharingPrivilege> privileges = new ArrayList<>();
        String stored = item.getRec().get(SHARING);
        if (stored != null) {
            for (String authority : stored.split(",")) {
                if (!authority.isEmpty()) {
                    privileges.add(new GrantedSharingPrivilege(authority));
                }
            }
        }
        return new DFSharing(privileges);
    }

    static final class Owned extends ItemSharing implements DFSharedObjectOwnerCapability {

        Owned(DBItem item, SchemaSignIn signIn) {
            super(item, signIn);
        }

        @Override
        public boolean isValid() {
            return item.isValid() && isMine();
        }

        @Override
        public void setSharing(DFSharing sharing, DFEnvironmentRW env) {
            checkOwner();
            DFSharing old = getSharing(env);
            TreeSet<String> authorities = new TreeSet<>();
            for (GrantedSharingPrivilege p : sharing.getPrivileges()) {
                authorities.add(p.getAuthority());
            }
            item.getRec().set(SHARING, String.join(",", authorities));
            item.getDBSchema().getStore().update(item.getRec());
            item.firePropertyChange(SHARING, old, sharing);
        }

        /** Makes another user of the schema the owner; the current user keeps only read access. */
        @Override
        public void giveOwnershipTo(String userName, DFEnvironmentRW env) {
            checkOwner();
            if (signIn.getLogin(userName) == null) {
                throw new IllegalArgumentException("The schema has no user " + userName);
            }
            String old = getOwner();
            item.getRec().set(OWNER, userName);
            item.getDBSchema().getStore().update(item.getRec());
            item.removeCapability(this);
            item.addCapability(new ItemSharing(item, signIn));
            item.firePropertyChange(OWNER, old, userName);
        }

        private void checkOwner() {
            if (!isValid()) {
                throw new IllegalStateException(item.getName() + " is no longer owned by " + signIn.whoAmI());
            }
        }
    }
}
