package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFScript;

/**
 * Script cookie
 */
public interface ScriptCookie extends DFUserItemCookie<DFScript> {


}
