/*
 * Shows a confirmation dialog listing, one row per entry, a widget's field usage, its source field
 * and the destination field it will be rebound to, with a match percentage. The user can pick
 * another candidate destination in a combo box or choose to remove the widget, then confirm with
 * OK or Cancel. TModel reads and writes straight through to the given IJCWidgetFieldReplaceInfo
 * objects, so a choice made in the table updates those objects. TModelCol ties each model column
 * index to its header, width and value class, and the class decides which renderer and editor
 * JTable uses. The entity columns start hidden, and a checkbox rebuilds the column model from two
 * column lists captured in the constructor.
 */
package com.im.ijc.core.api.datatransfer;

import com.im.commons.Pair;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.ijc.core.api.datatransfer.IJCWidgetFieldReplaceInfo.SingleFieldMapping;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider.FactoryInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Panel for confirming fields re-binding when copying views from one data tree to another.
 */
public final class CopyPasteFieldsConfirmPanel extends JPanel {

    /**
     * Icon for the "remove widget" choice, shown both in the table cell and in the combo entry
     * when there is no destination mapping.
     */
    private static final Image DELETE_FIELD_ICON = ImageUtilities.loadImage("com/im/ijc/core/resources/actions/delete.png");
    
    /**
     * Must be assigned before initComponents runs, because initComponents builds fieldsTable from
     * this model.
     */
    private final TableModel model;

    /** List of all columns, used when the "display entities" flag is on. */
    private final List<TableColumn> allColumns;

    /** List of columns without the entity columns, used when the "display entities" flag is off. */
    private final List<TableColumn> withoutEntitiesColumns;

    /**
     * Returns true at once for an empty list without showing anything; otherwise it returns true
     * only when the dialog is closed with OK.
     */
    public static boolean show(final List<? extends IJCWidgetFieldReplaceInfo> fieldReplaceInfos,
            final String sourceViewName, final String targetDataTreeName) {
        if (fieldReplaceInfos.isEmpty()) {
            return true;
        }
        // The dialog is built and shown inside a Callable given to
        // UIUtilities.invokeAndWaitCheckAwt, whose Boolean result is unboxed here.
        try {
            return UIUtilities.invokeAndWaitCheckAwt(new Callable<Boolean>() {

                public Boolean call() throws Exception {
                    JPanel panel = new CopyPasteFieldsConfirmPanel(fieldReplaceInfos);
                    String title = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, "TITLE_ConfirmFields", sourceViewName, targetDataTreeName);
                    DialogDescriptor dd = new DialogDescriptor(panel, title);
                    dd.setHelpCtx(new HelpCtx("copy_view"));
                    dd.setOptionType(NotifyDescriptor.OK_CANCEL_OPTION);
                    // Cancel, or closing the dialog any other way, returns something other than
                    // OK_OPTION and so yields false.
                    return DialogDisplayer.getDefault().notify(dd) == NotifyDescriptor.OK_OPTION;
                }
            }).booleanValue();
        } catch (Exception e) {
            // Any exception, checked or not, reaches the caller wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates new form CopyPasteFieldsConfirmPanel.
     */
    CopyPasteFieldsConfirmPanel(List<? extends IJCWidgetFieldReplaceInfo> fields) {
        this.model = new TModel(fields);
        initComponents();
        CellRenderer renderer1 = new CellRenderer();
        PercentageCellRenderer renderer2 =  new PercentageCellRenderer();
        // Row height is raised to the taller renderer's preferred height and never lowered; the
        // progress bar inside a 2-pixel border can need more than the default row.
        int height =Math.max(renderer1.getPreferredSize().height, renderer2.getPreferredSize().height);
        if (height > fieldsTable.getRowHeight()) {
            fieldsTable.setRowHeight(height);
        }
        // JTable picks renderers by column class, which comes from TModelCol.getColType, so one
        // CellRenderer instance serves the usage, field, entity and destination columns.
        fieldsTable.setDefaultRenderer(IJCWidgetFactoriesProvider.FactoryInfo.class, renderer1); //Description and icon
        fieldsTable.setDefaultRenderer(DFField.class, renderer1); //Field name and icon
        fieldsTable.setDefaultRenderer(DFEntity.class, renderer1); //Entity name
        fieldsTable.setDefaultRenderer(IJCWidgetFieldReplaceInfo.SingleFieldMapping.class, renderer1);
        // Pair is the class of the MATCH_PERCENT column only.
        fieldsTable.setDefaultRenderer(Pair.class, renderer2);
        TableCellEditor selector = new ComboSelectorEditor();
        // Only DEST_FIELD has the SingleFieldMapping class, so the combo editor applies to that
        // column alone.
        fieldsTable.setDefaultEditor(IJCWidgetFieldReplaceInfo.SingleFieldMapping.class, selector);
        TableColumnModel tcm = fieldsTable.getColumnModel();
        allColumns = new ArrayList<TableColumn>();
        withoutEntitiesColumns = new ArrayList<TableColumn>();
        // At this point the column model holds all six columns, created by JTable in model order,
        // so both lists keep model order.
        for (int i = 0 ; i < tcm.getColumnCount() ; i++) {
            TableColumn col = tcm.getColumn(i);
            TModelCol colInfo = TModelCol.getCol(col.getModelIndex());
            col.setPreferredWidth(colInfo.getPreferredWidth());
            allColumns.add(col);
            // Skips ORIG_ENTITY and DEST_ENTITY, leaving four columns for the default view.
            if (colInfo != TModelCol.DEST_ENTITY && colInfo != TModelCol.ORIG_ENTITY) {
                withoutEntitiesColumns.add(col);
            }
        }
        // Entity columns start hidden, which matches the checkbox starting unselected.
        setEntityColumnsVisible(false);
    }

    /**
     * Empties the column model and re-adds the chosen list. The same TableColumn objects are
     * reused, so their widths carry over, but the order is reset to model order each time.
     */
    private void setEntityColumnsVisible(boolean visible) {
        List<TableColumn> cols = visible ? allColumns : withoutEntitiesColumns;
        TableColumnModel tcm = fieldsTable.getColumnModel();
        while (tcm.getColumnCount() > 0) {
            tcm.removeColumn(tcm.getColumn(0));
        }
        for (TableColumn col : cols) {
            tcm.addColumn(col);
        }
    }

    /**
     * Truncates toward zero, e.g. 0.876 becomes 87 and "87%". The -1 "no mapping" value becomes
     * "-100%", but PercentageCellRenderer hides the bar in that case.
     */
    static String percentToString(float f) {
        int i = (int) (f * 100);
        return Integer.toString(i) + "%";
    }

    /**
     * Only fields get a hint of field and entity name. Entities and other items get an empty
     * string.
     */
    private static String getDFItemHint(DFItem item) {
        if (item instanceof DFField) {
            DFField f = (DFField) item;
            return NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class,
                    "HINT_FieldAndEntity", f.getName(), f.getEntity().getName());
        }
        return "";
    }

