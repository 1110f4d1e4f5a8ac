package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFScriptParent;

/**
 * Sript folder cookie
 */
public interface ScriptParentCookie extends DFItemCookie<DFScriptParent> {
}
