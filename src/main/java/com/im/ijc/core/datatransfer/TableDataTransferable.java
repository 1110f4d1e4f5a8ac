/*
 * Builds clipboard contents from the rows selected in a widget. The constructor checks the
 * selection and starts a background runner whose first phase calls createData. createData walks
 * the selected row ids in batches of 200 and fetches each batch through the schema's data
 * provider. processBatch appends the rows to a TableDataTransferObjectImpl and, when requested, to
 * tab-separated text. The results and any limit warning are stored under a shared lock, and
 * getTransferData waits for the task before reading them. In the AWT phase the warning is shown,
 * or for a cut the selection is deleted when allowed.
 */
package com.im.ijc.core.datatransfer;

import chemaxon.struc.Molecule;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.options.ClipboardOptionsSystemOption;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/** Transferable for copying/cutting {@link TableDataTransferObject}. */
class TableDataTransferable implements Transferable {
    public static final String DEFAULT_STRUCTURE_FORMAT = "smiles:-H";
    private final IJCWidgetCookie cake;
    /**
     * True for copy, false for cut; it picks the message keys and decides whether phase2 deletes
     * the selection.
     */
    private final boolean copyOrCut;
    /**
     * When true, the string flavor is offered and createData builds tab-separated text alongside
     * the table.
     */
    private final boolean asString;
    /**
     * When true, each row keeps a map of font and colors taken from the fields' text renderers.
     */
    private final boolean withFormat;
    /**
     * Guards valueAsTable, valueAsString, task and warning, which are written on the background
     * thread and read from clipboard and AWT threads.
     */
    private final Object lock = new Object();
    private TableDataTransferObject valueAsTable;
    private String valueAsString;
    /**
     * Non-null only while phase1 is pending, so getTransferData blocks only until the data exists.
     */
    private Task task;
    /**
     * Limit message produced by createData; phase2 shows it instead of performing the cut.
     */
    private String warning;

    /**
     * Each precondition throws IllegalStateException before any work starts, because createData
     * needs selected fields, a bound vertex state and selected rows.
     */
    TableDataTransferable(IJCWidgetCookie cake, boolean copyOrCut, boolean asString, boolean withFormat) {
        final IJCWidget widget = cake.getWidget();
        Preconditions.checkState(!widget.getSelectedFields().isEmpty(), "No field is selected");
        Preconditions.checkState(widget.getVertexState() != null, "Widget is unbound");
        Preconditions.checkState(!widget.getVertexState().getSelection().isEmpty(), "No data selected");
        this.cake = cake;
        this.copyOrCut = copyOrCut;
        this.asString = asString;
        this.withFormat = withFormat;
        final String title = NbBundle.getMessage(TableDataTransferable.class,
                copyOrCut ? "MSG_AddingToClipboardCopy" : "MSG_AddingToClipboardCut");
        DFLockable lockable = DIFUtilities.getLockable(widget.getVertexState());
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, title, true) {
            private volatile boolean cancelled = false;

            @Override
            public void phase1InRequestProcessor() {
                // createData returns null on user cancellation; otherwise it returns {table, text,
                // warning} in that order.
                final Object[] result = TableDataTransferable.this.createData(this.getEnvironment());
                synchronized(TableDataTransferable.this.lock) {
                    // Task is cleared on both paths so a later getTransferData never waits on a
                    // finished runner; a cancel leaves the values null.
                    if (result == null) {
                        this.cancelled = true;
                        TableDataTransferable.this.task = null;
                    } else {
                        TableDataTransferable.this.valueAsTable = (TableDataTransferObjectImpl)result[0];
                        TableDataTransferable.this.valueAsString = (String)result[1];
                        TableDataTransferable.this.warning = (String)result[2];
                        TableDataTransferable.this.task = null;
                    }

                }
            }

            // The exception argument is ignored; only the flag set from a null createData result
            // decides the outcome.
            public boolean phase1Cancelled(CancelException exc) {
                return this.cancelled;
            }

            public void phase2InAWT() {
                String w;
                synchronized(TableDataTransferable.this.lock) {
                    w = TableDataTransferable.this.warning;
                }

                // A warning means the copy stopped at a limit, so the cut deletion is skipped and
                // rows that never reached the clipboard are not removed.
                if (w != null) {
                    Dialogs.showWarning(w);
                } else if (!copyOrCut) {
                    // The selection is deleted only when cutting is permitted; otherwise the user
                    // hears a beep and the data stays.
                    if (DatatransferSupport.canCutData(cake)) {
                        IJCCoreUtils.deleteDataFromSelection(cake, false);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }

            }
        };
        this.task = runner.start();
    }

