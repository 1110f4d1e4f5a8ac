/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders data framework objects by name: items and new types by their names, other values by
 * toString, and null by the label given to the constructor (empty by default).
 */
public class DFObjectListCellRenderer extends DefaultListCellRenderer {

    private final String nullLabel;

    public DFObjectListCellRenderer() {
        this("");
    }

    public DFObjectListCellRenderer(String nullLabel) {
        this.nullLabel = nullLabel == null ? "" : nullLabel;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, getText(value), index, isSelected, cellHasFocus);
        setIcon(null);
        return this;
    }

    /** The text shown for {@code value}. */
    protected String getText(Object value) {
        if (value == null) {
            return nullLabel;
        } else if (value instanceof DFItem) {
            return ((DFItem) value).getName();
        } else if (value instanceof DFNewType) {
            return ((DFNewType<?>) value).getName();
        }
        return value.toString();
    }
}
