/*
 * Binds the XOR list operation to an action through its superclass.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListsXORAction extends AbstractListsOperationAction {
    
    ListsXORAction() {
        super(DFListOperationType.XOR);
    }

}