    public DataFlavor[] getTransferDataFlavors() {
        // The table flavor is always offered; the plain-text flavor is offered only when asString
        // is set.
        return this.asString ? new DataFlavor[]{IJCDataTransferFlavors.FLAVOR_TABLE_DATA, DataFlavor.stringFlavor} : new DataFlavor[]{IJCDataTransferFlavors.FLAVOR_TABLE_DATA};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Flavors are compared by reference, so only these exact constant instances are accepted.
        return flavor == IJCDataTransferFlavors.FLAVOR_TABLE_DATA || this.asString && flavor == DataFlavor.stringFlavor;
    }

    /**
     * Blocks the caller until the background task finishes. It returns null after a cancel, and
     * also for an unsupported flavor instead of throwing.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        Task t;
        synchronized(this.lock) {
            t = this.task;
        }

        if (t != null) {
            t.waitFinished();
        }

        synchronized(this.lock) {
            if (flavor == IJCDataTransferFlavors.FLAVOR_TABLE_DATA) {
                return this.valueAsTable;
            } else {
                return this.asString && flavor == DataFlavor.stringFlavor ? this.valueAsString : null;
            }
        }
    }

    @VisibleForTesting
    Object[] createData(DFEnvironmentRW env) throws IllegalStateException {
        IJCWidget widget = this.cake.getWidget();
        List<? extends DFField> fields = widget.getSelectedFields();
        DFResultSet.VertexState masterVS = widget.getVertexState();
        ClipboardOptionsSystemOption clipboardOptions = ClipboardOptionsSystemOption.getDefault();
        // The configured size counts millions of characters, e.g. 5 gives a limit of 5,000,000
        // characters of text.
        final int clipboardSizeLimit = clipboardOptions.getMaxSize().intValue() * 1000000;
        int rowCountLimit = clipboardOptions.getMaxRowCount();
        final int batchSize = 200;
        TableDataTransferObjectImpl tData = new TableDataTransferObjectImpl(fields, this.withFormat);
        StringBuilder sb = this.asString ? new StringBuilder() : null;
        String warning = null;
        List<? extends Comparable<?>> selectedRowsIds = masterVS.getSelectedRowsIds();
        final int rowCount = selectedRowsIds.size();
        env.getFeedback().switchToDeterminate(rowCount);
        final List<Comparable<?>> batch = new ArrayList<>(batchSize);
        int counter = 0;

        // With a row limit of 3 and 5 selected rows, the fourth pass breaks with the warning "4 of
        // 5"; the three queued ids are still fetched after the loop.
        for(Comparable<?> rowId : selectedRowsIds) {
            ++counter;
            // Cancellation discards everything built so far by returning null; the stop message
            // goes only to the status bar.
            if (env.getFeedback().isCancelled()) {
                String key = this.copyOrCut ? "MSG_AddingToClipboardStoppedCopy" : "MSG_AddingToClipboardStoppedCut";
                warning = NbBundle.getMessage(TableDataTransferable.class, key, counter, rowCount);
                env.getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, warning, null);
                return null;
            }

            // The && binds first. The size test sees only text from batches already processed,
            // because sb grows inside processBatch, so the text can pass the limit by up to one
            // batch.
            if (sb != null && sb.length() > clipboardSizeLimit || counter > rowCountLimit) {
                warning = NbBundle.getMessage(TableDataTransferable.class, "MSG_ClipboardLimitReached", new Object[]{clipboardSizeLimit / 1000000, rowCountLimit, counter, rowCount});
                break;
            }

            batch.add(rowId);
            // Fetching 200 ids per query bounds each request and lets the limit checks see growth
            // between batches.
            if (batch.size() >= batchSize) {
                processBatch(widget, fields, batch, tData, this.withFormat, sb, env);
                batch.clear();
            }

            env.getFeedback().progress(counter);
            String key = this.copyOrCut ? "MSG_AddingToClipboardProgressCopy" : "MSG_AddingToClipboardProgressCut";
            String msg = NbBundle.getMessage(TableDataTransferable.class, key, counter, rowCount);
            env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
        }

        // Flushes the ids left after a normal end or a limit break.
        if (!batch.isEmpty()) {
            processBatch(widget, fields, batch, tData, this.withFormat, sb, env);
        }

        // Drops the newline written after the last row so the pasted text has no trailing empty
        // line.
        if (this.asString && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.setLength(sb.length() - 1);
        }

        // Without asString the second slot holds an empty string, never null.
        String strValue = this.asString ? sb.toString() : "";
        return new Object[]{tData, strValue, warning};
    }

    /**
     * Queries the data provider of the schema that owns the view's data tree for the given master
     * ids on the widget's vertex. Empty fields are rejected first.
     */
    private static RelationalData fetchData(IJCWidget widget, List<? extends DFField> fields, List<? extends Comparable<?>> masterIDs, DFEnvironmentRO env) {
        Preconditions.checkState(!fields.isEmpty(), "Cannot pass empty fields");
        DFDataTree dfDataTree = widget.getView().getDataTree();
        DFResultSet.VertexState masterVS = widget.getVertexState();
        return DFSchemas.find(dfDataTree).getDataProvider().queryForData(masterVS.getVertex(), masterIDs, fields, env);
    }

