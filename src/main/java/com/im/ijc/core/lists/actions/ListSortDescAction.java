/*
 * Binds the SORT_DESC list operation to an action through the superclass constructor.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListSortDescAction extends AbstractListsOperationAction {
    
    ListSortDescAction() {
        super(DFListOperationType.SORT_DESC);
    }

}
