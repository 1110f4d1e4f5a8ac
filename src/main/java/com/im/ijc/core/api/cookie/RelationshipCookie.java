package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFRelationship;

import org.openide.nodes.Node;

/**
 * Cookie that holds a relationship
 */
public interface RelationshipCookie extends Node.Cookie {

    /**
     * Exposes the relationship directly rather than through DFItemCookie.
     */
    DFRelationship getRelationship();

}
