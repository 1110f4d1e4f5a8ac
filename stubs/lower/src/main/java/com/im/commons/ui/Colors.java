/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colors shared by the dialogs.
 */
public final class Colors {

    /** Foreground of error messages: the platform's "nb.errorForeground", red without it. */
    public static final Color NB_ERROR_FOREGROUND;

    static {
        Color c = UIManager.getColor("nb.errorForeground");
        NB_ERROR_FOREGROUND = c != null ? c : new Color(255, 0, 0);
    }

    private Colors() {
    }
}
