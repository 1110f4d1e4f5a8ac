package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.options.ListsManagementSettings;

public final class TemporaryQueriesContainer extends AbstractTemporaryItemsContainer<TemporaryQuery, DFDataTree> {

  /**
   * Starts empty; unlike the lists container it holds no permanent item.
   */
  TemporaryQueriesContainer(DFDataTree dataTree) {
    super(dataTree);
  }
  
  /**
   * Creates a new temporary query with hits and adds it to this container.
   * The name is generated from <code>expression.toString()</code>.
   */
  public void addQuery(DFTermExpression expression, int hits) {
    addQueryInternal(expression, null, hits);
  }

  /**
   * Creates a new query with hits and adds it to this container.
   *
   * @param name Name of query to save, must not be <code>null</code>
   * @param hits
   *
   */
  public synchronized void addQuery(DFTermExpression expression, String name, int hits) {
    assert name != null;
    addQueryInternal(expression, name, hits);
  }

  private void addQueryInternal(DFTermExpression expression, String name, int hits) {
    if (name == null) {
      // The name defaults to the expression text, so expression must not be null on this path.
      name = expression.toString();
    }
    TemporaryQuery newQuery = new TemporaryQuery(getParent(), name, expression, hits);
    // New queries go to index 0. A stored query with an equal expression is removed first, so
    // rerunning a query moves it to the front with its new name and hits. Queries past the limit
    // drop off the end.
    insertAndCutList(newQuery, 0, ListsManagementSettings.getMaxTempQueriesCount(), true);
  }

}
