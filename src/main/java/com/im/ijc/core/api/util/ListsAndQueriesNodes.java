package com.im.ijc.core.api.util;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.lists.nodes.ListsAndQueriesRootNode;

import org.openide.nodes.Node;

/**
 * <p>A collection of
 * utility functions for retrieving the data that is stored in the node lookups
 * of the Lists and Queries item's nodes.</p>
 * 
 */
public final class ListsAndQueriesNodes {

  private ListsAndQueriesNodes() {
    // empty
  }

  /**
   * <p>This method creates the nodes shown in the explorers.</p>
   *
   * @param currentContext the node of the currently active selection
   * @return A node if data tree, vertexstate or entity is present in the
   * lookup of the node, <code>null</code> otherwise.
   */
  public static Node createExplorerRootNode(Node currentContext) {

    // Only the entity is required; the result set and data tree may be null in the created node.
    final DFEntity entity = findEntity(currentContext);

    if (entity == null) {
      return null;
    }

    final DFResultSet rs = findResultSet(currentContext);
    final DFDataTree dataTree = findDataTree(currentContext);

    return new ListsAndQueriesRootNode(rs, dataTree, entity);
  }

  /**
   * <p>Retrieves the datatree of the node.</p>
   * 
   * @param node the node on which the search will perform
   * @return the data tree identified by this node, <code>null</code> otherwise.
   */
  public static DFDataTree findDataTree(final Node node) {
    if (node == null) {
      return null;
    }

    // A data tree cookie takes precedence over the vertex state's result set.
    final DataTreeCookie dtc = node.getLookup().lookup(DataTreeCookie.class);
    if (dtc != null) {
      return dtc.getItem();
    }

    final VertexStateCookie vsc = node.getLookup().lookup(VertexStateCookie.class);
    if (vsc != null) {
      // The cookie's vertex state and its result set must be non-null here.
      return vsc.
              getVertexState().
              getResultSet().
              getDataTree();
    }

    return null;
  }

  /** 
   * <p>Retrieves the entity connected to the current node. First tries to find a resultset, then a data tree and finally the entity cookie.</p>
   *
   * @param node the node on which the search will perform
   * @return the entity of the resultset of the node,
   * if a resultset is not found the entity of the data tree, if finally
   * even a data tree is not found, the node's entity,
   * <code>null</code> otherwise
   */
  public static DFEntity findEntity(final Node node) {
    if (node == null) {
      return null;
    }
    DFEntity result = null;

    // Sources are tried in order: result set, then data tree, then entity cookie. Each later
    // source is used only when the earlier ones gave no entity.
    final DFResultSet rs = findResultSet(node);
    if (rs != null) {
      result = rs.getDataTree().getRootVertex().getEntity();
    }
    if (result == null) {
      final DFDataTree dataTree = findDataTree(node);
      if (dataTree != null) {
        result = dataTree.getRootVertex().getEntity();
      }
    }

    if (result == null) {
      final EntityCookie ec = node.getLookup().lookup(EntityCookie.class);
      if (ec != null) {
        result = ec.getItem();
      }
    }

    return result;
  }

  /** 
   * <p>Retrieves the vertexstate stored in node's lookup.</p>
   *
   * @param node the node on which the search will perform
   * @return the resultset of the vertexstate stored in the node's lookup,
   * <code>null</code> if no vertexstate was found.
   */
  private static DFResultSet findResultSet(final Node node) {
    if (node == null) {
      return null;
    }

    // Same lookup as findDataTree, but it stops at the result set.
    final VertexStateCookie vsc = node.getLookup().lookup(VertexStateCookie.class);
    if (vsc != null) {
      return vsc.
              getVertexState().
              getResultSet();
    } else {
      return null;
    }
  }
}
