/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Look-and-feel adjustments for the Mac (Aqua) look and feel.
 */
public final class MacUtil {

    private MacUtil() {
    }

    /** Under the Aqua look and feel makes the panels non-opaque, so the window background shows. */
    public static void setTransparent(JComponent... components) {
        if (!isAqua()) {
            return;
        }
        for (JComponent c : components) {
            if (c != null) {
                c.setOpaque(false);
            }
        }
    }

    private static boolean isAqua() {
        return "Aqua".equals(UIManager.getLookAndFeel().getID());
    }
}
