/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.ijc.cf.api.CFBinSet;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows bin sets in a list by their names. */
public class ConditionalFormattingRenderer extends DefaultListCellRenderer {

    /** @param templates true when the list shows templates (names only either way here) */
    public ConditionalFormattingRenderer(boolean templates) {
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Object shown = value instanceof CFBinSet ? ((CFBinSet) value).getName() : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
