/*
 * Adds a list to a result set by replacing the root ids with the OR of the current ids and the
 * list's ids.
 */
package com.im.ijc.core.lists.actions;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFListOperation;
import com.im.df.api.ddl.DFListOperationType;

import java.util.List;

import org.openide.util.NbBundle;

public class AddListToRSAction extends AbstractAddRemoveListFromRSAction {

  @Override
  protected <T extends Comparable<? super T>> List<T> computeIds(List<T> rsIds, List<T> listIds) {
    // For example, root ids [1, 2, 3] and list ids [3, 4] give the OR of both lists, which
    // contains 1, 2, 3 and 4; DFListOperation decides the order and how duplicates are handled.
    return DFListOperation.operation(DFListOperationType.OR, ImmutableList.of(rsIds, listIds));
  }

  public String getName() {
    return NbBundle.getMessage(AddListToRSAction.class, "NAME_AddListToRS");
  }

  @Override
  protected String getProgressMessage(String listName, String dataTreeName) {
    // The list name and data tree name fill the message's two parameters, in that order.
    return NbBundle.getMessage(AddListToRSAction.class, "MSG_AddingListToRS", listName, dataTreeName);
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/addListToRS.png";
  }

}
