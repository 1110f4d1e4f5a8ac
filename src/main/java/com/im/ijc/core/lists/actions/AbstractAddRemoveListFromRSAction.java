/*
 * Combines the selected list's values with the root ids of a result set, replaces the result set's
 * contents with that combination, and then opens the data tree view. performAction finds the
 * vertex state, then reads the list values and the current root ids on the calling thread. A
 * background phase converts the list values to primary key values when the list is not on the id
 * field, calls computeIds, and applies the result. An AWT phase then opens the view. Subclasses
 * decide only how the two id lists are combined and what the progress text says.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import org.openide.nodes.Node;

/**
 * Basis for actions adding/removing list values to/from the result set.
 */
public abstract class AbstractAddRemoveListFromRSAction extends AbstractApplyQueryOrListAction {

  @Override
  protected Class<?>[] cookieClasses() {
    return new Class[] {GenericListCookie.class};
  }

  /**
   * Receives the root ids as they were when the action started and the list values already
   * converted to id values; whatever this returns replaces the result set's ids.
   */
  protected abstract <T extends Comparable<? super T>> List<T> computeIds(List<T> rsIds, List<T> listIds);

  protected abstract String getProgressMessage(String listName, String dataTreeName);

  @Override
  protected void performAction(Node[] activatedNodes) {
    // get and cast to the appropriate type
    DFResultSet.VertexState vstate = findVS(activatedNodes, false);
    final DFResultSet rs = vstate.getResultSet();
    final GenericListCookie listCake = activatedNodes[0].getCookie(GenericListCookie.class);
    final List listIds = listCake.getValues();
    // When the list field is the entity's id field, the values are already primary keys and need
    // no conversion.
    final boolean isPK = listCake.getEntity().getIdField().equals(listCake.getField());
    // The current root ids are read before the runner starts, so computeIds sees the result set as
    // it was at invocation.
    List rsIds = rs.getVertexState(rs.getDataTree().getRootVertex()).getIds();
    String progressName = getProgressMessage(listCake.getName(), rs.getDataTree().getName());
    UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {
      @Override
      public void phase1InRequestProcessor() {
        // Conversion runs in the background phase under the runner's environment and lock, not on
        // the invoking thread.
        List convertedIds = isPK ? listIds
            : DIFUtilities.convertListValues(listCake.getField(), listCake.getEntity().getIdField(),
                listIds, false, getEnvironment());
        List ids = computeIds(rsIds, convertedIds);
        rs.applyList(ids, getEnvironment());
      }

      @Override
      public void phase2InAWT() {
        IJCCoreUtils.openView(rs.getDataTree(), new Node[0]);
      }
    };
    runner.start();
  }

}
