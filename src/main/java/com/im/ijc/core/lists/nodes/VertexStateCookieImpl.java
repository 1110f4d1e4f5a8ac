/*
 * Gives nodes the root vertex state of the result set passed at construction, read again on every
 * call.
 */
package com.im.ijc.core.lists.nodes;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.cookie.VertexStateCookie;

/**
 * Provides a {@link DFResultSet.VertexState}-cookie to nodes.
 */
class VertexStateCookieImpl implements VertexStateCookie {

    private final DFResultSet rs;

    VertexStateCookieImpl(DFResultSet rs) {
        this.rs = rs;
    }

    @Override
    public DFResultSet.VertexState getVertexState() {
        return rs.getRootVertexState();
    }
}
