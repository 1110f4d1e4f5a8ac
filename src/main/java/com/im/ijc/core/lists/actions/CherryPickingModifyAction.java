package com.im.ijc.core.lists.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.lists.TemporaryList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.nodes.Node;

/**
 * Common base class of cherry picking actions, which modify the cherry picking list.
 */
abstract class CherryPickingModifyAction extends CherryPickingAbstractAction {
  
  /** Adds or removes the specified IDs to/from the cherry picking list. */
  protected abstract void performAction(Set cherryPickingListValues, List<? extends Comparable<?>> selectedRowsIds);

  @Override
  protected void performAction(Node[] activatedNodes) {
    DFResultSet.VertexState vertexState = findVS(activatedNodes);
    List<? extends Comparable<?>> selectedRowsIds = vertexState.getSelectedRowsIds();
    TemporaryList cherryPickingList = findCherryPickingListFromVS(vertexState);
    // Works on a HashSet copy: duplicates collapse, and the list changes only through the sorted
    // setValues call below.
    Set cherryPickingListValues = new HashSet(cherryPickingList.getValues());
    
    performAction(cherryPickingListValues, selectedRowsIds);
    
    sortAndSetValues(cherryPickingListValues, cherryPickingList);
  }

  @Override
  protected boolean enableForCherryWorkingListInSelection() {
    // These actions need selected row IDs, so a selected list node never enables them.
    return false;
  }  
}
