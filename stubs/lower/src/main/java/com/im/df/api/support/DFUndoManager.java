/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import javax.swing.event.ChangeListener;

public interface DFUndoManager {

    boolean canUndo();

    boolean canRedo();

    void undo(DFEnvironmentRO env);

    void redo(DFEnvironmentRO env);

    String getUndoPresentationName();

    String getRedoPresentationName();

    void discardAllEdits();

    /** Collects the following edits of the lockable into one undoable edit with that name. */
    void startComplexUndo(String name, DFLockable lockable, DFLock lock);

    void stopComplexUndo(DFLockable lockable);

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