    /**
     * Each fetched row is added to tData with an optional format map. When sb is non-null, the row
     * is also written as one line of tab-separated cells in field order.
     */
    private static void processBatch(IJCWidget widget, List<? extends DFField> fields, List<Comparable<?>> ids, TableDataTransferObjectImpl tData, boolean withFormat, StringBuilder sb, DFEnvironmentRW env) {
        RelationalData data = fetchData(widget, fields, ids, env);

        for(RelationalData.Row row : data.rows()) {
            Map<String, TableDataTransferObject.Format> format = null;
            if (withFormat) {
                format = new HashMap<>();

                for(DFField f : fields) {
                    // Only fields whose renderer is a text renderer get an entry, so the map can
                    // be partial or empty for a row.
                    if (widget instanceof IJCWidget.RendererProvider) {
                        Object renderer = ((IJCWidget.RendererProvider)widget).getRendererForField(f);
                        if (renderer instanceof IJCWidgetTextRenderer) {
                            Object val = row.value(f.getId());
                            IJCWidgetTextRenderer.TextFormatInfo fInfo = ((IJCWidgetTextRenderer)renderer).getTextFormatInfo(val);
                            TableDataTransferObject.Format fmt = createFormat(fInfo.getFont(), fInfo.getBackground(), fInfo.getForeground());
                            format.put(f.getId(), fmt);
                        }
                    }
                }
            }

            tData.addRow(row, format);
            if (sb != null) {
                boolean first = true;

                for(DFField f : fields) {
                    Object val = row.value(f.getId());
                    // Structure values given as strings are first parsed into MarvinStructure,
                    // then turned into text by ChemUtils.
                    if (DIFUtilities.findCapability(f, DFFieldStructureCapability.class) != null) {
                        if (val instanceof String) {
                            val = new MarvinStructure((String)val);
                        }

                        if (val instanceof MarvinStructure) {
                            MarvinStructure struct = (MarvinStructure)val;
                            Molecule mol = struct.getNative();
                            val = ChemUtils.convertToStringRepresentation(mol);
                        }
                    } else if (DIFUtilities.findCapability(f, DFFieldTextArrayCapability.class) != null) {
                        if (val != null) {
                            String[] vals = (String[])val;
                            StringBuilder buf = new StringBuilder();

                            for(int j = 0; j < vals.length; ++j) {
                                String s = vals[j];
                                if (j > 0) {
                                    buf.append(",");
                                }

                                if (s != null) {
                                    buf.append(s);
                                }
                            }

                            val = buf.toString();
                        }
                    } else if (DIFUtilities.findCapability(f, DFFieldTextCapability.class) != null && val != null) {
                        String txt = (String)val;
                        if (fields.size() > 1) {
                            val = "\"" + txt.replace("\"", "\"\"") + "\"";
                        }
                    }

                    if (first) {
                        first = false;
                    } else {
                        sb.append("\t");
                    }

                    // A null value still gets its tab separator, so later cells stay in their
                    // columns.
                    if (val == null) {
                        sb.append("");
                    } else if (val instanceof String) {
                        sb.append(val);
                    } else {
                        // Values of any other type are formatted by DFFieldsUtils according to
                        // their field.
                        sb.append(DFFieldsUtils.getValueAsText(val, f));
                    }
                }

                sb.append("\n");
            }
        }

    }

