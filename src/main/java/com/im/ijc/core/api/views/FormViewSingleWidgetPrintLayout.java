package com.im.ijc.core.api.views;

/**
 * This class provides information regarding single widget printout settings.
 */
public class FormViewSingleWidgetPrintLayout {

    public static final int NOT_SET = -1;
    /**
     * Values are stored only by the constructor; no setters exist, so an instance keeps its values
     * for life.
     */
    private PrintOrder printOrder;
    private int columnSpacing;
    private int columnCount;
    private int pageWidth;
    private int pageHeight;
    private int detailBandHeight;

    public enum PrintOrder {

        HORIZONTAL, VERTICAL;

        @Override
        public String toString() {
            final String s = super.toString();
            // Capitalises only the first letter for display, e.g. HORIZONTAL becomes "Horizontal".
            return s.substring(0, 1) + s.substring(1).toLowerCase();
        }
    }

    /**
     *
     * @param printOrder The order in which the fields of the widget are printed,
     * @param columnSpacing The amount of spacing between the columns in pixels.
     * @param columnCount The column count on the resulting page.
     * @param pageWidth The page width in pixels.
     * @param pageHeight The page height in pixels.
     * @param detailBandHeight The detail band (i.e the band which contains the widget's header and field value fields) height
     * in pixels.
     */
    public FormViewSingleWidgetPrintLayout(PrintOrder printOrder,
            int columnSpacing, int columnCount, int pageWidth,
            int pageHeight, int detailBandHeight) {
        // Stored as given without range checks.
        this.printOrder = printOrder;
        this.columnSpacing = columnSpacing;
        this.columnCount = columnCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.detailBandHeight = detailBandHeight;
    }

    /**
     * @return the order in which the fields of the widget are printed.
     */
    public PrintOrder getPrintOrder() {
        return printOrder;
    }

    /**
     * @return the amount of spacing between the columns in pixels.
     */
    public int getColumnSpacing() {
        return columnSpacing;
    }

    /**
     * @return the column count on the resulting page.
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * @return the page width in pixels.
     */
    public int gePageWidth() {
        return pageWidth;
    }

    /**
     * @return the page height in pixels.
     */
    public int gePageHeight() {
        return pageHeight;
    }

    /**
     * @return the detail band (i.e the band which contains the widget's header and field value fields) height in pixels.
     */
    public int getDetailBandHeight() {
        return detailBandHeight;
    }

}
