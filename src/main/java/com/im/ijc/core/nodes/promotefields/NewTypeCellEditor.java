/*
 * Edits a new-type cell with one reused combo box. For each edit, the combo's choices are rebuilt
 * from the database column that the model keeps in its DB_COLUMN column, and each choice is shown
 * by its name.
 */
package com.im.ijc.core.nodes.promotefields;

import com.im.df.api.support.DFNewType;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * Editor of the new type column: a combo of the new types available for the row's database
 * column. The row's {@link ColumnTableModel.Column} is read from the hidden DB_COLUMN model column;
 * the chosen {@link DFNewType} goes back through the model's setValueAt.
 */
final class NewTypeCellEditor extends DefaultCellEditor {

    NewTypeCellEditor() {
        // DefaultCellEditor returns the combo's selected item as the cell value when editing
        // stops, and the model's setValueAt receives that value.
        super(new JComboBox());
        ((JComboBox) getComponent()).setRenderer(new NewTypeListRenderer());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The superclass selects the value in the old combo model, so it is selected again below.
        JComboBox comboBox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The view row is converted because a sorted or filtered table can order rows differently
        // from the model; with the view index, DB_COLUMN would come from another row.
        int modelRow = table.convertRowIndexToModel(row);
        ColumnTableModel.Column col = (ColumnTableModel.Column) table.getModel().getValueAt(modelRow, ColumnTableModel.JTColumn.DB_COLUMN.ordinal());
        // A fresh model replaces the previous row's choices, so no choice leaks from one row to
        // the next.
        comboBox.setModel(new DefaultComboBoxModel(col.getAvailableNewTypes().toArray()));
        comboBox.setSelectedItem(value);
        return comboBox;
    }

    /**
     * Shows the display name of each new type in the combo list.
     */
    private static final class NewTypeListRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Values that are not DFNewType, such as null, are passed through to the default
            // rendering unchanged.
            Object text = value instanceof DFNewType ? ((DFNewType) value).getName() : value;
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }
}
