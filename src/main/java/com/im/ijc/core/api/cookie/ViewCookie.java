package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFView;

/**
 * cookie for views
 */
public interface ViewCookie extends DFUserItemCookie<DFView> {

}
