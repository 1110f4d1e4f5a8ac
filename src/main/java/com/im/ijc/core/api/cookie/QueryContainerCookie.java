package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

/**
 * Represenst a queryConatiner
 */
public interface QueryContainerCookie extends Node.Cookie {

    /**
     *
     * @return  true if is permanentQuery otherwise false
     */
    boolean isPermanentQueryContainer();
}
