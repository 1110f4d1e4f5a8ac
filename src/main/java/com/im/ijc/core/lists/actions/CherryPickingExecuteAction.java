/*
 * Sends the values of the cherry picking list to applyList on the selection's result set. The work
 * runs in a read-write background runner that holds the result set's lockable.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.lists.TemporaryList;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Applies the cherry picking list to the entity of the selection.
 */
public class CherryPickingExecuteAction extends CherryPickingAbstractAction {
  
  @Override
  public String getName() {
    return NbBundle.getMessage(CherryPickingExecuteAction.class, "NAME_CherryPickingExecute");
  }
  
  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/CherryPickingExecute.png";
  }

  @Override
  protected void performAction(final Node[] activatedNodes) {
    // findVS returns the root vertex state, so the list is applied to the whole result set rather
    // than to a child vertex.
    DFResultSet.VertexState vs = findVS(activatedNodes);
    final DFResultSet rs = vs.getResultSet();
    String progress = NbBundle.getMessage(CherryPickingExecuteAction.class,
      "MSG_ExecutingCherryPickingList"); // NOI18N
    UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), progress, false) {
      @Override
      public void phase1InRequestProcessor() {
        // The list is looked up again on the background thread, so the values used are the ones
        // current when the runner runs, not when the action fired.
        TemporaryList cherryPickingList = findCherryPickingList(activatedNodes);
        rs.applyList(cherryPickingList.getValues(), getEnvironment());
      }
    };
    runner.start();
  }

  @Override
  protected boolean enableForInListState(InListState state, TemporaryList cherryPickingList) {
    // The action is enabled whenever the list has values, whatever the in-list state is.
    return !cherryPickingList.getValues().isEmpty();
  }

  @Override
  protected boolean enableForCherryWorkingListInSelection() {
    return true;
  }
}
