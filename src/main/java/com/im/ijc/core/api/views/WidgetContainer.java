package com.im.ijc.core.api.views;

import com.im.df.api.dml.DFResultSet;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * Interface exposing information about a group container.
 */
public interface WidgetContainer {

    String getName();

    Iterable<? extends VisualWidgetHandle> getWidgets(boolean onlyVisible);

    Iterable<? extends WidgetContainer> getContainers(boolean onlyVisible);

    /**
     * Null for the top-level container; the scene-position walk stops there.
     */
    VisualWidgetHandle getContainerWidget();

    /**
     * Dimension as reserved on page (not from content).
     * 
     * @return Dimension of container.
     */
    Dimension getDimension();

    /**
     * Added to every child widget's position when computing scene coordinates.
     */
    Insets getInsets();

    DFResultSet getResultSet();

    boolean isSingleWidgetPrintForm();

    FormViewSingleWidgetPrintLayout getSingleWidgetPrintLayout();

    boolean enableNUpPrinting();

}
