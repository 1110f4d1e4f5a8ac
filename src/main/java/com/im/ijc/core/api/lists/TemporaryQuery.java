/*
 * Records a query run on a data tree together with its expression and hit count, none of which
 * change after construction. It renders a display label through resource bundle formats, and two
 * queries count as duplicates when their expressions are equal, whatever their names or hit
 * counts.
 */
package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTermExpression;

import org.openide.util.NbBundle;

public final class TemporaryQuery extends AbstractTemporaryItem {
  
  /**
   * With this value toString shows a localized label in place of a number.
   */
  public static final int HITS_UNKNOWN = -1;
  
  private final DFDataTree dataTree;
  private final DFTermExpression expression;
  private final int hits;
  
  TemporaryQuery (DFDataTree dataTree, String name, DFTermExpression expression, int hits) {
    super (name);
    this.dataTree = dataTree;
    this.expression = expression;
    this.hits = hits;
  }
  
  public DFDataTree getDataTree() {
    return dataTree;
  }

  public DFTermExpression getExpression() {
    return expression;
  }

  public int getHits() {
    return hits;
  }
  
  public String toString(boolean html) {
    // Both formats receive the hit text as the first argument and the name as the second.
    String key = html ? "FMT_TempQueryNameHtml" : "FMT_TempQueryNamePlain";
    String hitsStr = getHits() == HITS_UNKNOWN
            ? NbBundle.getMessage(TemporaryQuery.class, "LBL_UnkownHits")
            : Integer.toString(getHits());
    return NbBundle.getMessage(TemporaryQuery.class, key, hitsStr, getName());
  }

  @Override
  protected boolean isDuplicate(AbstractTemporaryItem item) {
    if (!(item instanceof TemporaryQuery)) {
      return false;
    }
    TemporaryQuery query = (TemporaryQuery)item;
    return query.getExpression().equals(getExpression());
  }
  
  
}
