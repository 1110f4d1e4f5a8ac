package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFEntity;

/**
 * represents a cookie interface for an entity
 */
public interface EntityCookie extends DFItemCookie<DFEntity> {

}
