/*
 * Adds per-cell hyperlink flags, addressed by row and column, to a table cell renderer.
 */
package com.im.ijc.core.api.renderers;

public interface IJCWidgetTableCellHyperlinkRenderer extends IJCWidgetTableCellRenderer {
    Boolean isHyperlinkCell(int row, int column);
    void setHyperlinkCell(int row, int column, Boolean value);
}
