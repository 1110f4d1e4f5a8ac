/*
 * Decides whether clipboard content can be pasted into the cells selected in a table widget, and
 * performs that paste as a batch update of the widget's entity data. tryToFindPasteType checks the
 * source against the destination selection. For the table-data flavor, both dimensions must tile
 * the selection. For the string flavor, a selected structure field limits the selection to a
 * single cell. paste() runs the edit between the widget's before- and after-edit hooks, turns the
 * transferable into either a TableDataTransferObject or a list of string rows, and starts a
 * BatchUpdater in the background while a lock on the vertex state is held. Source rows and fields
 * repeat cyclically across the selection; cells that fail conversion are counted and reported
 * afterwards.
 */
package com.im.ijc.core.datatransfer;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.collect.Lists;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.BatchUpdater;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

/**
 * {@link PasteType} for pasting table. It works with transferable that it
 * knows.
 */
final class TableDataPasteType extends PasteType {

    /**
     * Used only to log flavor-reading exceptions at INFO level while a paste type is being looked
     * up.
     */
    private static final Logger LOG = Logger.getLogger(TableDataPasteType.class.getName());

    /**
     * Doubles as a marker: prepareDataFromTransferable throws an IOException with this message,
     * and paste(IJCWidget) recognises it to return null quietly instead of propagating, since the
     * user has already been shown an info dialog.
     */
    private static final String ERR_CLIP_DOESNT_MATCH_SEL = "Clipboard data does not match selection";

    /**
     * The selected fields and rows are read from this widget again when paste runs, not kept from
     * the time the paste type was found.
     */
    private final IJCWidgetCookie destination;
    /**
     * Returned unchanged from paste once the background update has been started.
     */
    private final Transferable transferable;

    /**
     * Instances are created only by tryToFindPasteType, after the selection and source have passed
     * its checks.
     */
    private TableDataPasteType(IJCWidgetCookie destination, Transferable transferable) {
        this.destination = destination;
        this.transferable = transferable;
    }

    /**
     *
     * @param justTableData if true, find paste when the source transferable is
     * only the table data (can be both in cols and rows). If false, the
     * transferable contains also a structure (but it is not checked!)
     * @param t transferable
     */
    static PasteType tryToFindPasteType(IJCWidgetCookie destination, boolean justTableData, Transferable t) {
        // Every rejected case returns null, and a failure to read the table-data flavor is logged
        // and also ends in null.
        try {
            if (destination == null) {
                return null;
            }
            // The paste is offered only where the delete-selected-data action would be enabled for
            // this widget's current selection, reusing that action's check.
            DeleteSelectedDataAction delSelection = SystemAction.get(DeleteSelectedDataAction.class);
            if (delSelection == null) {
                return null;
            }
            IJCWidget widget = destination.getWidget();
            if (!delSelection.enableAccordingToCurrentSelection(widget, true)) {
                return null;
            }
            DFResultSet.VertexState vs = widget.getVertexState();
            if (vs == null) {
                return null;
            }
            // The number of selected fields and selected rows define the destination block the
            // source must fit into.
            final int destFCount = widget.getSelectedFields().size();
            final int destRowCount = vs.getSelection().getSelectedRowsCount();
            if (justTableData) {
                if (t.isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_TABLE_DATA)) {
                    TableDataTransferObject tdto = (TableDataTransferObject) t.getTransferData(IJCDataTransferFlavors.FLAVOR_TABLE_DATA);
                    if (tdto != null) {
                        final int srcFCount = tdto.getFieldsCount();
                        // Both dimensions must tile the selection, for example 2 source fields
                        // into 4 selected fields and 3 source rows into 6 selected rows; if either
                        // fails, the method ends with null. A missing flavor or null transfer
                        // object falls through to the null at the end.
                        if (canFit(srcFCount, destFCount)) {
                            int srcRowCount = tdto.getRowsCount();
                            if (canFit(srcRowCount, destRowCount)) {
                                return new TableDataPasteType(destination, t);
                            }
                        }
                        return null;
                    }
                }
            } else {
                // Any selection size is accepted here for text; a mismatch between text lines and
                // selected rows is checked only when pasting.
                if (!t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    return null;
                }
                // When a structure field is selected, the whole string becomes one value, so only
                // a single selected cell is allowed.
                if (destinationContainsStructure(destination)) {
                    if (destFCount != 1 || destRowCount != 1) {
                        return null;
                    }
                }
                return new TableDataPasteType(destination, t);
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            LOG.log(Level.INFO, "Exception during finding paste type", ex);
        }
        return null;
    }

