/*
 * Binds the SORT_ASC list operation to an action through the superclass constructor.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListSortAscAction extends AbstractListsOperationAction {
    
    ListSortAscAction() {
        super(DFListOperationType.SORT_ASC);
    }

}
