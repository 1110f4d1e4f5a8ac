package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.List;

import org.openide.nodes.Node;

/**
 * Represent either a toplevel static list, or a static list field.
 */
public interface GenericListCookie extends Node.Cookie {

    /**
     * if list field, then null thus use default node name
     *
     * @return list top level name or null
     */
    String getName();

    /**
     * Entity of the list. getField narrows it when the list is a field definition.
     */
    DFEntity getEntity();

    /**
     * Optional field if list is actually a field def
     *
     * @return
     */
    DFField getField();

    /**
     *
     * @return values splitted to actual list values using value separator
     */
    List getValues();

}
