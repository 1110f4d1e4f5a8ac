/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.event.ChangeListener;
import org.openide.util.ChangeSupport;

/**
 * Undo and redo of edits (one per view, e.g. of data edits). The data providers add their edits
 * with {@link #addEdit}; between startComplexUndo and stopComplexUndo the edits of that lockable
 * form one edit.
 */
public final class DataUndoManager implements DFUndoManager {

    /** One undoable change. */
    public interface Edit {

        void undo(DFEnvironmentRO env);

        void redo(DFEnvironmentRO env);
    }

    private static final int LIMIT = 100;

    private final Deque<Named> undos = new ArrayDeque<>();
    private final Deque<Named> redos = new ArrayDeque<>();
    private final Map<DFLockable, Named> complex = new HashMap<>();
    private final ChangeSupport cs = new ChangeSupport(this);

    /** Records an edit done under the lockable's lock. */
    public void addEdit(String name, DFLockable lockable, Edit edit) {
        synchronized (this) {
            Named open = lockable == null ? null : complex.get(lockable);
            if (open != null) {
                open.parts.add(edit);
                return;
            }
            Named n = new Named(name);
            n.parts.add(edit);
            push(n);
        }
        cs.fireChange();
    }

    private void push(Named n) {
        undos.push(n);
        while (undos.size() > LIMIT) {
            undos.removeLast();
        }
        redos.clear();
    }

    @Override
    public synchronized boolean canUndo() {
        return !undos.isEmpty();
    }

    @Override
    public synchronized boolean canRedo() {
        return !redos.isEmpty();
    }

    @Override
    public void undo(DFEnvironmentRO env) {
        Named n;
        synchronized (this) {
            n = undos.poll();
        }
        if (n == null) {
            return;
        }
        try {
            for (int i = n.parts.size() - 1; i >= 0; i--) {
                n.parts.get(i).undo(env);
            }
            synchronized (this) {
                redos.push(n);
            }
        } finally {
            cs.fireChange();
        }
    }

    @Override
    public void redo(DFEnvironmentRO env) {
        Named n;
        synchronized (this) {
            n = redos.poll();
        }
        if (n == null) {
            return;
        }
        try {
            for (Edit e : n.parts) {
                e.redo(env);
            }
            synchronized (this) {
                undos.push(n);
            }
        } finally {
            cs.fireChange();
        }
    }

    @Override
    public synchronized String getUndoPresentationName() {
        return undos.isEmpty() ? "" : undos.peek().name;
    }

    @Override
    public synchronized String getRedoPresentationName() {
        return redos.isEmpty() ? "" : redos.peek().name;
    }

    @Override
    public void discardAllEdits() {
        synchronized (this) {
            undos.clear();
            redos.clear();
        }
        cs.fireChange();
    }

    @Override
    public void startComplexUndo(String name, DFLockable lockable, DFLock lock) {
        synchronized (this) {
            Named open = complex.get(lockable);
            if (open != null) {
                open.depth++; // nested: the outer one collects the edits
                return;
            }
            Named n = new Named(name);
            complex.put(lockable, n);
            push(n);
        }
        cs.fireChange();
    }

    @Override
    public void stopComplexUndo(DFLockable lockable) {
        synchronized (this) {
            Named n = complex.get(lockable);
            if (n == null) {
                return;
            }
            if (n.depth > 0) {
                n.depth--;
                return;
            }
            complex.remove(lockable);
            if (n.parts.isEmpty()) {
                undos.remove(n);
            }
        }
        cs.fireChange();
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        cs.addChangeListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        cs.removeChangeListener(l);
    }

    private static final class Named {

        final String name;
        final List<Edit> parts = new ArrayList<>();
        int depth;

        Named(String name) {
            this.name = name == null ? "" : name;
        }
    }
}
