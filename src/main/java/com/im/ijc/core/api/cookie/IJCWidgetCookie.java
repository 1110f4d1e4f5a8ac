package com.im.ijc.core.api.cookie;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;

/**
 * Interface for classes that contins a widget capability. This is alternative to a IJC widget that holds not instance of the IJCWidget,
 * but a  can instantiate one on demand
 * 
 *
 */
public interface IJCWidgetCookie extends Node.Cookie {

    /**
     * Implementations may create the widget on demand instead of holding one.
     */
    IJCWidget getWidget();
}
