package com.im.ijc.core.api.lists;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.query.exec.QueryPanelsRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds {@linkplain AbstractTemporaryItem temporary items} for a dataset and provides methods for changing
 * them.
 * 
 * Method {@link  #fireChange() fire} has package visibility because it should only
 * be called by subclasses.
 * 
 */
public class AbstractTemporaryItemsContainer <T extends AbstractTemporaryItem, S extends DFItem> {


  /**
   * Only exposed to subclasses and this package through getParent().
   */
  private final S parent;
  private final List<T> items;
  private final List<ChangeListener> listeners;

  AbstractTemporaryItemsContainer(S parent) {
    this.parent = parent;
    // this size of the containers is relatively small and will not change reasonably
    items = new ArrayList<T>(15);
    this.listeners = new ArrayList<ChangeListener>(5);
  }

  /**
   * Returns a copy of the current items, it can be one of the list objects which
   * are element of the result, or a query object.
   * @return A list of items.
   */
  public List<T> getItems() {
    ArrayList<T> list;
    // The copy is taken under the items lock, so callers can iterate it without holding the lock.
    // Later changes to the container do not show in the returned list.
    synchronized(items) {
      list = new ArrayList<T>(items);
    }
    return list;
  }

  /**
   * Removes all items that can be deleted from the list and fires all listeners.
   */
  public void removeAll() {
    synchronized (items) {
      // Items whose canDelete() is false stay in place. Listeners are told after the lock is
      // released, even when nothing was removed.
      Iterator<T> iter = items.iterator();
      while (iter.hasNext()) {
        T item = iter.next();
        if (item.canDelete()) {
          iter.remove();
        }
      }
    }
    fireChange();
  }
  
  public void removeItem(T item) {
    removeItemInternal(item, true);
  }

  /**
   * Removes the passed list if possible and fires all change listeners if <code>fireEvent</code>
   * is <code>true</code>.
   * @param fireEvent
   */
  void removeItemInternal(T item, boolean fireEvent) {
    synchronized (items) {
      // An unknown item and an undeletable one are both rejected with IllegalArgumentException,
      // and nothing is removed in either case.
      if (!items.contains(item)) {
        throw new IllegalArgumentException();
      }
      if (!item.canDelete()) {
        throw new IllegalArgumentException();
      }
      items.remove(item);
    }
    if (fireEvent) {
      fireChange();
    }
  }

  S getParent() {
    return parent;
  }

  /**
   * Adds the passed list and reduce the amount of lists to the max allowed
   * by the settings and optionally fires all change listeners.
   * @param fireEvent
   */
  void insertAndCutList(T item, int position, int limit, boolean fireEvent) {
    synchronized (items) {
      // First: Remove all other items that are duplicates
      removeDuplicates(item);
      // Duplicates are removed before inserting, so position counts within the reduced list and
      // must lie between 0 and its size.
      items.add(position, item);
      // Overflow is cut from the tail. Example: limit 3 and items [a, b, c]; inserting d at 0
      // gives [d, a, b]. If position is not below limit, the new item itself is cut.
      while (items.size() > limit) {
        items.remove(items.size() - 1);
      }
    }
    if (fireEvent) {
      fireChange();
    }
  }

  /**
   * Runs with the items lock held by insertAndCutList. Matches are collected first because
   * removing inside the for-each would throw ConcurrentModificationException.
   */
  private void removeDuplicates(T item) {
    List<T> itemsToRemove = Lists.newArrayList();
    for (T t : items) {
      if (item.isDuplicate(t)) {
        itemsToRemove.add(t);
      }
    }
    items.removeAll(itemsToRemove);
  }

  public void addChangeListener(ChangeListener changeListener) {
    synchronized (listeners) {
      this.listeners.add(changeListener);
    }
  }

  public void removeChangeListener(ChangeListener changeListener) {
    synchronized (listeners) {
      this.listeners.remove(changeListener);
    }
  }
  

  public static void initTemporaryItemsContainer(DFResultSet resultSet) {
    // Called only for its side effect; the returned value is not used.
    QueryPanelsRegistry.getQP(resultSet);
  }

  /**
   * Listeners are copied under the lock and called outside it. A listener may then add or remove
   * listeners or change the items without ConcurrentModificationException. All listeners share one
   * event whose source is this container.
   */
  void fireChange() {
    List<ChangeListener> clone;
    synchronized (listeners) {
      clone = new ArrayList<ChangeListener>(listeners);
    }
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : clone) {
      listener.stateChanged(event);
    }
  }
}
