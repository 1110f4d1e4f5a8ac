package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTermExpression;

import org.openide.nodes.Node;

/**
 * interface to be implemented by both query of type dymanic query and static queries
 */
public interface GenericQueryCookie extends Node.Cookie {

    /**
     * returns the name of the query. It is user supplied
     *
     * @return null if this is a result set child node of a generic query (for now)
     */
    String getName();

    /**
     * @return datatree associated with this query. May be a temporary one
     */
    DFDataTree getDataTree();

    /**
     * returns the term expression for dynamic queries, null for static queries
     *
     * @return null if not supported
     */
    DFTermExpression getExpression();

}
