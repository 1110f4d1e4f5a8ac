package com.im.ijc.core.api.canvas;

import com.google.common.base.Strings;

import org.openide.util.Lookup;

/**
 * Set of static methods to manage and extend Canvas functionality
 */
public final class CanvasUtils {

    /**
     * Static helpers only, so no instances are created.
     */
    private CanvasUtils() {

    }

    /**
     * looks for handler inside Lookup registry by specifying its full-qualified class name.
     *
     * @param handler
     * @return null if not found
     */
    public static CanvasWidgetHandler findCanvasWidgetHandler(String handler) {
        // Null or empty names return null without querying the Lookup registry.
        if (Strings.isNullOrEmpty(handler)) {
            return null;
        }
        // Compares the exact runtime class name, so a superclass or interface name never matches.
        // The first match in lookup order wins.
        for (CanvasWidgetHandler cellHandler : Lookup.getDefault().lookupAll(CanvasWidgetHandler.class)) {
            String className = cellHandler.getClass().getName();

            if (className.equals(handler)) {
                return cellHandler;
            }
        }
        return null;
    }
    
    /**
     * looks for handler inside Lookup registry by specifying its full-qualified class name.
     *
     * @param className
     * @return null if not found
     */
    public static CanvasCellHandler findHandlerByClassName(String className) {
        if (Strings.isNullOrEmpty(className)) {
            return null;
        }
        for (CanvasCellHandler cellHandler : Lookup.getDefault().lookupAll(CanvasCellHandler.class)) {
            String handlerClassName = cellHandler.getClass().getName();

            if (handlerClassName.equals(className)) {
                return cellHandler;
            }
        }
        return null;
    }

}
