/*
 * Pastes a chemical structure from a transferable into the structure field of one selected row.
 * tryToFindPasteType offers the paste only when a structure selection is found for the widget and
 * the delete-selected-data action is enabled for the current selection. It records the row, field,
 * vertex state and the view's undo manager. paste then reads the molecule, converts it for the
 * field and writes it as a single-row update in a background task. A failed update is reported in
 * a warning dialog on the AWT thread.
 */
package com.im.ijc.core.datatransfer;

import chemaxon.marvin.modules.datatransfer.ClipboardHandler;
import chemaxon.struc.Molecule;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

final class StructurePasteType extends PasteType {

    private final DFResultSet.VertexState vs;
    private final Comparable<?> rowId;
    private final DFField structureField;
    private final Transferable transferable;
    private final DFUndoManager undoManager;

    private StructurePasteType(final DFResultSet.VertexState vs, Comparable<?> rowId, DFField structureField,
                               Transferable t, DFUndoManager undoManager) {
        this.vs = vs;
        this.rowId = rowId;
        this.structureField = structureField;
        this.transferable = t;
        this.undoManager = undoManager;
    }

    /**
     * Returns null, meaning no paste option, when no structure selection is found or the delete
     * action is disabled for it.
     */
    static PasteType tryToFindPasteType(IJCWidgetCookie destination, Transferable t) {
        final DatatransferSupport.StructureSelectionInfo structSelInfo = DatatransferSupport.
            findStructureSelectionInfo(destination, false);
        if (structSelInfo != null) {
            final IJCWidget widget = destination.getWidget();
            final DeleteSelectedDataAction delSelection = SystemAction.get(
                DeleteSelectedDataAction.class);
            if (!delSelection.enableAccordingToCurrentSelection(widget, true)) {
                return null;
            }
            // The view's undo manager is kept so that the update is recorded with it.
            DFUndoManager undoManager = widget.getView().getUndoManager();
            return new StructurePasteType(structSelInfo.vs, structSelInfo.rowId,
                                          structSelInfo.field, t, undoManager);
        } else {
            return null;
        }
    }

    @Override
    public Transferable paste() throws IOException {
        String msg = NbBundle.getMessage(StructurePasteType.class, "MSG_PastingStructure");
        final DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
        // The update runs while holding the entity data provider's lock, with the message shown as
        // progress text.
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(edp.getLockable(), msg, false) {
            // Set in phase1 and read in phase2; stays null when nothing was written.
            private DFUpdateResult result;

            @Override
            public void phase1InRequestProcessor() {
                Molecule mol;
                try {
                    // A read failure is treated like an empty clipboard: mol becomes null and the
                    // method ends without any update.
                    mol = (Molecule)ClipboardHandler.getObjectFromTransferable(transferable);
                } catch (IOException ioe) {
                    mol = null;
                }
                if (mol == null) {
                    return;
                }
                Map<String, Object> values = new HashMap<String, Object>();
                // The field's convertor turns the molecule into the value stored under the field's
                // id, which is the only entry in the update map.
                Object value = structureField.getConvertor().convert(mol, null);
                values.put(structureField.getId(), value);
                DFUpdateDescription ud = DFUpdateDescription.create(edp.getEntity(), rowId, values);
                // A single update description is submitted, so its result is taken back from the
                // returned map by that same key.
                result = edp.update(Collections.singletonList(ud), undoManager, msg, getEnvironment()).
                    get(ud);
            }

            @Override
            public void phase2InAWT() {
                // No warning appears when no update was made or the update succeeded; only a
                // failed result shows its exception message.
                if (result != null && !result.isSuccessful()) {
                    String msg = NbBundle.getMessage(StructurePasteType.class,
                                                     "MSG_PasteStructureFailed",
                                                     result.getException().getLocalizedMessage());
                    Dialogs.showWarning(msg);
                }
            }
        };
        runner.start();
        // The transferable is returned right after the task is started.
        return transferable;
    }
}
