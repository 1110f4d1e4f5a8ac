package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFQuery;

/**
 * Represents a query that is stored by EDA user layer. The queries contain the heade dataTree and confiuration
 */
public interface PermanentQueryCookie extends DFUserItemCookie<DFQuery>, GenericQueryCookie {

}
