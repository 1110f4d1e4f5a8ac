package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFList;

/**
 * Represents a cookie interface to a static list  through EDA
 */
public interface PermanentListCookie extends DFUserItemCookie<DFList>, GenericListCookie {

}
