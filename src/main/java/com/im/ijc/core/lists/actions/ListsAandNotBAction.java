/*
 * Binds the A_AND_NOT_B list operation to an action through its superclass constructor.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListsAandNotBAction extends AbstractListsOperationAction {
    
    ListsAandNotBAction() {
        super(DFListOperationType.A_AND_NOT_B);
    }

}
