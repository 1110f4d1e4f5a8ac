package com.im.ijc.core.api.ui;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.api.util.NodeFilter;
import com.im.ijc.core.nodes.DBViewInfoNode;
import com.im.ijc.core.nodes.SchemaTableNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.openide.nodes.Node;

/**
 * Utility class to handle filtering nodes in the data tree.
 * 
 */
final class ItemFilter {
  /**
   * The name of the filter-related property
   */
  public static final String FILTER_PROPERTY = "dataTreeFilter";
  /**
   * Listeners receive the value passed to setFilter, not the upper-cased copy stored in filter.
   */
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  /**
   * Starts empty, so filterNodes leaves lists unchanged until a non-empty filter is set.
   */
  private String filter = "";
  private final List<Class<? extends Node.Cookie>> cookies;
  /**
   * Volatile because setFilter runs on the EDT, while filterNodes has no EDT check and also reads
   * and writes this field.
   */
  private volatile String connectionURL;

  /**
   * Create a new ItemFilter that filters based on nodes with the specified type(s)
   * 
   * @param cookies The types of nodes that are filtered
   */
  ItemFilter(List<Class<? extends Node.Cookie>> cookies) {
    Preconditions.checkNotNull(cookies);
    this.cookies = cookies;
  }

  /**
   * Change the filter.
   * 
   * @param newFilter New text with which to filter the tree; null is ignored
   */
  public void setFilter(String newFilter) {
    UIUtilities.checkEDT();
    if (newFilter == null) {
      return;
    }
    // Stored upper-cased, so changing only the case (e.g. "abc" to "ABC") fires no event.
    String uCFilter = newFilter.toUpperCase();
    if (!uCFilter.equals(filter)) {
      String oldFilter = filter;
      filter = uCFilter;
      PropertyChangeEvent pce = new PropertyChangeEvent(this, FILTER_PROPERTY, oldFilter, newFilter);
      try {
        // Reset before firing so that a listener calling filterNodes during the event records the
        // connection it filtered against. The finally block then clears that connection's caches
        // even if a listener throws.
        connectionURL = null;
        changeSupport.firePropertyChange(pce);
      } finally {
        if (connectionURL != null) {
          AbstractDatabasePlatform.clearAllCaches(connectionURL);
        }
      }
    }
  }

  /**
   * Get whether the filter is empty
   * 
   * @return True if the filter is empty; false otherwise
   */
  public boolean isEmpty() {
    return filter.isEmpty();
  }

  /**
   * Add a listener for events affecting the filter
   * 
   * @param listener Listener to add
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Remove a listener for events affecting the filter
   * 
   * @param listener Listener to remove 
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Filter a list of nodes based on the current filter text
   * 
   * @param nodes List of nodes to filter
   */
  public void filterNodes(List<Node> nodes) {
    // Built from the current filter and cookie types before the early return, so it captures this
    // call's filter text.
    NodeFilter f = new NodeFilter(filter, cookies.toArray(new Class[cookies.size()]));

    // A null or empty list, or an empty filter, leaves the nodes as they are.
    if (nodes == null || nodes.isEmpty() || isEmpty()) {
      return;
    }

    // Resolved at most once per filter change. It stays null when the schema is not a
    // DBSchemaImpl, and then filtering runs outside the filtering context.
    if (connectionURL == null) {
      DFSchema schema = findSchema(nodes);
      if (schema instanceof DBSchemaImpl) {
        DatabasePlatform databasePlatform = ((DBSchemaImpl) schema).getDatabasePlatform();
        // Assumes the platform's data source is a BaseDataSource; any other type throws
        // ClassCastException.
        this.connectionURL = ((BaseDataSource) databasePlatform.getDataSource()).getConnectionUrl();
      }
    }

    List<Node> toRemove = Lists.newArrayList();

    if (connectionURL != null) {
      ThreadContext.runInContext(() -> {
        findNodesToRemove(nodes, f, toRemove);
      }, AbstractDatabasePlatform.getFilteringNodesContext());
    } else {
      findNodesToRemove(nodes, f, toRemove);
    }

    if (!toRemove.isEmpty()) {
      // Removal is deferred until after the scan so the list is not changed while it is being
      // iterated.
      nodes.removeAll(toRemove);
    }
  }

  /**
   * A node is removed only if it has one of the configured cookies and does not match the filter.
   * Nodes with none of those cookies are always kept.
   */
  private void findNodesToRemove(List<Node> nodes, NodeFilter f, List<Node> toRemove) {
    for (Node node : nodes) {
      for (Class<? extends Node.Cookie> cookie : cookies) {
        if (node.getCookie(cookie) != null
            && !f.isNodeMatchingFilter(node)) {
          toRemove.add(node);
          break;
        }
      }
    }
  }

  /**
   * An entity cookie wins over a vertex cookie, which wins over the first node's own schema.
   * Returns null when none applies.
   */
  private DFSchema findSchema(List<Node> nodes) {
    // First, look for any nodes that are known to have schema-related info...
    EntityCookie ec = getCookie(EntityCookie.class, nodes);
    if (ec != null) {
      return ec.getItem().getSchema();
    }
    VertexCookie vc = getCookie(VertexCookie.class, nodes);
    if (vc != null) {
      return vc.getVertex().getEntity().getSchema();
    }

    // Otherwise check whether the first node itself knows its schema...
    Node firstNode = nodes.get(0);
    if (firstNode instanceof SchemaTableNode) {
      return ((SchemaTableNode) firstNode).getSchema();
    }
    if (firstNode instanceof DBViewInfoNode) {
      return ((DBViewInfoNode) firstNode).getSchema();
    }

    return null;
  }

  private <T extends Node.Cookie> T getCookie(Class<T> type, List<Node> nodes) {
    // Only cookie types this filter was configured with are searched; the first node carrying one
    // supplies the schema.
    if (cookies.contains(type)) {
      for (Node node : nodes) {
        T cookie = node.getCookie(type);
        if (cookie != null) {
          return cookie;
        }
      }
    }
    return null;
  }

}
