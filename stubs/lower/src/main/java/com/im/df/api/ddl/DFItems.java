/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.Callback;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Plain helpers over lists of items. */
public final class DFItems {

    /** Orders items by name, ignoring case (then by exact name). */
    private static final Comparator<DFItem> BY_NAME = Comparator
            .comparing((DFItem item) -> String.valueOf(item.getName()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(item -> String.valueOf(item.getName()));

    private DFItems() {
    }

    /** A new list of the items sorted by name. */
    public static <T extends DFItem> List<T> alphabeticallySortedCopy(Collection<? extends T> items) {
        List<T> copy = new ArrayList<>(items);
        copy.sort(BY_NAME);
        return copy;
    }

    /** The first item with the given id, or null. */
    public static <T extends DFItem> T findItemById(Collection<? extends T> items, String id) {
        for (T item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** A new list of the items that have a capability of the given type. */
    public static <T extends DFItem> List<T> findItemsWithCapability(Collection<? extends T> items,
            Class<? extends DFCapability> capabilityType) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (hasCapability(item, capabilityType)) {
                result.add(item);
            }
        }
        return result;
    }

    static boolean hasCapability(DFItem item, Class<? extends DFCapability> capabilityType) {
        if (item == null) {
            return false;
        }
        Collection<? extends DFCapability> capabilities = item.getCapabilities();
        if (capabilities != null) {
            for (DFCapability capability : capabilities) {
                if (capabilityType.isInstance(capability)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls the callback once, when the item fires its "valid" property and is no longer valid
     * (e.g. the schema is closed). The item keeps the listener until then.
     */
    public static <T extends DFItem> void onInvalidate(final T item, final Callback<? super T> callback) {
        item.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("valid".equals(evt.getPropertyName()) && !item.isValid()) {
                    item.removePropertyChangeListener(this);
                    callback.apply(item);
                }
            }
        });
    }
}
