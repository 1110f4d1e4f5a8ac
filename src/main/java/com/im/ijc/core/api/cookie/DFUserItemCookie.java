package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFUserItem;

/**
 * Cookie that holds a DF user item
 */
public interface DFUserItemCookie<T extends DFUserItem> extends DFItemCookie<T> {

}
