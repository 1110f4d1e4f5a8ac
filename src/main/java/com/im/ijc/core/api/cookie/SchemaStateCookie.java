package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

/**
 * A cookie interface that exposes that the scheam node can update its own status.
 */
public interface SchemaStateCookie extends Node.Cookie {

}
