/*
 * Sorts shared data items into three groups by owner, matching the current user without regard to
 * case, then breaks ties using each item's position in a caller-supplied list. The current user
 * comes either straight from the caller or from the login service of the schema that contains a
 * given item.
 */
package com.im.ijc.core.api.util;

import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;

import java.util.Comparator;
import java.util.List;

/**
 * Orders the current user's items first, items owned by other users second
 * (by owner name) and items without an owner last; ties keep the original order.
 */
public final class SharedDFItemComparator<T extends DFItem> implements Comparator<T> {
    /**
     * Used only for tie-breaking. An item missing from it gets index -1 and so sorts before any
     * listed item in the same group.
     */
    private List<T> originalOrder;

    private String currentUser;
    
    public SharedDFItemComparator(List<T> originalOrder, DFItem el) {
        this.originalOrder = originalOrder;
        DFSchema schema = DFSchemas.find(el);
        IJCUserLoginService srv = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        // With no login service, the current user is the empty string, so only an owner equal to
        // "" would land in the first group.
        if (srv == null) {
            currentUser = "";
        } else {
            currentUser = srv.whoAmI();
        }
    }
    
    public SharedDFItemComparator(List<T> originalOrder, String currentUser) {
        this.originalOrder = originalOrder;
        this.currentUser = currentUser;
    }
    
    public String getCurrentUser() {
        return currentUser;
    }
    
    public int compare(final T o1, final T o2) {
        if (o1 == o2) {
            return 0;
        }
        DFSharedObjectCapability cap1 = DIFUtilities.findCapability(o1, DFSharedObjectCapability.class);
        DFSharedObjectCapability cap2 = DIFUtilities.findCapability(o2, DFSharedObjectCapability.class);
        // Groups: 0 when the owner matches the current user ignoring case (owner "Bob", user "bob"
        // gives 0), 1 for any other owner, 2 when there is no capability or no owner.
        int bucket1 = cap1 == null || cap1.getOwner() == null ? 2 :
            cap1.getOwner().equalsIgnoreCase(getCurrentUser()) ?
                0 : 1;
        int bucket2 = cap2 == null || cap2.getOwner() == null ? 2 :
            cap2.getOwner().equalsIgnoreCase(getCurrentUser()) ?
                0 : 1;
        if (bucket1 != bucket2) {
            return bucket1 - bucket2;
        }
        // Only group 1 needs an owner comparison, since owners in group 0 all match the user and
        // group 2 has none.
        if (bucket1 == 1) {
            int diff = cap1.getOwner().compareToIgnoreCase(cap2.getOwner());
            if (diff != 0) {
                return diff;
            }
        }
        int idx1 = originalOrder.indexOf(o1);
        int idx2 = originalOrder.indexOf(o2);
        return idx1 - idx2;
    }
}
