package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

/**
 * Support definiton of custom renderer.
 */
public interface RendererCookie extends Node.Cookie {
    /**
     * Returned as Object, so callers must check the type and cast it themselves.
     */
    Object getRenderer();
}
