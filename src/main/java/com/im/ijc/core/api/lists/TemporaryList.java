/*
 * Holds a temporary list of values of an entity's id field, either a named list or the entity's
 * cherry-picking list, which starts empty. Replacing the values converts them to the id field's
 * type, swaps them under the property change support lock and fires PROP_VALUES. A hash set of the
 * values is built on first lookup and discarded on every replacement. The cherry-picking list
 * cannot be deleted, and two lists are duplicates when their names and values match.
 */
package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class TemporaryList extends AbstractTemporaryItem {

  private static final Logger LOG = Logger.getLogger(TemporaryList.class.getName());
  public static final String PROP_VALUES = "values";
  private final DFEntity entity;
  private final DFField field;
  private List values;
  private Set valuesAsSet;
  private boolean isCherryPicking;

  static TemporaryList createList(DFEntity entity, String name, List values) {
    return new TemporaryList(entity, name, values, false);
  }

  static TemporaryList createCherryPickingList(DFEntity entity) {
    String name = NbBundle.getMessage(TemporaryList.class, "LBL_CherryPickingList");
    return new TemporaryList(entity, name, Collections.<Object>emptyList(), true);
  }

  private TemporaryList(DFEntity entity, String name, List values, boolean isCherryPicking) {
    super(name);
    this.entity = entity;
    // The id field is the target type used by setValues when converting new values.
    this.field = entity.getIdField();
    this.values = Collections.unmodifiableList(values);
    this.isCherryPicking = isCherryPicking;
  }

  public DFEntity getEntity() {
    return entity;
  }

  public void setValues(List values) {
    List correctTypes = DIFUtilities.convertValuesToCorrectType(field, values, getName());
    synchronized (getPCS()) {
      List old = this.values;
      this.values = correctTypes;
      // Dropping the cached set makes the next getValuesAsSet rebuild it, so contains never
      // answers from the previous values.
      this.valuesAsSet = null;
      getPCS().firePropertyChange(PROP_VALUES, old, this.values);
    }
  }

  /**
   * Get the values of this list.
   * @see com.im.df.api.util.DIFUtilities
   * @return The values of this list.
   */
  public List getValues() {
    return values;
  }

  public boolean contains(Object value) {
    Set set = getValuesAsSet();
    return set.contains(value);
  }

  public Set getValuesAsSet() {
    // The set is built lazily and cached until the values change
    synchronized (getPCS()) {
      if (valuesAsSet == null) {
        valuesAsSet = Collections.unmodifiableSet(new HashSet(values));
      }
      return valuesAsSet;
    }
  }

  public boolean isCherryPicking() {
    return isCherryPicking;
  }

  @Override
  public boolean canDelete() {
    // Returning false keeps the cherry-picking list in place: the container's removeAll skips it
    // and removeItemInternal throws IllegalArgumentException for it.
    return !isCherryPicking();
  }

  @Override
  protected boolean isDuplicate(AbstractTemporaryItem item) {
    // Value lists are compared in order, so two lists with the same name holding [1, 2] and [2, 1]
    // are not duplicates.
    if (item instanceof TemporaryList && item.getName().equals(getName())) {
      TemporaryList list = (TemporaryList)item;
      // TODO: also compare entities?
      return getValues().equals(list.getValues());
    } else {
      return false;
    }
  }
}
