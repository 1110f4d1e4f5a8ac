/*
 * Adds the selected row IDs to the entity's cherry picking list. The modify base class copies the
 * list into a set, calls this class's set operation, and then sorts and stores the result.
 */
package com.im.ijc.core.lists.actions;

import com.im.ijc.core.api.lists.TemporaryList;

import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Adds the selected IDs to the cherry picking list.
 */
public class CherryPickingAddAction extends CherryPickingModifyAction {

  @Override
  public String getName() {
    return NbBundle.getMessage(CherryPickingAddAction.class, "NAME_CherryPickingAdd");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/CherryPickingAdd.png";
  }

  @Override
  protected void performAction(Set cherryPickingListValues, List<? extends Comparable<?>> selectedRowsIds) {
    // Because the values are a set, IDs that are already listed stay listed only once.
    cherryPickingListValues.addAll(selectedRowsIds);
  }

  @Override
  protected boolean enableForInListState(InListState inListState, TemporaryList cherryPickingList) {
    // The action is enabled only while at least one selected ID is missing from the list.
    return inListState == InListState.NONE || inListState == InListState.SOME;
  }
}
