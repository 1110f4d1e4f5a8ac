package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;

/**
 * Cookie that holds a data tree
 */
public interface DataTreeCookie extends DFItemCookie<DFDataTree> {
}
