package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFItem;

import org.openide.nodes.Node;

/**
 * Cookie that holds a DF item
 */
public interface DFItemCookie<T extends DFItem> extends Node.Cookie {

    /**
     * Typed by T, so subinterfaces return their specific item without a cast.
     */
    T getItem();
}