    /**
     * Wraps the captured font and colors in an anonymous Format whose getters return them
     * unchanged.
     */
    private static TableDataTransferObject.Format createFormat(final Font font, final Color bg, final Color fg) {
        return new TableDataTransferObject.Format() {
            public Font getFont() {
                return font;
            }

            public Color getBackground() {
                return bg;
            }

            public Color getForeground() {
                return fg;
            }
        };
    }

    /**
     * Keeps fetched rows in selection order. When formatting is on, it also keeps a list of
     * per-row format maps parallel to them, where index i of one matches index i of the other.
     */
    private static class TableDataTransferObjectImpl implements TableDataTransferObject {
        private final List<? extends DFField> fields;
        private final List<RelationalData.Row> data;
        private List<Map<String, TableDataTransferObject.Format>> format;

        TableDataTransferObjectImpl(List<? extends DFField> fields, boolean withFormat) {
            this.fields = fields;
            this.data = Lists.newArrayList();
            if (withFormat) {
                this.format = new ArrayList<>();
            }

        }

        /**
         * A null rowFormat is still appended so the format list stays aligned with the rows.
         */
        void addRow(RelationalData.Row row, Map<String, TableDataTransferObject.Format> rowFormat) {
            this.data.add(row);
            if (this.format != null) {
                this.format.add(rowFormat);
            }

        }

        public int getFieldsCount() {
            return this.fields.size();
        }

        /**
         * Returns a new list, so callers cannot change the stored fields.
         */
        public List<DFField> getFields() {
            return new ArrayList<>(this.fields);
        }

        public DFField getFieldAt(int index) {
            return this.fields.get(index);
        }

        public int getRowsCount() {
            return this.data.size();
        }

        public RelationalData.Row getRowAt(int index) {
            return this.data.get(index);
        }

        public boolean isFormatAvailable() {
            return this.format != null;
        }

        /**
         * Returns a copy of the row's map, or null when formatting was off or that row had no map.
         */
        public Map<String, TableDataTransferObject.Format> getFormatAt(int index) {
            if (this.format != null) {
                Map<String, TableDataTransferObject.Format> orig = this.format.get(index);
                if (orig != null) {
                    return new HashMap<>(orig);
                }
            }

            return null;
        }

        /**
         * Collects the distinct schemas of the fields' entities, keeping first-seen order as
         * ImmutableSet does.
         */
        public Collection<? extends DFSchema> getSchemas() {
            return ImmutableSet.copyOf(Iterables.transform(this.fields, new Function<DFField, DFSchema>() {
                public DFSchema apply(DFField input) {
                    return input.getEntity().getSchema();
                }
            }));
        }
    }
}
