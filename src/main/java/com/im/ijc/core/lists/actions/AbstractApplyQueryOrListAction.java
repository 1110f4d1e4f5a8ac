/*
 * Shared base for actions that apply a list or query to a data tree's result set. An action is
 * enabled only for exactly one node that has a resolvable vertex state and is not a list on a
 * calculated field. findVS supplies subclasses with the vertex state. If the node gives none, it
 * falls back to the default result set of a data tree found from the node's query or list.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/**
 * Basis for actions applying queries/lists to the result set.
 */
public abstract class AbstractApplyQueryOrListAction extends AbstractToolbarCookieAction {

  @Override
  protected int mode() {
    return CookieAction.MODE_EXACTLY_ONE;
  }

  @Override
  public boolean enable(Node[] activatedNodes) {
    // All three conditions must hold: the cookie and mode checks from the superclass, a vertex
    // state for the selection, and a list that is not on a calculated field.
    return super.enable(activatedNodes) && IJCCoreUtils.findVertexState(activatedNodes) != null
        && !isListForCalcField(activatedNodes);
  }

  /**
   * Nodes without a list cookie, such as query nodes, never count as calculated-field lists.
   */
  private static boolean isListForCalcField(Node[] activatedNodes) {
    GenericListCookie cake = activatedNodes[0].getCookie(GenericListCookie.class);
    if (cake != null) {
      return DFFields.isCalculated(cake.getField());
    }
    return false;
  }

  @Override
  protected boolean asynchronous() {
    return false;
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  /**
   * Returns null when neither the selection nor the fallback yields a data tree. isForQueries lets
   * a query's own data tree be tried before the list-based search.
   */
  protected static DFResultSet.VertexState findVS(Node[] activatedNodes, boolean isForQueries) {
    DFResultSet.VertexState vertexState = IJCCoreUtils.findVertexState(activatedNodes);
    // The fallback is tried only for a single selected node.
    if (vertexState == null && activatedNodes.length == 1) {
      // no vertex state found, fall back to the data tree of the single selected node
      Node node = activatedNodes[0];
      DFDataTree dataTree = null;
      if (isForQueries) {
        GenericQueryCookie queryCookie = node.getCookie(GenericQueryCookie.class);
        if (queryCookie != null) {
          dataTree = queryCookie.getDataTree();
        }
      }
      if (dataTree == null) {
        GenericListCookie listCookie = node.getCookie(GenericListCookie.class);
        if (listCookie != null) {
          // Every data tree of the list's schema is scanned without stopping early, so if several
          // trees have the list's entity as root, the last one wins.
          for (DFDataTree dt : listCookie.getEntity().getSchema().getDataTrees().getItems()) {
            if (dt.getRootVertex().getEntity() == listCookie.getEntity()) {
              dataTree = dt;
            }
          }
        }
      }
      if (dataTree != null) {
        // The default result set is fetched with a no-op environment, so no progress is reported
        // for this lookup.
        DFResultSet resultSet = DFSchemas.find(dataTree).getDataProvider()
            .getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);
        vertexState = resultSet.getVertexState(dataTree.getRootVertex());
      }
    }
    return vertexState;
  }

}
