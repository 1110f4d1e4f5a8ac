package com.im.ijc.core.api.canvas;

import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Interface to handle active actions dependent on canvas widget instance. Thus implementations can contain instance variables, but can
 * serve several canvas by handling multicalling events and taking parameter for which instance it is running
 *
 */
public interface CanvasWidgetHandler {

    /**
     * callback that is called exactly once when widget registered. This can be used to create the handler fields per canvas instance
     *
     * @param fieldName
     * @param canvas
     * @param config
     */
    default void onInit(IJCWidget fieldName, JPanel canvas, Map<String, Object> config) {
    }

    /**
     * callback is called exact once when widget detached. This can be used to destroy fields and handle state
     * @param fieldName
     * @param canvas
     * @param removeNotify to detect why destroy called
     */
    default void onDestroy(IJCWidget fieldName, JPanel canvas, boolean removeNotify) {
    }

    /**
     * called when selection or mouse over of vertex state change
     *
     * @param fieldName
     * @param canvas
     */
    default void onVertexStateChange(IJCWidget fieldName, JPanel canvas) {
    }

    /**
     * Is called when EDPChanges. Similar to onVertexStateChange
     *
     * @param fieldName
     * @param canvas
     */
    default void onEDPChange(IJCWidget fieldName, JPanel canvas) {

    }

    /**
     * called when canvas component requested to paint itself. The original canvas already painted on graphics
     *
     * @param fieldName
     * @param canvas
     * @param graphics
     */
    default void onPaintComponent(IJCWidget fieldName, JPanel canvas, Graphics graphics) {

    }

    /**
     * called when a row is printed
     *
     * @param fieldName
     * @param rowId
     */
    default void onPrintRow(IJCWidget fieldName, Comparable<?> rowId) {
    }

    /**
     * Callback for mouse clicked
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseClicked(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse pressed
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMousePressed(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse released
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseReleased(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse entered
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseEntered(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse exited
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseExited(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse drag
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseDragged(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse move
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseMoved(IJCWidget fieldName, JPanel canvas, MouseEvent event) {
    }

    /**
     * Callback for mouse wheel move
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onMouseWheelMoved(IJCWidget fieldName, JPanel canvas, MouseWheelEvent event) {
    }

    /**
     * Callback for keyboard typed
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onKeyTyped(IJCWidget fieldName, JPanel canvas, KeyEvent event) {
    }

    /**
     * para keyboard pressed
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onKeyPressed(IJCWidget fieldName, JPanel canvas, KeyEvent event) {
    }

    /**
     * para keyboard released
     *
     * @param fieldName
     * @param canvas
     * @param event
     */
    default void onKeyReleased(IJCWidget fieldName, JPanel canvas, KeyEvent event) {
    }

}
