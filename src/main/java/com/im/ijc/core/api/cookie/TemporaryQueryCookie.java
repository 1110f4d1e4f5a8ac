package com.im.ijc.core.api.cookie;

import com.im.ijc.core.api.lists.TemporaryQuery;

/**
 * clookie interface that supports temporary providers.
 */
public interface TemporaryQueryCookie extends GenericQueryCookie {

    /**
     *
     * @return TemporaryQuery that is for this resultset. Cannot be null.
     */
    TemporaryQuery getQuery();

}