    /**
     * Turns domain values into name text, an icon and a tooltip before delegating to
     * DefaultTableCellRenderer. The label is reused for every cell, so icon, tooltip and enabled
     * state are set on each call to keep one cell's state out of the next.
     */
    private static class CellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Image image = null;
            String hint = null;
            boolean enable = true;
            // Both the DFField columns and the DFEntity columns arrive here.
            if (value instanceof DFItem) { //Entity or Field
                DFItem item = (DFItem) value;
                value = item.getName();
                image = CommonImageUtilities.findIcon(item);
                hint = getDFItemHint(item);
            } else if (value instanceof IJCWidgetFieldReplaceInfo.SingleFieldMapping) {
                IJCWidgetFieldReplaceInfo.SingleFieldMapping m = (IJCWidgetFieldReplaceInfo.SingleFieldMapping) value;
                DFField field = m.getField();
                value = field.getName();
                image = CommonImageUtilities.findIcon(field);
                hint = getDFItemHint(field);
            } else if (value instanceof IJCWidgetFactoriesProvider.FactoryInfo) {
                IJCWidgetFactoriesProvider.FactoryInfo info = (IJCWidgetFactoriesProvider.FactoryInfo) value;
                value = info.getDisplayName();
                image = ImageUtilities.loadImage(info.getIconBaseWithExtension(), true);
                hint = info.getDisplayName();
            } else if (value == null) { //Null selected widget field
                // column is a view index. With the entity columns hidden, DEST_FIELD is view
                // column 2 but model column 4, so it must be mapped to the model index first.
                int realCol = table.getColumnModel().getColumn(column).getModelIndex();
                if (TModelCol.getCol(realCol) == TModelCol.DEST_FIELD) {
                    // The cell is drawn disabled when the row has no candidate mappings, because
                    // isCellEditable is false then; the hint switches to match.
                    enable = table.getModel().isCellEditable(row, realCol);
                    value = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, "MSG_RemoveWidget");
                    hint = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class,
                            enable ? "HINT_SelectField" : "HINT_NoSuitableField");
                    image = DELETE_FIELD_ICON;
                } else {
                    value = "";
                }
            }
            // The superclass sets the label text from the replaced value and applies the selection
            // and focus colours.
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            lbl.setIcon(image == null ? null : new ImageIcon(image));
            lbl.setToolTipText(hint);
            lbl.setEnabled(enable);
            return lbl;
        }

    }

    /**
     * Renders the MATCH_PERCENT Pair of probability and explanation as a 0–100 progress bar that
     * paints its own percentage text.
     */
    private static final class PercentageCellRenderer extends JPanel implements TableCellRenderer {

        private final JProgressBar progress;

        private PercentageCellRenderer() {
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(2, 2, 2, 2));
            progress = new JProgressBar(0, 100);
            progress.setStringPainted(true);
            add(progress, BorderLayout.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The first element is a probability in the same scale that percentToString expects,
            // or -1 when there is no mapping.
            Pair<Float, String> pair = (Pair<Float, String>) value;
            float f = pair.first;
            // A negative probability hides the bar, leaving only the empty padded panel.
            progress.setVisible(f >= 0);
            progress.setString(percentToString(f));
            // Uses the same truncation as the text, e.g. 0.5 gives 50 out of 100.
            progress.setValue((int) (f * 100));
            // The explanation becomes the tooltip; it is null for rows without a mapping.
            setToolTipText(pair.second);
            return this;
        }

    }

    /**
     * Edits DEST_FIELD with a combo box listing the row's candidate mappings plus a leading null
     * entry that means "remove widget".
     */
    private static final class ComboSelectorEditor extends DefaultCellEditor {

        private ComboSelectorEditor() {
            // DefaultCellEditor built on a JComboBox stops editing when an item is picked, and the
            // picked item is passed to TModel.setValueAt.
            super(new JComboBox());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // Converts the view column to a model index, as in CellRenderer, because entity
            // columns may be hidden.
            int realCol = table.getColumnModel().getColumn(column).getModelIndex();
            JComboBox comboBox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            TModel model = (TModel) table.getModel();
            // Rebuilt on each edit from the row's candidates with null put at index 0. For
            // example, 3 candidates give 4 items: null, then the 3 mappings in list order.
            Object[] arr = model.getAllMappings(row).toArray();
            Object[] completeArr = new Object[arr.length + 1];
            completeArr[0] = null;
            System.arraycopy(arr, 0, completeArr, 1, arr.length);
            comboBox.setModel(new DefaultComboBoxModel(completeArr));
            // Preselects the row's current mapping, or the null removal entry when there is none.
            comboBox.setSelectedItem(model.getValueAt(row, realCol));
            comboBox.setRenderer(new ComboSelectorRenderer());
            return comboBox;
        }

    }

    /**
     * Shows each combo entry as field name, truncated percentage and entity name, with null shown
     * as the remove-widget choice.
     */
    private static final class ComboSelectorRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            String text;
            Image image;
            String hint;
            if (value == null) {
                text = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, "MSG_RemoveWidget");
                image = DELETE_FIELD_ICON;
                hint = null;
            } else {
                // Every non-null entry is a SingleFieldMapping, because the editor fills the combo
                // only with getMatchingFields results.
                IJCWidgetFieldReplaceInfo.SingleFieldMapping mapping = (IJCWidgetFieldReplaceInfo.SingleFieldMapping) value;
                DFField f = mapping.getField();
                text = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class,
                        "MSG_FieldWithPercent", f.getName(), percentToString(mapping.getProbability()),
                        f.getEntity().getName());
                image = CommonImageUtilities.findIcon(f);
                hint = getDFItemHint(f);
            }
            JLabel label = (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            label.setToolTipText(hint);
            label.setIcon(image == null ? null : new ImageIcon(image));
            return label;
        }

    }

    /**
     * colIndex is the model column index. getCol finds a constant by a linear search over
     * values(), so indexes must stay unique and run 0 to 5.
     */
    private static enum TModelCol {

        FIELD_USAGE(0, 100, "LBL_ConfirmPasteView_FieldUsage", FactoryInfo.class),
        ORIG_ENTITY(1, 100, "LBL_ConfirmPasteView_OrigEntity", DFEntity.class),
        ORIG_FIELD(2, 200, "LBL_ConfirmPasteView_OrigField", DFField.class),
        DEST_ENTITY(3, 100, "LBL_ConfirmPasteView_DestEntity", DFEntity.class),
        DEST_FIELD(4, 200, "LBL_ConfirmPasteView_DestField", SingleFieldMapping.class),
        MATCH_PERCENT(5, 80, "LBL_ConfirmPasteView_Percent", Pair.class);

        private final int colIndex;

        private final int width;

        private final String colName;

        private final Class<?> colType;

        private TModelCol(int colIndex, int width, String colName, Class<?> colType) {
            this.colIndex = colIndex;
            this.width = width;
            // The constructor receives a bundle key, but the field stores the translated header
            // text, resolved once when the enum initialises.
            this.colName = NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, colName);
            this.colType = colType;
        }

        public int getColIndex() {
            return colIndex;
        }

        public int getPreferredWidth() {
            return width;
        }

        public String getColName() {
            return colName;
        }

        public Class<?> getColType() {
            return colType;
        }

        /**
         * Throws IllegalArgumentException for any index without a matching constant, e.g. 6.
         */
        static TModelCol getCol(int index) {
            for (TModelCol col : values()) {
                if (col.getColIndex() == index) {
                    return col;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Holds the caller's list itself, not a copy. Each getValueAt reads the current state of the
     * info objects, and setValueAt writes into them.
     */
    private static final class TModel extends AbstractTableModel {

        private final List<? extends IJCWidgetFieldReplaceInfo> fields;

        TModel(List<? extends IJCWidgetFieldReplaceInfo> fields) {
            this.fields = fields;
        }

        @Override
        public int getRowCount() {
            return fields.size();
        }

        @Override
        public int getColumnCount() {
            // Always six, one per TModelCol constant, whether or not the entity columns are
            // currently shown.
            return TModelCol.values().length;
        }

        public List<SingleFieldMapping> getAllMappings(int rowIndex) {
            return fields.get(rowIndex).getMatchingFields();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            IJCWidgetFieldReplaceInfo info = fields.get(rowIndex);
            // A null mapping means no destination is chosen; the dependent columns then return
            // null or the -1 Pair.
            SingleFieldMapping mapping = info.getDestFieldMapping();
            TModelCol col = TModelCol.getCol(columnIndex);
            switch (col) {
                case FIELD_USAGE:
                    return info.getWidgetFactoryInfo();
                case ORIG_FIELD:
                    return info.getSourceField();
                case ORIG_ENTITY:
                    return info.getSourceField().getEntity();
                case DEST_FIELD:
                    return mapping == null ? null : mapping;
                case DEST_ENTITY:
                    return mapping == null ? null : mapping.getField().getEntity();
                case MATCH_PERCENT:
                    // -1 is the signal PercentageCellRenderer uses to hide the bar.
                    return mapping == null ? Pair.of(-1f, null) :
                            Pair.of(mapping.getProbability(), mapping.getExplanation());
            }
            throw new IllegalArgumentException();
        }

        @Override
        public String getColumnName(int column) {
            return TModelCol.getCol(column).getColName();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return TModelCol.getCol(columnIndex).getColType();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Editable only in DEST_FIELD and only when at least one candidate exists. A row with
            // no candidates keeps its current state and is drawn disabled.
            return TModelCol.getCol(columnIndex) == TModelCol.DEST_FIELD
                && getAllMappings(rowIndex).size() >= 1;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Relies on isCellEditable limiting editing to DEST_FIELD.
            assert TModelCol.getCol(columnIndex) == TModelCol.DEST_FIELD;
            IJCWidgetFieldReplaceInfo info = fields.get(rowIndex);
            // A null value, the combo's removal entry, clears the destination mapping. The change
            // goes into the caller's info object straight away, before the dialog is closed either
            // way.
            info.setDestFieldMapping((SingleFieldMapping) aValue);
            // Repaints the whole row, because DEST_ENTITY and MATCH_PERCENT are derived from the
            // mapping just set.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        showEntitiesCB = new javax.swing.JCheckBox();
        questionLabel = new javax.swing.JLabel();
        fieldsScrollPane = new javax.swing.JScrollPane();
        // Reads the model field, which is why the constructor assigns it first.
        fieldsTable = new javax.swing.JTable(model);

        showEntitiesCB.setText(org.openide.util.NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, "CopyPasteFieldsConfirmPanel.showEntitiesCB.text")); // NOI18N
        showEntitiesCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showEntitiesCBActionPerformed(evt);
            }
        });

        questionLabel.setText(org.openide.util.NbBundle.getMessage(CopyPasteFieldsConfirmPanel.class, "CopyPasteFieldsConfirmPanel.questionLabel.text")); // NOI18N

        fieldsScrollPane.setViewportView(fieldsTable);

        // Label and checkbox keep their preferred size, and the table's scroll pane takes any
        // extra width and height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(questionLabel)
                    .addComponent(fieldsScrollPane, GroupLayout.DEFAULT_SIZE, 778, Short.MAX_VALUE)
                    .addComponent(showEntitiesCB))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(questionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fieldsScrollPane, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(showEntitiesCB)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void showEntitiesCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showEntitiesCBActionPerformed
        // Toggles the entity columns to match the checkbox state.
        setEntityColumnsVisible(showEntitiesCB.isSelected());
    }//GEN-LAST:event_showEntitiesCBActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane fieldsScrollPane;
    private javax.swing.JTable fieldsTable;
    private javax.swing.JLabel questionLabel;
    private javax.swing.JCheckBox showEntitiesCB;
    // End of variables declaration//GEN-END:variables

}
