/*
 * Supplies a popup menu for a widget renderer.
 */
package com.im.ijc.core.api.renderers;

import javax.swing.JPopupMenu;

public interface IJCWidgetRendererPopupable {
    JPopupMenu getPopup();
}
