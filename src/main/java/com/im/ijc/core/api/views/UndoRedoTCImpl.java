/*
 * Adapts a top component's two undo managers, the view's for browse mode and the component's own
 * for design mode, to the UndoRedo interface. Every call picks the manager from the component's
 * current mode. init must run first: it fetches both managers, attaches one listener that refires
 * changes to this object's listeners, and fires once. destroy detaches the listener and discards
 * all edits. Undo and redo run in background runners: in design mode the work is in the AWT phase
 * under a hand cursor, and in browse mode it is in the request-processor phase after any edit in
 * progress is cancelled.
 */
package com.im.ijc.core.api.views;

import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.support.DFUndoManager;

import java.awt.Cursor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.UndoRedo;
import org.openide.util.ChangeSupport;
import org.openide.util.NbBundle;

final class UndoRedoTCImpl implements UndoRedo {

    private final AbstractViewTopComponent topComponent;
    private final ChangeSupport cs;
    private DFUndoManager undoManagerBrowse;
    /**
     * May be null, so every use of it checks for null first.
     */
    private DFUndoManager undoManagerDesign;
    /**
     * Kept so that destroy removes the same listener instance that init added.
     */
    private ChangeListener undoManagersListener;

    UndoRedoTCImpl(AbstractViewTopComponent topComponent) {
        this.topComponent = topComponent;
        this.cs = new ChangeSupport(this);
    }

    void init() {
        undoManagerBrowse = topComponent.getView().getUndoManager();
        undoManagerDesign = topComponent.getUndoManager();
        undoManagersListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                notifyListeners();
            }
        };
        undoManagerBrowse.addChangeListener(undoManagersListener);
        if (undoManagerDesign != null) {
            undoManagerDesign.addChangeListener(undoManagersListener);
        }
        // Fires once at once so listeners pick up the state of the managers just attached.
        notifyListeners();
    }

    void destroy() {
        undoManagerBrowse.removeChangeListener(undoManagersListener);
        // Edits are discarded as well as unsubscribed, so nothing from this component stays
        // undoable after it is destroyed.
        undoManagerBrowse.discardAllEdits();
        if (undoManagerDesign != null) {
            undoManagerDesign.removeChangeListener(undoManagersListener);
            undoManagerDesign.discardAllEdits();
        }
        undoManagersListener = null;
    }

    /**
     * A null mode, QUERY, CODE, or DESIGN without a design manager all give null. Callers then
     * report false for canUndo and canRedo, an empty presentation name, and undo or redo do
     * nothing.
     */
    private DFUndoManager getUndoManager() {
        ViewMode mode = topComponent.getMode();
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case BROWSE: {
                return undoManagerBrowse;
            }
            case DESIGN: {
                return undoManagerDesign;
            }
        }
        return null;
    }

    @Override
    public boolean canUndo() {
        DFUndoManager undoManager = getUndoManager();
        return undoManager == null ? false : undoManager.canUndo();
    }

    @Override
    public boolean canRedo() {
        DFUndoManager undoManager = getUndoManager();
        return undoManager == null ? false : undoManager.canRedo();
    }

    @Override
    public void undo() {
        undoRedo(true);
    }

    @Override
    public void redo() {
        undoRedo(false);
    }

    private void undoRedo(final boolean undo) {
        final DFUndoManager undoManager = getUndoManager();
        if (undoManager == null) {
            return;
        }
        // Cancel any edit in progress in the view before undoing or redoing.
        if (topComponent.getMode() == ViewMode.BROWSE) {
            topComponent.cancelEdit();
        }
        // The task name embeds the presentation name of the edit about to be undone or redone,
        // read from the same mode's manager before the runner starts.
        String presentationName = undo ? NbBundle.getMessage(UndoRedoTCImpl.class, "MSG_UndoingTaskName", getUndoPresentationName())
                : NbBundle.getMessage(UndoRedoTCImpl.class, "MSG_RedoingTaskName", getRedoPresentationName());
        UIBackgroundRunnerRO ro;
        if (topComponent.getMode() == ViewMode.DESIGN) {
            // The request-processor phase is left empty here, so design-mode undo and redo run
            // only in phase2InAWT.
            ro = new UIBackgroundRunnerRO(presentationName, false) {

                @Override
                public void phase1InRequestProcessor() {
                }

                @Override
                public void phase2InAWT() {
                    try {
                        topComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        if (undo) {
                            undoManager.undo(getEnvironment());
                        } else {
                            undoManager.redo(getEnvironment());
                        }
                    } finally {
                        // Restored in finally so the hand cursor does not stay if undo or redo
                        // throws.
                        topComponent.setCursor(Cursor.getDefaultCursor());
                    }
                }
            };
        } else {
            ro = new UIBackgroundRunnerRO(presentationName, false) {

                @Override
                public void phase1InRequestProcessor() {
                    if (undo) {
                        undoManager.undo(getEnvironment());
                    } else {
                        undoManager.redo(getEnvironment());
                    }
                }
            };
        }
        // Not waited on, so undo and redo return before the edit is applied.
        ro.start();
    }

    @Override
    public String getUndoPresentationName() {
        DFUndoManager undoManager = getUndoManager();
        return undoManager == null ? "" : undoManager.getUndoPresentationName();
    }

    @Override
    public String getRedoPresentationName() {
        DFUndoManager undoManager = getUndoManager();
        return undoManager == null ? "" : undoManager.getRedoPresentationName();
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        cs.addChangeListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        cs.removeChangeListener(l);
    }

    void notifyListeners() {
        cs.fireChange();
    }
}
