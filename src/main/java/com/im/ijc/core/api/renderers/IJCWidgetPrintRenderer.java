/*
 * Draws a value into a given rectangle of a Graphics2D, for printing.
 */
package com.im.ijc.core.api.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface IJCWidgetPrintRenderer {
    void render(Graphics2D graphics2D, Rectangle2D rectangle2D, Object instance);
}
