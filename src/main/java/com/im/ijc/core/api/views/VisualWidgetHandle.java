package com.im.ijc.core.api.views;

import java.awt.Rectangle;

public interface VisualWidgetHandle {

    IJCWidget.DesignerHandle getWidget();

    WidgetContainer getWidgetContainer();

    /**
     * Relative to the owning container's content area. Widgets.getWidgetScenePosition adds the
     * insets and parent offsets to this.
     */
    Rectangle getPosition();

    /**
     * Obtain the width of the border - could come from the stroke for shape-based widgets.
     * 
     * @return The relevant part of the border size in pixels.
     */
    int getBorderSize();
    
}
