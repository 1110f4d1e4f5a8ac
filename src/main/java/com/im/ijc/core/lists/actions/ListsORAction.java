/*
 * Binds the OR list operation to an action through its superclass.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListsORAction extends AbstractListsOperationAction {
    
    ListsORAction() {
        super(DFListOperationType.OR);
    }

}
