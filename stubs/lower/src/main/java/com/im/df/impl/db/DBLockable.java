/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** A lockable (of the schema, an item, or data: rows, links, a result set) holding at most one lock at a time; fires "locked" when locked or released. */
public final class DBLockable implements DFLockable {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final String name;
    private volatile boolean lockedForever;
    private Lock current;

    public DBLockable(String name) {
        this.name = name;
    }

    @Override
    public DFLock obtainLock(String reason) throws AlreadyLockedException {
        Lock lock;
        synchronized (this) {
            if (lockedForever) {
                throw new AlreadyLockedException(reason);
            }
            if (current != null) {
                throw new AlreadyLockedException(reason + " (locked by: " + current.reason + ")", current.origin);
            }
            lock = new Lock(reason);
            current = lock;
        }
        pcs.firePropertyChange("locked", false, true);
        return lock;
    }

    @Override
    public synchronized boolean isLocked() {
        return current != null || lockedForever;
    }

    @Override
    public boolean isLockedForever() {
        return lockedForever;
    }

    public void setLockedForever(boolean lockedForever) {
        boolean old = this.lockedForever;
        this.lockedForever = lockedForever;
        pcs.firePropertyChange("locked", old, lockedForever);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    @Override
    public String toString() {
        return "DBLockable[" + name + "]";
    }

    private final class Lock implements DFLock {

        private final String reason;
        private final Throwable origin = new Throwable("Lock obtained here");

        Lock(String reason) {
            this.reason = reason;
        }

        @Override
        public void release() {
            synchronized (DBLockable.this) {
                if (current != this) {
                    return;
                }
                current = null;
            }
            pcs.firePropertyChange("locked", true, false);
        }

        @Override
        public boolean isValid() {
            synchronized (DBLockable.this) {
                return current == this;
            }
        }

        @Override
        public String toString() {
            return "Lock[" + name + ": " + reason + "]";
        }
    }
}
