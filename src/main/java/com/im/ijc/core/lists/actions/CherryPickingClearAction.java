/*
 * Empties the cherry picking list that belongs to the selection, whether that list is picked
 * directly in the explorer or is reached through the entity of the root vertex state.
 */
package com.im.ijc.core.lists.actions;

import com.im.ijc.core.api.lists.TemporaryList;

import java.util.Collections;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Clears the cherry picking list.
 */
public class CherryPickingClearAction extends CherryPickingAbstractAction {
  
  @Override
  public String getName() {
    return NbBundle.getMessage(CherryPickingClearAction.class, "NAME_CherryPickingClear");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/CherryPickingClear.png";
  }
  
  @Override
  protected void performAction(Node[] activatedNodes) {
    // A directly selected cherry picking list takes precedence here, because
    // enableForCherryWorkingListInSelection returns true.
    TemporaryList cherryPickingList = findCherryPickingList(activatedNodes);
    cherryPickingList.setValues(Collections.emptyList());
  }

  @Override
  protected boolean enableForInListState(InListState state, TemporaryList cherryPickingList) {
    // The state is ignored, so the null state passed for a directly selected list is accepted.
    return !cherryPickingList.getValues().isEmpty();
  }

  @Override
  protected boolean enableForCherryWorkingListInSelection() {
    return true;
  }
}
