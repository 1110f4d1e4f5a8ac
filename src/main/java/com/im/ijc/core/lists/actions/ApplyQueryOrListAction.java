/*
 * Applies the selected list or query to a data tree's result set and then opens that data tree's
 * view. For a list, the list's values are converted to primary keys when needed and then applied
 * as the result set's ids. For a query, its expression has legacy operators converted, is set as
 * the working query, and then runs. Both paths run in a background runner locked on the result
 * set's lockable, followed by an AWT phase that opens the view.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class ApplyQueryOrListAction extends AbstractApplyQueryOrListAction {

  @Override
  protected Class<?>[] cookieClasses() {
    // Accepts a node that has either a list cookie or a query cookie.
    return new Class[] { GenericListCookie.class, GenericQueryCookie.class };
  }

  @Override
  protected void performAction(Node[] activatedNodes) {
    // get and cast to the appropriate type
    DFResultSet.VertexState vstate = findVS(activatedNodes, true);
    DFResultSet rs = vstate.getResultSet();
    UIBackgroundRunnerRW runner = null;
    // If a node has both cookies, the list path is taken.
    GenericListCookie listCake = activatedNodes[0].getCookie(GenericListCookie.class);
    if (listCake != null) {
      final DFEntity entity = listCake.getEntity();
      // A temporary list is treated as holding primary keys, so only a permanent list on another
      // field needs conversion.
      DFField field = listCake instanceof PermanentListCookie ? //
          ((PermanentListCookie) listCake).getItem().getField() : entity.getIdField();
      final List ids = listCake.getValues();
      final boolean isPK = entity.getIdField().equals(field);
      String progressName = getMessage("MSG_ApplyList", listCake.getName(), rs.getDataTree().getName());
      runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {
        @Override
        public void phase1InRequestProcessor() {
          List idsToApply = isPK ? ids : DIFUtilities.convertListValues(field, entity.getIdField(), ids,
              false, getEnvironment());
          // The list is applied as it stands, unlike AddListToRSAction, which first merges it with
          // the current ids.
          rs.applyList(idsToApply, getEnvironment());
        }

        @Override
        public void phase2InAWT() {
          IJCCoreUtils.openView(rs.getDataTree(), new Node[0]);
        }
      };
    }
    else {
      GenericQueryCookie queryCake = activatedNodes[0].getCookie(GenericQueryCookie.class);
      // Legacy operators are converted on the calling thread, so the background phase works on the
      // converted expression.
      final DFTermExpression expression = Operators.convertLegacyOperators(queryCake.getExpression());
      String progressName = getMessage("MSG_ApplyQuery", queryCake.getName(), rs.getDataTree().getName());
      runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {
        @Override
        public void phase1InRequestProcessor() {
          // The listener is added before the query runs, so it is in place when results are
          // applied.
          TemporaryListListeners.addTemporaryListListener(rs);
          // The working query must be set before applyWorkingQuery, which runs whatever query is
          // currently set.
          rs.setWorkingQuery(expression, getEnvironment());
          rs.applyWorkingQuery(getEnvironment());
        }

        @Override
        public void phase2InAWT() {
          IJCCoreUtils.openView(rs.getDataTree(), new Node[0]);
        }
      };
    }
    // Exactly one branch above assigns runner, so it is set here.
    runner.start();
  }

  public String getName() {
    return getMessage("NAME_ApplyQueryOrList");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/applyQueryOrList.png";
  }

  private static String getMessage(String key, Object... params) {
    return NbBundle.getMessage(ApplyQueryOrListAction.class, key, params);
  }

}
