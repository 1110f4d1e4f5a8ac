package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.options.ListsManagementSettings;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Holds all temporary lists that are available for an {@link DFEntity entity}. The methods in this class can
 * be used to create new lists.
 * 
 * When lists exceed a certain limit, they get deleted. The limit can be set in the
 * Options Dialog.
 */
public final class TemporaryListsContainer extends AbstractTemporaryItemsContainer<TemporaryList, DFEntity> {

  TemporaryListsContainer(DFEntity entity) {
    super(entity);
    TemporaryList cherryPickingList = TemporaryList.createCherryPickingList(entity);
    // Inserted at index 0 without firing, because no listener can be registered yet. It cannot be
    // deleted and later lists go in at index 1, so it stays first as long as the limit is at least
    // 1.
    insertAndCutList(cherryPickingList, 0, ListsManagementSettings.getMaxTempListCount(), false);
  }
  
  public TemporaryList getCherryPickingList () {
    // The cherry picking list is the first item in the list of items held from the parent class
    return getItems().get(0);
  }

  /**
   * Creates and adds a new list with values and an automatically generated name.
   *
   * Lists that have more items than the setting {@code maxListSize} in the
   * <i>Lists Managements</i> section of <i>Options</i> are truncated, or not
   * added at all if lists over the limit are set to be ignored.
   *
   * @param values A non-null list containing the items, that this list will hold.
   */
  public void addList(List values) {
    addList(values, null, true);
  }

  /**
   * Creates and adds a new list with values and a given name.
   *
   * The list is added with all its values, regardless of the setting
   * {@code maxListSize} in the <i>Lists Managements</i> section of <i>Options</i>.
   *
   * @param values A non-null list containing the items, that this list will hold.
   * @param name The name of this this list. If {@code null} is entered name will
   *            be created automatically.
   */
  public void addList(List values, String name) {
    addList(values, name, false);
  }

  /**
   * @return A list with the names of all lists in this container.
   */
  public List<String> getListsNames() {
    List<String> usedNames = new ArrayList<String>();
    // Includes the name of the cherry picking list.
    for (TemporaryList t : getItems()) {
      usedNames.add(t.getName());
    }
    return usedNames;
  }

  /**
   * Creates and adds a new list with values.
   *
   * @param values The values of the list to add.
   * @param name The name of the list to add.
   * @param truncateIfSetInOptions If {@code true} then lists that have more items
   *    than the setting {@code maxListSize} in the <i>Lists Managements</i> section
   *    of <i>Options</i> are truncated, or not added if lists over the limit are
   *    set to be ignored. Otherwise, it adds all lists.
   */
  public void addList(List values, String name, boolean truncateIfSetInOptions) {
    if (name == null) {
      name = IJCCoreUtils.generateNewListName();
    }
    // The name is resolved before conversion because conversion receives it. The size check below
    // counts the converted values.
    values = DIFUtilities.convertValuesToCorrectType(getParent().getIdField(), values, name);
    if (truncateIfSetInOptions) {
      int max = ListsManagementSettings.getMaxListSize();
      if (values.size() > max) {
        // When ignoring is set, an oversized list is dropped silently and no event is fired.
        if (ListsManagementSettings.getIgnoreListsOverLimit()) {
          return;
        }
        // Example: max 100 and 150 values keep the first 100 values, and the truncation note is
        // appended to the name. subList is a view of the converted list.
        values = values.subList(0, max);
        name += " " + NbBundle.getMessage(TemporaryListsContainer.class, "NAME_ListTruncated", max);
      }
    }
    TemporaryList newList = TemporaryList.createList(getParent(), name, values);
    // Make space for the new list after the cherry picking list
    int cherryPickingListCount = 1;
    // Index 1 keeps the new list behind the cherry picking list. When the limit is exceeded, the
    // list at the end is dropped.
    insertAndCutList(newList, cherryPickingListCount, ListsManagementSettings.
                     getMaxTempListCount(), true);
  }

}
