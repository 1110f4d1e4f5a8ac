/*
 * Renders a new-type cell by its name and greys it out when the model reports the cell as not
 * editable.
 */
package com.im.ijc.core.nodes.promotefields;

import com.im.df.api.support.DFNewType;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a {@link DFNewType} cell by its display name. Cells whose new type cannot be changed
 * (only one choice) are painted disabled.
 */
final class NewTypeCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Object text = value instanceof DFNewType ? ((DFNewType) value).getName() : value;
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // The view column and the view row are both mapped to model indices, so isCellEditable is
        // asked about the right cell after columns are moved or rows are sorted.
        int modelColumn = table.getColumnModel().getColumn(column).getModelIndex();
        c.setEnabled(table.getModel().isCellEditable(table.convertRowIndexToModel(row), modelColumn));
        return c;
    }
}
