package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

/**
 * Represents a node that can update its name dinamically
 */
public interface UpdateNameCookie extends Node.Cookie {

    /**
     * update the name of the node
     */
    public void updateName();

}
