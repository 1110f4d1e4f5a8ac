package com.im.ijc.core.api.ui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.nodes.Node;

/**
 * Utility class to handle sorting nodes in the data tree.
 * 
 * @see Node
 * 
 */
final class ItemSort {
  private final List<Class<? extends Node.Cookie>> cookies;

  /**
   * The properties related to sorting that may be set; these values describe the type of sorting
   * to be performed.
   *
   */
  public enum SortType {
    /** No sorting is performed */
    UNSORTED,
    /** The data tree is sorted in "ascending" order */
    ASC,
    /** The data tree is sorted in "descending" order */
    DESC
  };

  /**
   * The name of the sort-related property
   */
  public static final String SORT_TYPE_PROPERTY = "dataTreeSortType";

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  /**
   * UNSORTED by default, so sortNodes does nothing until a sort type is set.
   */
  private SortType sortType = SortType.UNSORTED;

  /**
   * Create a new ItemSort that handles sorting based on nodes with the specified type
   * 
   * @param cookies The types of nodes to be sorted
   */
  ItemSort(List<Class<? extends Node.Cookie>> cookies) {
    Preconditions.checkNotNull(cookies);
    this.cookies = cookies;
  }

  /**
   * Change the sorting type.
   * 
   * @param newSortType New value with which to modify the tree; must be non-null
   */
  public void setSortType(SortType newSortType) {
    UIUtilities.checkEDT();
    // Enum identity comparison; setting the current type again fires no event.
    if (newSortType != sortType) {
      SortType oldSortType = sortType;
      sortType = newSortType;
      PropertyChangeEvent pce =
          new PropertyChangeEvent(this, SORT_TYPE_PROPERTY, oldSortType, newSortType);
      changeSupport.firePropertyChange(pce);
    }
  }

  /**
   * Add a listener for events affecting the sorting type.
   * 
   * @param listener Listener to add
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Remove a listener for events affecting the sorting type.
   * 
   * @param listener Listener to remove
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Sort nodes based on the current sort type.
   * 
   * @param nodes List of nodes to sort
   */
  public void sortNodes(List<Node> nodes) {
    // nodes must not be null. It is sorted in place, so it must also be modifiable.
    if (sortType == SortType.UNSORTED || nodes.isEmpty()) {
      return;
    }

    // Nodes with any configured cookie are sorted. All others keep their original relative order
    // and go after them.
    List<Node> cookieItems = Lists.newArrayList();
    List<Node> nonCookieItems = Lists.newArrayList();

    for (Node node : nodes) {
      boolean hasCookie = false;
      for (Class<? extends Node.Cookie> cookie : cookies) {
        if (node.getCookie(cookie) != null) {
          cookieItems.add(node);
          hasCookie = true;
          break;
        }
      }
      if (!hasCookie) {
        nonCookieItems.add(node);
      }
    }

    // Collections.sort is stable, so names equal apart from case keep their incoming order.
    Collections.sort(cookieItems, new ComparatorImpl(sortType));
    // Clearing and refilling keeps the caller's list instance rather than returning a new one.
    nodes.clear();
    nodes.addAll(cookieItems);
    nodes.addAll(nonCookieItems);
  }

  private static class ComparatorImpl implements Comparator<Node> {
    private final SortType sortType;

    public ComparatorImpl(SortType sortType) {
      this.sortType = sortType;
    }

    @Override
    public int compare(Node o1, Node o2) {
      // Case-insensitive, e.g. "apple" sorts before "Banana" in ASC and after it in DESC.
      int result = o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
      if (sortType == SortType.DESC) {
        result *= -1;
      }
      return result;
    }
  }
}
