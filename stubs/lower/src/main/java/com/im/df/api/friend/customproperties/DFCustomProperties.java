/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.customproperties;

import com.google.common.base.Supplier;
import com.im.df.api.ddl.DFItem;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Values the program attaches to items at run time, under typed keys (not stored). */
public final class DFCustomProperties {

    private static final Map<DFItem, DFCustomProperties> ALL = new WeakHashMap<>();

    private final Map<Key<?>, Object> values = new HashMap<>();

    private DFCustomProperties() {
    }

    /** A key; keys compare by identity. */
    public static final class Key<T> {

        private Key() {
        }
    }

    public static <T> Key<T> createKey() {
        return new Key<>();
    }

    /** The custom properties of the item (made on first use). */
    public static DFCustomProperties of(DFItem item) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(item, i -> new DFCustomProperties());
        }
    }

    /** The value under the key; when there is none, the supplier's value is stored and returned. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Key<T> key, Supplier<T> supplier) {
        T v = (T) values.get(key);
        if (v == null) {
            v = supplier.get();
            values.put(key, v);
        }
        return v;
    }

    public synchronized <T> void set(Key<T> key, T value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
