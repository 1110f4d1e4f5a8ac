package com.im.ijc.core.api.datatransfer;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.df.api.ddl.DFField;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

/**
 * Carries the selected rows data to be transfered.
 *
 */
public interface TableDataTransferObject extends IJCTransferObject {

    /**
     * Returns the number of columns of the table.
     *
     * @return the number of columns of the table
     */
    public int getFieldsCount();

    /**
     * Returns the list of fields.
     *
     * @return the list of fields
     */
    public List<DFField> getFields();

    /**
     * Returns the column at the given index.
     *
     * @param column the index of the column
     * @return the field at the given index
     * @exception IndexOutOfBoundsException if the index out of range
     */
    public DFField getFieldAt(int column);

    /**
     * Returns the number of rows of the table.
     *
     * @return the number of rows of the table
     */
    public int getRowsCount();

    /**
     * Returns the row at the given index.
     *
     * @param row the index of the row
     * @return the row at the given index
     * @exception IndexOutOfBoundsException if the index out of range
     */
    public RelationalData.Row getRowAt(int row);

    /**
     * Returns <code>true</code> if the table contains format information,
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if the table contains format information
     */
    public boolean isFormatAvailable();

    /**
     * Returns a map of format information related to the given row and indexed
     * by the column name. The call is valid only if the table contains format
     * information.
     *
     * @param row the index of the row
     * @return a map of format information related to the row, indexed by column
     * names
     * @exception IndexOutOfBoundsException if the index out of range
     * @see #isFormatAvailable
     */
    public Map<String, Format> getFormatAt(int row);

    /**
     * Holds format information.
     */
    public static interface Format {

        /**
         * Returns the font format, or <code>null</code> if it is not set.
         *
         * @return the font format
         */
        public Font getFont();

        /**
         * Returns the background color, or <code>null</code> if it is not set.
         *
         * @return the background color
         */
        public Color getBackground();

        /**
         * Returns the foreground color, or <code>null</code> if it is not set.
         *
         * @return the foreground color
         */
        public Color getForeground();
    }
}
