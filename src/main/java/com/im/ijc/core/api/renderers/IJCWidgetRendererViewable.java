/*
 * Creates a standalone viewer component for a value and gives its preferred size.
 */
package com.im.ijc.core.api.renderers;

import java.awt.Dimension;

import javax.swing.JComponent;

public interface IJCWidgetRendererViewable {
    JComponent createViewer(Object value);
    Dimension getPreferredViewerSize(Object value);
}
