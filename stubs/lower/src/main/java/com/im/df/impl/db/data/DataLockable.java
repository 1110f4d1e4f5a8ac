/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** A lockable of data (rows of an entity, links of a relationship, a result set): one lock at a time. */
public final class DataLockable implements DFLockable {

    private final String name;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private Lock current;

    public DataLockable(String name) {
        this.name = name;
    }

    @Override
    public DFLock obtainLock(String reason) throws AlreadyLockedException {
        Lock lock;
        synchronized (this) {
            if (current != null) {
                throw new AlreadyLockedException(reason, current.holder);
            }
            lock = new Lock(reason);
            current = lock;
        }
        pcs.firePropertyChange("locked", false, true); // NOI18N
        return lock;
    }

    @Override
    public synchronized boolean isLocked() {
        return current != null;
    }

    @Override
    public boolean isLockedForever() {
        return false;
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
        return "DataLockable[" + name + "]";
    }

    private final class Lock implements DFLock {

        private final Throwable holder;

        Lock(String reason) {
            this.holder = new Throwable("Locked for: " + reason);
        }

        @Override
        public void release() {
            synchronized (DataLockable.this) {
                if (current != this) {
                    return;
                }
                current = null;
            }
            pcs.firePropertyChange("locked", true, false); // NOI18N
        }

        @Override
        public boolean isValid() {
            synchronized (DataLockable.this) {
                return current == this;
            }
        }
    }
}
