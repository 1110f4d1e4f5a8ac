package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFField;

/**
 * represents a cookie interface for a field
 */
public interface FieldCookie extends DFItemCookie<DFField> {

}
