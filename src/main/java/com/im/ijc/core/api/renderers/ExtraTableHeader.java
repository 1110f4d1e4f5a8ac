/*
 * Supplies an extra component shown with a table header for a given view mode.
 */
package com.im.ijc.core.api.renderers;

import com.im.ijc.core.api.views.ViewMode;

import java.awt.Component;

public interface ExtraTableHeader {
    Component getExtraHeaderComponent(ViewMode viewMode);
}
