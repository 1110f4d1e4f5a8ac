/* Stand-in for the absent grid module: the grid widget, a JTable of fields of one vertex of the data tree (the root by
   default) with the rows of the result set. Capabilities: designer handle (rebind), in-place edit, renderers, properties
   (title; the canvas cell handler that paints the selected column), cell viewer and download (binary cells), reload of
   its cached rows. */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.View;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.canvas.CanvasCellHandler;
import com.im.ijc.core.api.canvas.CanvasUtils;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.api.views.VisualWidgetHandle;
import com.im.ijc.core.api.views.WidgetContainer;
import com.im.ijc.stubs.upper.renderers.PlainRendererFactory;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public final class GridWidget extends FormWidget implements IJCWidget.Editable, IJCWidget.RendererProvider,
        IJCWidget.Viewable, IJCWidget.Downloadable, IJCWidget.Cacheable, ConditionalFormattingWidget {

    private static final int BLOCK = 100;

    private String title;
    private final PropertyChangeListener vsListener = evt -> SwingUtilities.invokeLater(
            "selection".equals(evt.getPropertyName()) ? this::updateTableSelection : this::vertexStateChanged);
    /** Rows changed in the database outside the grid (undo, redo): reload them. */
    private final DFEntityDataListener dataListener = new DFEntityDataListener() {
        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            SwingUtilities.invokeLater(GridWidget.this::vertexStateChanged);
        }
    };
    private DFEntityDataProvider dataProvider;
    private final GridModel model = new GridModel();
    private final JTable table = new JTable(model) {
        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            TableCellRenderer r = rendererForColumn(convertColumnIndexToModel(column));
            return r != null ? r : super.getCellRenderer(row, column);
        }

        /** Conditional formatting: an unselected cell takes the background of its field's expressions. */
        @Override
        public java.awt.Component prepareRenderer(TableCellRenderer r, int row, int column) {
            if (r instanceof DefaultTableCellRenderer) {
                ((DefaultTableCellRenderer) r).setBackground(null); // a colour set below stays in the renderer otherwise
            }
            java.awt.Component c = super.prepareRenderer(r, row, column);
            CFExpressionSetFieldBinding cf = formatting.get(fields.get(convertColumnIndexToModel(column)));
            java.awt.Color bg = cf == null || isCellSelected(row, column) ? null : cf.findBackground(getValueAt(row, column));
            if (bg != null) {
                c.setBackground(bg);
            }
            return c;
        }
    };
    private final Map<DFField, CFExpressionSetFieldBinding> formatting = new HashMap<>();
    /** The class names of the canvas cell handlers that paint columns. */
    private final Map<DFField, String> cellHandlers = new HashMap<>();
    private final JScrollPane scroll = new JScrollPane(table);
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    private final Map<DFField, IJCWidgetTableCellRenderer> renderers = new HashMap<>();
    private boolean updatingSelection;

    GridWidget(DesignerHandleDescriptor desc) {
        super(desc);
        this.title = desc.getSettings() instanceof String ? (String) desc.getSettings() : null;
        setFieldsFrom(desc.getFields());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                rowSelectionChanged();
            }
        });
        table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                pcs.firePropertyChange(PROP_SELECTED_FIELDS, null, getSelectedFields());
            }
        });
        table.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                if (form instanceof GridViewTopComponent) {
                    ((GridViewTopComponent) form).widgetFocused(GridWidget.this);
                }
            }
        });
        content.add(this);
        content.add(new Customizer());
        content.add(new Handle());
        content.add(new QueryMode());
        updateTitle();
        model.fireTableStructureChanged();
    }

    private void setFieldsFrom(List<? extends DFField> newFields) {
        fields.clear();
        if (newFields.isEmpty()) {
            fields.addAll(view.getDataTree().getRootVertex().getEntity().getFields().getItems());
        } else {
            fields.addAll(newFields);
        }
        renderers.clear();
    }

    JTable getTable() {
        return table;
    }

    private void updateTitle() {
        scroll.setBorder(title == null || title.isEmpty() ? null : new TitledBorder(title));
    }

    // ---- IJCWidget ----
    @Override
    public boolean isMultipleRow() {
        return true;
    }

    @Override
    public List<? extends DFField> getSelectedFields() {
        List<DFField> result = new ArrayList<>();
        for (int c : table.getSelectedColumns()) {
            int mc = table.convertColumnIndexToModel(c);
            if (mc >= 0 && mc < fields.size()) {
                result.add(fields.get(mc));
            }
        }
        return result;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    // ---- DesignerHandle ----
    @Override
    public JComponent getBrowseModeComponent() {
        return scroll;
    }

    @Override
    public void setViewMode(ViewMode viewMode) {
        if (viewMode != ViewMode.BROWSE && table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        super.setViewMode(viewMode);
    }

    @Override
    public boolean isRebindable() {
        return true;
    }

    @Override
    public void rebind(DesignerHandleDescriptor descriptor) {
        List<DFField> old = new ArrayList<>(fields);
        setFieldsFrom(descriptor.getFields());
        if (descriptor.getSettings() instanceof String) {
            title = (String) descriptor.getSettings();
            updateTitle();
        }
        model.fireTableStructureChanged();
        pcs.firePropertyChange(PROP_BOUND_FIELDS, old, getBoundFields());
        if (form != null) {
            form.markAsModified();
        }
    }

    @Override
    public String getFactoryId() {
        return GridWidgetFactory.FACTORY_ID;
    }

    @Override
    public AbstractWidget toFormsModel() {
        View.StoredWidget stored = stored(title);
        formatting.forEach((f, binding) -> stored.getFormatting().put(f.getId(), binding.getExpressions()));
        cellHandlers.forEach((f, handler) -> stored.getCellHandlers().put(f.getId(), handler));
        return stored;
    }

    @Override
    public void activate(ViewDataProvider viewDataProvider) {
        DFResultSet rs = form.getResultSet();
        DFDataTree.Vertex root = boundVertex();
        DFResultSet.VertexState vs = rs.getVertexState(root);
        if (vertexState != null) {
            vertexState.removePropertyChangeListener(vsListener);
        }
        vertexState = vs;
        vs.addPropertyChangeListener(vsListener);
        if (dataProvider == null) {
            dataProvider = root.getEntity().getSchema().getDataProvider().getEntityDataProvider(root.getEntity());
            dataProvider.addDFEntityDataListener(dataListener);
        }
        pcs.firePropertyChange(PROP_VERTEX_STATE, null, vs);
        vertexStateChanged();
    }

    /** The vertex of the bound fields' entity (a detail table of the form), else the root. */
    private DFDataTree.Vertex boundVertex() {
        DFDataTree.Vertex root = view.getDataTree().getRootVertex();
        List<DFDataTree.Vertex> todo = new ArrayList<>(Collections.singletonList(root));
        while (!fields.isEmpty() && !todo.isEmpty()) {
            DFDataTree.Vertex v = todo.remove(0);
            if (v.getEntity().equals(fields.get(0).getEntity())) {
                return v;
            }
            for (DFDataTree.Edge e : v.getEdges()) {
                todo.add(e.getDestination());
            }
        }
        return root;
    }

    @Override
    public void release() {
        if (vertexState != null) {
            vertexState.removePropertyChangeListener(vsListener);
            vertexState = null;
        }
        if (dataProvider != null) {
            dataProvider.removeDFEntityDataListener(dataListener);
            dataProvider = null;
        }
        model.clear();
    }

    @Override
    public void suspend() {
        table.setEnabled(false);
    }

    @Override
    public void resume() {
        table.setEnabled(true);
    }

    // ---- Editable ----
    @Override
    public boolean isSelectionEditable() {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        return mode == ViewMode.BROWSE && row >= 0 && col >= 0 && table.getSelectedRowCount() == 1
                && table.getSelectedColumnCount() == 1 && model.isCellEditable(row, table.convertColumnIndexToModel(col));
    }

    @Override
    public void startEdit() {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (row >= 0 && col >= 0) {
            table.editCellAt(row, col);
        }
    }

    @Override
    public void stopEdit(boolean commit) {
        if (table.isEditing()) {
            if (commit) {
                table.getCellEditor().stopCellEditing();
            } else {
                table.getCellEditor().cancelCellEditing();
            }
        }
    }

    // ---- Viewable, Downloadable, Cacheable ----
    /** The value of the single selected cell in browse mode, else null. */
    private Object selectedValue() {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        if (mode != ViewMode.BROWSE || row < 0 || col < 0 || table.getSelectedRowCount() != 1 || table.getSelectedColumnCount() != 1) {
            return null;
        }
        return model.getValueAt(row, table.convertColumnIndexToModel(col));
    }

    @Override
    public boolean isSelectionViewable() {
        return selectedValue() != null;
    }

    /** Shows the selected cell's value in a dialog of its own, titled by the field. */
    @Override
    public void showViewer() {
        Object value = selectedValue();
        if (value != null) {
            javax.swing.JTextArea text = new javax.swing.JTextArea(value instanceof byte[]
                    ? NbBundle.getMessage(GridWidget.class, "MSG_BinaryValue", ((byte[]) value).length) : String.valueOf(value), 10, 40);
            text.setEditable(false);
            text.setLineWrap(true);
            DialogDisplayer.getDefault().notify(new DialogDescriptor(new JScrollPane(text), getSelectedFields().get(0).getName(),
                    true, new Object[]{DialogDescriptor.CLOSED_OPTION}, DialogDescriptor.CLOSED_OPTION, DialogDescriptor.DEFAULT_ALIGN, null, null));
        }
    }

    @Override
    public boolean isSelectionDownloadable() {
        return selectedValue() instanceof byte[];
    }

    @Override
    public byte[] getDataFile() {
        Object value = selectedValue();
        return value instanceof byte[] ? (byte[]) value : null;
    }

    /** Forgets the rows read so far. */
    @Override
    public void resetCache(boolean force) {
        model.clear();
    }

    /** Shows the rows again (read again where the cache was reset). */
    @Override
    public void updateValue() {
        if (model.getRowCount() > 0) {
            model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        }
    }

    // ---- ConditionalFormattingWidget ----
    @Override
    public boolean isCFEnabled() {
        return true;
    }

    @Override
    public CFClassifier getClassifier() {
        return form == null ? null : form.getClassifier();
    }

    /** The formatting of the single selected field, or null. */
    @Override
    public CFExpressionSetFieldBinding getConditionalFormatting() {
        List<? extends DFField> sel = getSelectedFields();
        return sel.size() == 1 ? formatting.get(sel.get(0)) : null;
    }

    @Override
    public void setConditionalFormatting(CFExpressionSetFieldBinding binding) {
        if (binding.getExpressions().isEmpty()) {
            formatting.remove(binding.getField());
        } else {
            formatting.put(binding.getField(), binding);
        }
        table.repaint();
        if (form != null) {
            form.markAsModified();
        }
    }

    /** Takes back the stored formatting (expressions by field id) and cell handlers of the bound fields. */
    void restore(View.StoredWidget stored) {
        for (DFField f : fields) {
            if (stored.getFormatting().containsKey(f.getId())) {
                formatting.put(f, CFExpressionSetFieldBinding.of(f, stored.getFormatting().get(f.getId())));
            }
            if (stored.getCellHandlers().containsKey(f.getId())) {
                cellHandlers.put(f, stored.getCellHandlers().get(f.getId()));
            }
        }
    }

    // ---- RendererProvider ----
    @Override
    public Object getRendererForField(DFField field) {
        if (!fields.contains(field)) {
            return null;
        }
        return renderers.computeIfAbsent(field, f -> {
            CanvasCellHandler handler = CanvasUtils.findHandlerByClassName(cellHandlers.get(f));
            if (handler != null) {
                return PlainRendererFactory.createCanvasCellRenderer(f, handler);
            }
            java.util.Iterator<IJCWidgetTableCellRenderer> it = RenderersRegistry.getDefault().findTableCellRenderers(f).iterator();
            return it.hasNext() ? it.next() : null;
        });
    }

    @Override
    public Object getRenderer() {
        List<? extends DFField> sel = getSelectedFields();
        return sel.isEmpty() ? null : getRendererForField(sel.get(0));
    }

    // ---- data ----
    /** Rows changed: reload them (the table's selection is rebuilt from the vertex state's). */
    private void vertexStateChanged() {
        int[] cols = table.getSelectedColumns();
        updatingSelection = true;
        try {
            model.clear();
            model.fireTableDataChanged();
            for (int c : cols) {
                if (c < table.getColumnCount()) {
                    table.getColumnModel().getSelectionModel().addSelectionInterval(c, c);
                }
            }
        } finally {
            updatingSelection = false;
        }
        updateTableSelection();
    }

    private void rowSelectionChanged() {
        if (updatingSelection || vertexState == null) {
            return;
        }
        vertexState.setSelection(SelectionDescription.create(table.getSelectionModel()), DFEnvironmentRO.DEV_NULL);
        pcs.firePropertyChange(PROP_SELECTED_FIELDS, null, getSelectedFields());
    }

    private void updateTableSelection() {
        if (vertexState == null) {
            return;
        }
        updatingSelection = true;
        try {
            ListSelectionModel sm = table.getSelectionModel();
            SelectionDescription sel = vertexState.getSelection();
            if (sel != null && !sel.equals(SelectionDescription.create(sm))) {
                sm.clearSelection();
                for (Integer i : sel) {
                    if (i < model.getRowCount()) {
                        sm.addSelectionInterval(i, i);
                    }
                }
                if (table.getSelectedColumnCount() == 0 && table.getColumnCount() > 0) {
                    table.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        } finally {
            updatingSelection = false;
        }
    }

    /** Writes an edited cell into the database, under the entity's lock, with the view's undo manager. */
    private void writeValue(final DFField field, final Comparable<?> rowId, Object value) {
        Object converted = value;
        if (value instanceof String && field.getConvertor() != null) {
            converted = field.getConvertor().convert(((String) value).isEmpty() ? null : value, null);
        }
        final Map<String, Object> values = new HashMap<>();
        values.put(field.getId(), converted);
        final DFEntityDataProvider edp = field.getEntity().getSchema().getDataProvider().getEntityDataProvider(field.getEntity());
        final String name = NbBundle.getMessage(GridWidget.class, "MSG_EditValue", field.getName());
        new UIBackgroundRunnerRW(edp.getLockable(), name, false) {
            @Override
            public void phase1InRequestProcessor() {
                DFUpdateDescription d = DFUpdateDescription.create(field.getEntity(), rowId, values);
                DFUpdateResult r = edp.update(Collections.singletonList(d), view.getUndoManager(), name, getEnvironment()).get(d);
                if (r != null && !r.isSuccessful()) {
                    throw new IllegalStateException(name, r.getException());
                }
            }

            @Override
            public void phase2InAWT() {
                vertexStateChanged();
            }
        }.start();
    }

    private final class GridModel extends AbstractTableModel {

        private final Map<Comparable<?>, Map<String, Object>> cache = new HashMap<>();

        void clear() {
            cache.clear();
        }

        @Override
        public int getRowCount() {
            return vertexState == null ? 0 : vertexState.getSize();
        }

        @Override
        public int getColumnCount() {
            return fields.size();
        }

        @Override
        public String getColumnName(int column) {
            return fields.get(column).getName();
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (vertexState == null || row >= vertexState.getSize()) {
                return null;
            }
            Comparable<?> rowId = vertexState.getIdAt(row);
            if (!cache.containsKey(rowId)) {
                int to = Math.min(vertexState.getSize(), row + BLOCK);
                List<Comparable<?>> ids = new ArrayList<>();
                for (int i = row; i < to; i++) {
                    ids.add(vertexState.getIdAt(i));
                }
                cache.putAll(vertexState.getData(ids, new LinkedHashSet<>(fields), DFEnvironmentRO.DEV_NULL));
            }
            Map<String, Object> values = cache.get(rowId);
            return values == null ? null : values.get(fields.get(column).getId());
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            DFField f = fields.get(column);
            return mode == ViewMode.BROWSE && DFFields.hasEditableValues(f) && !DFFields.isStructure(f);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (vertexState != null && row < vertexState.getSize()) {
                writeValue(fields.get(column), vertexState.getIdAt(row), value);
            }
        }
    }

    /** The table's renderer per column comes from the renderer factories (RenderersRegistry). */
    TableCellRenderer rendererForColumn(int modelColumn) {
        Object r = getRendererForField(fields.get(modelColumn));
        return r instanceof TableCellRenderer ? (TableCellRenderer) r : null;
    }

    /** Properties of the widget: its title, and the canvas cell handler (none: text) painting the selected column. */
    private final class Customizer implements IJCWidget.Customizable<String> {

        @Override
        public void customizeUISettings() {
            NotifyDescriptor.InputLine d = new NotifyDescriptor.InputLine(
                    NbBundle.getMessage(GridWidget.class, "LBL_WidgetTitle"),
                    NbBundle.getMessage(GridWidget.class, "TITLE_WidgetProperties"));
            d.setInputText(title == null ? "" : title);
            List<? extends DFField> selected = getSelectedFields();
            DFField column = selected.size() == 1 ? selected.get(0) : null;
            JComboBox<String> handlers = new JComboBox<>(CanvasWidget.handlerNames(CanvasCellHandler.class));
            handlers.insertItemAt("", 0);
            if (column != null) {
                handlers.setSelectedItem(cellHandlers.getOrDefault(column, ""));
                JPanel p = new JPanel(new BorderLayout());
                p.add((Component) d.getMessage(), BorderLayout.NORTH);
                p.add(new JLabel(NbBundle.getMessage(GridWidget.class, "LBL_CellHandler", column.getName())), BorderLayout.WEST);
                p.add(handlers, BorderLayout.CENTER);
                d.setMessage(p);
            }
            if (DialogDisplayer.getDefault().notify(d) == DialogDescriptor.OK_OPTION) {
                if (column != null) {
                    String handler = (String) handlers.getSelectedItem();
                    if (handler.isEmpty()) {
                        cellHandlers.remove(column);
                    } else {
                        cellHandlers.put(column, handler);
                    }
                    renderers.remove(column);
                    table.repaint();
                }
                String old = title;
                title = d.getInputText();
                updateTitle();
                pcs.firePropertyChange(IJCWidget.Customizable.PROP_SETTINGS, old, title);
                if (form != null) {
                    form.markAsModified();
                }
            }
        }

        @Override
        public String getWidgetSettings() {
            return title;
        }
    }

    /** The widget's place in the form, used by design-mode copy. */
    private final class Handle implements VisualWidgetHandle {

        @Override
        public IJCWidget.DesignerHandle getWidget() {
            return GridWidget.this;
        }

        @Override
        public WidgetContainer getWidgetContainer() {
            return form instanceof GridViewTopComponent ? ((GridViewTopComponent) form).getWidgetContainer() : null;
        }

        @Override
        public Rectangle getPosition() {
            return scroll.getBounds();
        }

        @Override
        public int getBorderSize() {
            return 0;
        }
    }

    /** Query mode: the grid keeps showing its table; the terms are edited in the query window. */
    private final class QueryMode implements IJCWidget.Queryable {

        @Override
        public JComponent getQueryModeComponent() {
            return scroll;
        }

        @Override
        public JComponent getEditQueryComponent() {
            return scroll;
        }
    }
}
