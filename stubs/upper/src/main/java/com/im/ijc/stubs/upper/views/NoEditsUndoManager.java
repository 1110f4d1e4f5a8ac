/* Stand-in for the absent forms module: the design-mode undo manager of the grid view. Design changes of the grid
   stand-in (rebind, title, add or remove a grid) are saved at once and are not undoable, so it holds no edits. */
package com.im.ijc.stubs.upper.views;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoManager;
import javax.swing.event.ChangeListener;

final class NoEditsUndoManager implements DFUndoManager {

    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public boolean canRedo() {
        return false;
    }

    @Override
    public void undo(DFEnvironmentRO env) {
        throw new IllegalStateException("Nothing to undo");
    }

    @Override
    public void redo(DFEnvironmentRO env) {
        throw new IllegalStateException("Nothing to redo");
    }

    @Override
    public String getUndoPresentationName() {
        return "";
    }

    @Override
    public String getRedoPresentationName() {
        return "";
    }

    @Override
    public void discardAllEdits() {
    }

    @Override
    public void startComplexUndo(String name, DFLockable lockable, DFLock lock) {
    }

    @Override
    public void stopComplexUndo(DFLockable lockable) {
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
    }
}
