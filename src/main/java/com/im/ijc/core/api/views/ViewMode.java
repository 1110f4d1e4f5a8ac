/*
 * Lists the view modes; getDisplayName reads the bundle key LBL_Mode_ plus the constant's name.
 */
package com.im.ijc.core.api.views;

import org.openide.util.NbBundle;

/**
 * IJC view mode enum.
 */
public enum ViewMode {
    DESIGN,
    QUERY,
    BROWSE,
    CODE;

    public String getDisplayName() {
        return NbBundle.getMessage(ViewMode.class, "LBL_Mode_" + this.toString());
    }
}
