package com.im.ijc.core.lists.actions;

import com.im.ijc.core.api.lists.TemporaryList;

import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Removes the selected IDs from the cherry picking list.
 * It is enabled if the cherry picking list is not empty and contains one or more of the selected IDs.
 */
public class CherryPickingRemoveAction extends CherryPickingModifyAction {  
  
  @Override
  public String getName() {
    return NbBundle.getMessage(CherryPickingRemoveAction.class, "NAME_CherryPickingRemove");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/CherryPickingRemove.png";
  }
  
  @Override
  protected void performAction(Set cherryPickingListValues, List<? extends Comparable<?>> selectedRowsIds) {
    // IDs absent from the list are ignored by removeAll.
    cherryPickingListValues.removeAll(selectedRowsIds);
  }

  @Override
  protected boolean enableForInListState(InListState state, TemporaryList cherryPickingList) {
    // NONE would remove nothing; a null state never arrives, because modify actions refuse a
    // selected list node.
    return (state == InListState.ALL || state == InListState.SOME) && !cherryPickingList.getValues().isEmpty();
  }
}
