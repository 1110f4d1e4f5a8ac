package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;

import org.openide.nodes.Node;

/**
 * Cookie that represent a vertex inside a datatree
 */
public interface VertexCookie extends Node.Cookie {
    /**
     * Gives only the vertex. VertexStateCookie also carries its selection state.
     */
    DFDataTree.Vertex getVertex();
}
