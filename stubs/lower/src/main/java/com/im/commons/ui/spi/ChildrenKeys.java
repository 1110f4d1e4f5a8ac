/* Stand-in for the absent commons library (com.im.commons.ui.spi): only the members the IJC core module calls. */
package com.im.commons.ui.spi;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.openide.nodes.Children;

/**
 * Children.Keys whose keys may be set from any thread: they are applied on the event thread
 * (at once when called there).
 */
public abstract class ChildrenKeys<T> extends Children.Keys<T> {

    /**
     * Hides the inherited member type Children.Map, so that in subclasses the simple name "Map"
     * means java.util.Map again (a private member type is not inherited).
     */
    @SuppressWarnings("unused")
    private static final class Map {
    }

    protected ChildrenKeys() {
        super();
    }

    protected ChildrenKeys(boolean lazy) {
        super(lazy);
    }

    public final void setKeysInEDT(Collection<? extends T> keys) {
        final List<T> copy = new ArrayList<>(keys);
        if (EventQueue.isDispatchThread()) {
            setKeys(copy);
        } else {
            EventQueue.invokeLater(() -> setKeys(copy));
        }
    }

    public final void setKeysInEDT(T[] keys) {
        setKeysInEDT(Arrays.asList(keys));
    }
}
