/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.openide.util.Utilities;

/** Tells left from right (context menu) clicks, counting control-click as a right click on macOS. */
public final class MouseClickHandler {

    private MouseClickHandler() {
    }

    public static boolean isRightClick(MouseEvent e) {
        return SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()
                || (Utilities.isMac() && SwingUtilities.isLeftMouseButton(e) && e.isControlDown());
    }

    public static boolean isLeftClick(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && !isRightClick(e);
    }
}
