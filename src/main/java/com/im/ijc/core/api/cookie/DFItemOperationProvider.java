package com.im.ijc.core.api.cookie;

import javax.swing.Action;

import org.openide.nodes.Node;

/**
 * Provides access to DF operations on items
 */
public interface DFItemOperationProvider extends Node.Cookie {

    /**
     * returns  an operation if DF item support it,  null otherwise.
     *
     * @param actionClass
     * @return action interface
     */
    Action getAction(String actionClass);
}
