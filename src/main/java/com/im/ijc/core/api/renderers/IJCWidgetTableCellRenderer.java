package com.im.ijc.core.api.renderers;

import javax.swing.table.TableCellRenderer;

import org.openide.util.Lookup;

/**
 * Better said, it is not only cell renderer, but also it is providing other capabilities.
 *
 * @see IJCWidgetRenderer 
 * @see IJCWidgetTextRenderer 
 * @see IJCWidgetStyledTextRenderer 
 */
public interface IJCWidgetTableCellRenderer extends Lookup.Provider, TableCellRenderer {

    /**
     * If more than 0, renderer requests specified height of the rows with this field values. Default implementation
     * returns -1.
     * 
     * @return Requested height or -1 if row should have default height.
     */
    public default int getLayoutHeight() {
        // Returning -1 keeps the default row height; per the contract only values above 0 request
        // a height. Vertical weights split spare space: weights 1, 0 and 1 with 20 px spare give
        // 10 px to each weighted cell.
        return -1;
    }

    /**
     * Relative ability to grow in vertical direction. By default it should return 0. Renderers which are able to
     * stretch vertically should return 1. This allows to distribute vertical empty space in row if it exists, by
     * normalized weights of all cells in the row.
     * 
     * @return Grow weight. Positive or zero number.
     */
    public int getVerticalWeight();

    @Override
    Lookup getLookup();

}
