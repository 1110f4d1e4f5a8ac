/*
 * Binds the INVERT list operation to an action through the superclass constructor.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFListOperationType;

public class ListInvertAction extends AbstractListsOperationAction {
    
    ListInvertAction() {
        super(DFListOperationType.INVERT);
    }
    
}