    /**
     * True only when the source dimension is positive and the destination is a whole multiple of
     * it: (2, 6) and (2, 2) fit, (2, 5) and (3, 2) do not. The positive check comes first, so a
     * zero source never reaches the modulo.
     */
    private static boolean canFit(int sourceDim, int destDim) {
        return (sourceDim > 0 && destDim >= sourceDim && (destDim % sourceDim) == 0);
    }

    /**
     * True as soon as any selected field has the structure capability; false for an empty
     * selection.
     */
    private static boolean destinationContainsStructure(IJCWidgetCookie destination) {
        List<? extends DFField> fields = destination.getWidget().getSelectedFields();
        for (DFField field : fields) {
            if (DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the before-edit hook returns true, the paste is abandoned and null returned. Otherwise
     * the after-edit hook runs in the finally block, even when paste(w) throws.
     */
    @Override
    public Transferable paste() throws IOException {
        IJCWidget w = destination.getWidget();
        IJCWidget.EventManager em = w instanceof IJCWidget.EventManager ? (IJCWidget.EventManager) w : null;
        if (em != null) {
            if (em.handleBeforeEdit()) {
                return null;
            }
        }
        try {
            return paste(w);
        } finally {
            if (em != null) {
                em.handleAfterEdit();
            }
        }
    }

    /**
     * Expects at least one selected field; the entity of the first field is used for every row
     * update.
     */
    private Transferable paste(IJCWidget w) throws IOException {
        List<? extends DFField> fields = w.getSelectedFields();
        final DFEntity entity = fields.get(0).getEntity();
        final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        final DFResultSet.VertexState vs = w.getVertexState();
        final SelectionDescription sel = vs.getSelection();

        // A vertex with no incoming edge is the root; this decides which warning is shown for
        // failed conversions.
        final boolean isRoot = vs.getVertex().getIncomingEdge() == null;
        Object data = null;
        try {
            // The selected row count lets the string path reject text whose line count does not
            // match a multi-row selection.
            data = prepareDataFromTransferable(transferable,
                    destinationContainsStructure(destination), sel.getSelectedRowsCount());
        } catch (IOException e) {
            if (ERR_CLIP_DOESNT_MATCH_SEL.equals(e.getMessage())) {
                return null;
            } else {
                throw e;
            }
        }
        // Exactly one of these two is non-null, because prepareDataFromTransferable returns only a
        // TableDataTransferObject or a list of rows.
        final TableDataTransferObject dataAsTable = (data instanceof TableDataTransferObject) ? (TableDataTransferObject) data : null;
        final List<List<Object>> dataAsList = (dataAsTable == null) ? (List<List<Object>>) data : null;

        //lets do the update on underlying data provider
        List<String> destFieldIdsList = new ArrayList<String>();
        for (DFField f : fields) {
            destFieldIdsList.add(f.getId());
        }
        final String[] destFieldIds = destFieldIdsList.toArray(new String[destFieldIdsList.size()]);
        final String[] srcFieldIds = (dataAsTable == null) ? null : new String[destFieldIds.length];
        if (dataAsTable != null) {
            //map destination fields to source fields, repeating the source fields cyclically
            for (int i = 0; i < destFieldIds.length; i++) {
                // With source fields A and B and five destination fields, the mapping is A, B, A,
                // B, A.
                srcFieldIds[i] = dataAsTable.getFieldAt(i % dataAsTable.getFieldsCount()).getId();
            }
        }

        String reason = NbBundle.getMessage(TableDataPasteType.class, "MSG_PasteTaskName");
        // The vertex-state lock is taken before the runner starts; it is released in
        // phase1Finally, or directly below if the runner does not start.
        final DFLock vsLock = DIFUtilities.getLockable(vs).obtainLock(reason);
        final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(edp), reason, true) {

            // These counters are filled by createUpdate across all rows and read in phase1Finally
            // to build the failure message.
            int invalidCellsCount = 0;
            List<Comparable<?>> rowsWithInvalidCells = Lists.newArrayList();
            StringBuilder rowsAsString = new StringBuilder();
            // At most this many row numbers are listed in the message before it is cut off with
            // ",...".
            final int LIMIT_IN_STRING = 5;

            @Override
            public void phase1InRequestProcessor() {
                DFEnvironmentRW env = getEnvironment();
                final String undoName = NbBundle.getMessage(TableDataPasteType.class, "MSG_PasteUndoName");
                DFUndoManager undoManager = w.getView().getUndoManager();
                BatchUpdater updater = new BatchUpdater(edp, env, undoManager, undoName, sel, Integer.MAX_VALUE) {

                    // Counts rows processed so far, independent of the selection index, so source
                    // rows cycle in selection order: 2 source rows over 6 selected rows use rows
                    // 0, 1, 0, 1, 0, 1.
                    int rowCounter = 0;

                    @Override
                    public DFUpdateDescription createUpdate(int row) {
                        // The row index is turned into the row's id through the vertex state; the
                        // update and the failure list both use this id.
                        Comparable<?> rowId = vs.getIdAt(row);
                        boolean ok = true;
                        Map<String, Object> values = new HashMap<String, Object>();
                        if (dataAsTable != null) {
                            //source is the table data
                            RelationalData.Row r = dataAsTable.getRowAt(rowCounter % dataAsTable.getRowsCount());
                            for (int j = 0; j < destFieldIds.length; j++) { //for each field, its 1 row
                                try {
                                    // The destination field's convertor turns the source value
                                    // into the field's type. An IllegalArgumentException marks
                                    // this cell invalid and leaves it out of the map, so the row's
                                    // other cells are still updated.
                                    Object v = fields.get(j).getConvertor().convert(r.value(srcFieldIds[j]), null);
                                    values.put(destFieldIds[j], v);
                                } catch (IllegalArgumentException exc) {
                                    ok = false;
                                    invalidCellsCount++;
                                }
                            }
                        } else {
                            //source is the list
                            List<Object> r = dataAsList.get(rowCounter % dataAsList.size());
                            for (int j = 0; j < destFieldIds.length; j++) { //for each field, its 1 row
                                try {
                                    // Columns wrap by the row's own length: a row of 2 strings
                                    // fills 5 fields with items 0, 1, 0, 1, 0. Null padding from
                                    // the text parser is passed to the convertor like any other
                                    // value.
                                    Object v = fields.get(j).getConvertor().convert(r.get(j % r.size()), null);
                                    values.put(destFieldIds[j], v);
                                } catch (IllegalArgumentException exc) {
                                    ok = false;
                                    invalidCellsCount++;
                                }
                            }
                        }
                        if (!ok) {
                            rowsWithInvalidCells.add(rowId);
                            //an example showing how rowsAsString - when the conversion fails for rows 
                            //2, 6, 8, 9, 17, 84, 99, 23, 78, 120 we will get the following string:
                            //2, 6, 8, 9, 17,...
                            if (rowsWithInvalidCells.size() == 1) {
                                // Row numbers in the message are 1-based, so selection index 0 is
                                // shown as 1.
                                rowsAsString.append(row + 1);
                            } else if (rowsWithInvalidCells.size() <= LIMIT_IN_STRING) {
                                rowsAsString.append(", ");
                                rowsAsString.append(row + 1);
                            } else if (rowsWithInvalidCells.size() == LIMIT_IN_STRING + 1) {
                                rowsAsString.append(",...");
                            }
                        }
                        rowCounter++;
                        // A row in which no cell converted produces no update at all.
                        return (!values.isEmpty()) ? DFUpdateDescription.create(entity, rowId, values) : null;
                    }

                    @Override
                    public String getProgressMessage(int i1, int i2) {
                        return NbBundle.getMessage(TableDataPasteType.class,
                                "MSG_PasteProgress", Integer.valueOf(i1), Integer.valueOf(i2));
                    }

                    @Override
                    public String getSummaryMessage(BatchUpdater.StopReason stopReason, int progressCounter, int totalCount, int failuresCount) {
                        String key = null;
                        switch (stopReason) {
                            case CANCELLED:
                                key = "MSG_PasteCancelled";
                                break;
                            case NORMALLY_FINISHED:
                                key = "MSG_PasteSummary";
                                break;
                            case TOO_MANY_ERRORS:
                                key = "MSG_PasteTooManyErrors";
                                break;
                            default:
                                throw new IllegalArgumentException("unknown StopReason: " + stopReason);
                        }
                        String res = NbBundle.getMessage(TableDataPasteType.class, key,
                                Integer.valueOf(progressCounter), Integer.valueOf(totalCount), Integer.valueOf(failuresCount));
                        return res;
                    }
                };
                updater.run();
            }

            @Override
            public boolean phase1Cancelled(CancelException exc) {
                return false;
            }

            @Override
            public void phase1Finally() {
                // The lock is released before any dialog is shown, so the vertex state is not held
                // while the warning waits for the user.
                super.phase1Finally();
                if (vsLock != null) {
                    vsLock.release();
                }
                if (invalidCellsCount > 0) {
                    // The message carries the number of invalid cells, the number of rows
                    // containing them and the truncated list of row numbers.
                    String msg = NbBundle.getMessage(TableDataPasteType.class, "MSG_convertFailed", Integer.valueOf(invalidCellsCount), Integer.valueOf(rowsWithInvalidCells.size()), rowsAsString.toString());
                    // For the root vertex the warning offers a button that shows only the failing
                    // rows; for other vertices a plain warning is shown.
                    if (isRoot) {
                        msg += NbBundle.getMessage(TableDataPasteType.class, "MSG_convertFailed_Master");
                        final NotifyDescriptor dd = new NotifyDescriptor.Message(msg, NotifyDescriptor.WARNING_MESSAGE);
                        // The button label is singular when exactly one row failed.
                        final String buttonLabelKey = (rowsWithInvalidCells.size() == 1) ? "LBL_ShowFailedRow" : "LBL_ShowFailedRows";
                        final JButton showRowsButton = new JButton(NbBundle.getMessage(TableDataPasteType.class,
                                buttonLabelKey));
                        final JButton continueButton = new JButton(NbBundle.getMessage(TableDataPasteType.class, "LBL_Continue"));
                        dd.setOptions(new Object[]{showRowsButton, continueButton});
                        if (DialogDisplayer.getDefault().notify(dd) == showRowsButton) {
                            // Only when the user picks the show-rows button is the result set
                            // narrowed to the failing row ids.
                            showIncorrectRows(vs.getResultSet(), rowsWithInvalidCells);
                        }
                    } else {
                        Dialogs.showWarning(msg);
                    }
                }
            }
        };
        if (runner.start() == null) {
            // When start returns null, the lock is released here so it is not left held.
            vsLock.release();
        }
        return transferable;
    }

    /**
     * Applies the collected row ids as a list to the result set in the background, then opens a
     * view of its data tree on the AWT thread once the list is applied.
     */
    private static void showIncorrectRows(final DFResultSet rs, final List<Comparable<?>> ids) {
        String progressName = NbBundle.getMessage(TableDataPasteType.class, "MSG_FilteringRows");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {

            @Override
            public void phase1InRequestProcessor() {
                //we run the filter in the progress bar
                rs.applyList(ids, getEnvironment());
            }

            @Override
            public void phase2InAWT() {
                //we display the result directly when it is ready
                IJCCoreUtils.openView(rs.getDataTree(), new Node[0]);
            }
        };
        runner.start();
    }

    /**
     * Returns {@link TableDataTransferObject} or List<List<Object>> as the
     * first time we encounter String it is translated to the List<List<Object>>
     * Row 1: [val 11, val 12]
     * Row 2: [val 21, val 22]
     *
     * @param isStringStructureCase if true, the whole string is pasted as a
     * single value
     */
    private static Object prepareDataFromTransferable(Transferable t,
            boolean isStringStructureCase, int selectedRowsCount) throws IOException {
        //try local first
        if (t.isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_TABLE_DATA)) {
            // Table data is returned as is, without comparing its row count to the selection; an
            // UnsupportedFlavorException falls through to the string flavor.
            try {
                return (TableDataTransferObject) t.getTransferData(IJCDataTransferFlavors.FLAVOR_TABLE_DATA);
            } catch (UnsupportedFlavorException e) {
                //ok, just try again!
            }
        }
        //if not worked just try to get what is there if it is string...
        String dataAsString = null;
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                dataAsString = (String) t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                //ok, should have been checked before creation (even if i have another 
                //application running which just removed the flavor...
            }
        }
        if (dataAsString == null) {
            // With neither flavor readable, the IOException propagates out of paste.
            throw new IOException("Unsupported data in clipboard.");
        }
        // Trimming drops surrounding whitespace, including a trailing newline, so "a\tb\n" is one
        // line, not two.
        dataAsString = dataAsString.trim();
        //now i have some string, i will model it always as table object, each row,col separated
        if (dataAsString.split("\n").length != selectedRowsCount) {
            // A mismatch fails only for multi-row selections: 3 lines into 2 selected rows shows
            // an info dialog and throws, while 3 lines into 1 selected row continue as a
            // multi-line paste.
            if (selectedRowsCount > 1) {
                Dialogs.showInfo(NbBundle.getMessage(TableDataPasteType.class, "MSG_PasteFailed"));
                throw new IOException(ERR_CLIP_DOESNT_MATCH_SEL);
            }
        }

