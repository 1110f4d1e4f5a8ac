package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFField;

/**
 * Represent a list container that can contain either static lists or field lists. This cannot be both.
 */
public interface ListContainerCookie extends EntityCookie {

    /**
     *
     * @return true if underlying list for static lists (EDA lists ) , otherwise lists are dymanic list field. When false then field must
     * be set
     */
    boolean isPermanentListsContainer();

    /**
     * Must be set when isPermanentListsContainer returns false. A container never holds both kinds
     * of list.
     */
    DFField getField();
}
