/*
 * Holds a name and a PropertyChangeSupport that subclasses share: the name is read and written
 * while holding the support's monitor, and changes are announced to the registered listeners only
 * after that monitor is released.
 */
package com.im.ijc.core.api.lists;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Bean base of the temporary items (lists and queries) kept in memory for a data tree or entity.
 * The name is a bound property ("name"); subclasses fire their own properties through
 * {@link #getPCS()}, which also serves them as the lock for their state.
 */
public abstract class AbstractTemporaryItem {

    public static final String PROP_NAME = "name"; // NOI18N

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String name;

    protected AbstractTemporaryItem(String name) {
        this.name = name;
    }

    public String getName() {
        synchronized (pcs) {
            return name;
        }
    }

    /**
     * The old value is taken under the lock, but the event is fired outside it, so listeners never
     * run while the monitor is held; PropertyChangeSupport sends nothing when old and new are
     * equal and non-null, so renaming "L1" to "L1" notifies no one.
     */
    public void setName(String name) {
        String old;
        synchronized (pcs) {
            old = this.name;
            this.name = name;
        }
        pcs.firePropertyChange(PROP_NAME, old, name);
    }

    /**
     * Items that cannot be deleted stay in their container when all items are removed.
     */
    public boolean canDelete() {
        return true;
    }

    /**
     * Tells whether the given item replaces this one when added to the same container.
     */
    protected abstract boolean isDuplicate(AbstractTemporaryItem item);

    protected final PropertyChangeSupport getPCS() {
        return pcs;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