        // With one selected row and several lines, the lines are merged into a single row instead
        // of several.
        boolean multiLine = (selectedRowsCount == 1) && dataAsString.split("\n").length > 1;
        List<List<Object>> tableData = new ArrayList<List<Object>>();
        // For a structure field the whole trimmed string becomes one row with one cell.
        if (isStringStructureCase) {
            List<Object> dataCol = new ArrayList<Object>();
            dataCol.add(dataAsString);
            tableData.add(dataCol);
            return tableData;
        }
        int rowLength = -1;
        // In the multi-line case this single element holds the whole text, so the loop below runs
        // once.
        String[] rowSplits = new String[1];
        if (multiLine) {
            rowSplits[0] = dataAsString;
        } else {
            //split to rows and cols
            // -1 to avoid removing trailing empty string
            rowSplits = dataAsString.split("\n", -1);
        }
        for (int i = 0; i < rowSplits.length; i++) {
            //skip a trailing empty line that follows a non-empty one
            if (i > 0 && i == rowSplits.length - 1 && rowSplits[i].isEmpty() && !rowSplits[i - 1].isEmpty()) {
                continue;
            }
            // -1 to avoid removing trailing empty string
            String[] colSplits = rowSplits[i].split("\t", -1);
            // Replaces the tab split of the whole text with one merged value per column.
            if (multiLine) {
                //merge the non-empty lines of each column into one multi-line value
                String[] rows = dataAsString.split("\n", -1);//tsv
                //the column count is taken from the first row
                String[] columns = rows[0].split("\t", -1);
                int columnCount = columns.length;
                // With a single column in the first line, colSplits stays the tab split of the
                // whole text: "x\ny" gives one cell "x\ny".
                if (columnCount > 1) {
                    String[] fieldParts = new String[columnCount];
                    for (int n = 0; n < columnCount; n++) {
                        fieldParts[n] = "";
                    }
                    for (int rowNo = 0; rowNo < rows.length; rowNo++) {
                        columns = rows[rowNo].split("\t", -1);
                        for (int colNo = 0; colNo < columnCount; colNo++) {
                            if (colNo < columns.length) {
                                String part = columns[colNo];
                                if (part != null) {
                                    String _part = part.trim();
                                    if (!_part.isEmpty()) {
                                        // Cells that are blank after trimming are skipped.
                                        // "a\tb\nc\t\nd\te" gives "a\nc\nd" for the first column
                                        // and "b\ne" for the second.
                                        fieldParts[colNo] = fieldParts[colNo] + columns[colNo]
                                                + ((rowNo + 1 == rows.length) ? "" : "\n"); //dont put line seperator at the end;
                                    }
                                }
                            }
                        }
                    }
                    colSplits = fieldParts;
                }
            }
            if (rowLength == -1) {
                // The first row sets the width; a later shorter row is padded with nulls, while a
                // longer row keeps its extra cells.
                rowLength = colSplits.length;
            }
            List<Object> dataCols = new ArrayList<Object>();
            dataCols.addAll(Arrays.asList(colSplits));
            //add nulls to the smallest row
            if (colSplits.length < rowLength) {
                for (int jj = colSplits.length; jj < rowLength; jj++) {
                    // A first row of 3 cells followed by the line "x" gives the row [x, null,
                    // null].
                    dataCols.add(null);
                }
            }
            //add the row data to tabledata
            tableData.add(dataCols);

        }
        // Each inner list is one row of string cells, possibly padded with nulls.
        return tableData;
    }
}
