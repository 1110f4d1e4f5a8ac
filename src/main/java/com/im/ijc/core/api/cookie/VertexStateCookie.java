package com.im.ijc.core.api.cookie;

import com.im.df.api.dml.DFResultSet;

import org.openide.nodes.Node;

/**
 * Cookie to pass both VertexCookie and Vertex Selection status, ugly hack
 */
public interface VertexStateCookie extends Node.Cookie {

    /**
     * Packs the vertex and its selection status into one cookie, since VertexCookie carries no
     * state.
     */
    DFResultSet.VertexState getVertexState();

}
