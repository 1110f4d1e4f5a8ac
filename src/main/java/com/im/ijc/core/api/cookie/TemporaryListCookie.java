package com.im.ijc.core.api.cookie;

import com.im.ijc.core.api.lists.TemporaryList;

/**
 * Cookie interface for a temporary list
 */
public interface TemporaryListCookie extends GenericListCookie {

    /**
     *
     * @return TemporaryList held by this cookie. Cannot be null.
     */
    TemporaryList getList();

}
