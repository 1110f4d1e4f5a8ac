/*
 * Binds the B_AND_NOT_A list operation to an action through its superclass constructor.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListsBandNotAAction extends AbstractListsOperationAction {
    
    ListsBandNotAAction() {
        super(DFListOperationType.B_AND_NOT_A);
    }

}
