/* Stand-in for the absent commons library (com.im.commons.ui.spi): only the members the IJC core module calls. */
package com.im.commons.ui.spi;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * FilterNode.Children whose keys may also be set from any thread: they are applied on the event
 * thread (at once when called there).
 */
public class FilterNodeChildren extends FilterNode.Children {

    /**
     * Hides the inherited member type Children.Map, so that in subclasses the simple name "Map"
     * means java.util.Map again (a private member type is not inherited).
     */
    @SuppressWarnings("unused")
    private static final class Map {
    }

    public FilterNodeChildren(Node original) {
        super(original);
    }

    public final void setKeysInEDT(Collection<? extends Node> keys) {
        final List<Node> copy = new ArrayList<>(keys);
        if (EventQueue.isDispatchThread()) {
            setKeys(copy);
        } else {
            EventQueue.invokeLater(() -> setKeys(copy));
        }
    }
}
