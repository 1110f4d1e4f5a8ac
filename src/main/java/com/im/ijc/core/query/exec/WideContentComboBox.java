/*
 * Reports a width of at least the preferred width to every caller except the combo's own layout,
 * which makes the popup as wide as the widest item.
 */
package com.im.ijc.core.query.exec;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box whose popup is as wide as its widest item, even when the combo itself is narrower
 * (for example squeezed in a toolbar). The popup takes its width from {@link #getSize()}; outside
 * the combo's own layout that answers at least the preferred width, which fits the widest item.
 */
public class WideContentComboBox extends JComboBox {

    private boolean layingOut;

    public WideContentComboBox(ComboBoxModel model) {
        super(model);
    }

    @Override
    public void doLayout() {
        // While the flag is set, getSize reports the real size, so the arrow button and the editor
        // are placed within the actual bounds.
        layingOut = true;
        try {
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    @Override
    public Dimension getSize() {
        // Component.getSize returns a new Dimension, so widening it leaves the real bounds alone:
        // width 80 with preferred width 140 reports 140.
        Dimension size = super.getSize();
        if (!layingOut) {
            size.width = Math.max(size.width, getPreferredSize().width);
        }
        return size;
    }
}
