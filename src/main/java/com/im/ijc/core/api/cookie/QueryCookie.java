package com.im.ijc.core.api.cookie;

import javax.swing.JComponent;

import org.openide.nodes.Node;

/**
 * cookie to dynamic  querycard panel
 */
public interface QueryCookie extends Node.Cookie {


    /**
     * returns the name of the query. It is user supplied
     *
     * @return null if this is a result set child node of a generic query (for now)
     */
    String getName();


    /**
     *
     * @return the display component of the query
     */
    JComponent getQueryPanel();


}
