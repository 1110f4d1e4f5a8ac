/*
 * Binds the AND list operation to an action through its superclass.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListsANDAction extends AbstractListsOperationAction {
    
    ListsANDAction() {
        super(DFListOperationType.AND);
    }

}
