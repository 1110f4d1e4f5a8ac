/*
 * Renders every cell of the column as one shared button labelled from the resource bundle, enabled
 * only while the table is.
 */
package com.im.ijc.core.nodes.promotefields;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.openide.util.NbBundle;

/**
 * Paints a small button in the customize column. The click itself is handled by the panel that
 * owns the table.
 */
final class ButtonCellRenderer extends JButton implements TableCellRenderer {

    ButtonCellRenderer() {
        super(NbBundle.getMessage(ButtonCellRenderer.class, "ButtonCellRenderer.text")); // NOI18N
        // No margin, so the label fits a narrow column.
        setMargin(new Insets(0, 0, 0, 0));
        // The button is only painted as a stamp for each cell and never receives input itself.
        setFocusable(false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Value, selection, focus and row are ignored, so every cell looks the same apart from the
        // table's enabled state.
        setEnabled(table.isEnabled());
        return this;
    }
}
