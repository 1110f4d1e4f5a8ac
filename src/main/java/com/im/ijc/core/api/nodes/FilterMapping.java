package com.im.ijc.core.api.nodes;

import com.im.commons.ui.spi.ChildrenKeys;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;

import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Builder for a mapping between schema objects and {@link Node Nodes} for the {@link NodesConfig} instance passed in
 * the constructor. The supported type is always the class passed to the constructor.
 *
 * To register the actions for the cookie this class provides the
 * {@linkplain #addAction(javax.swing.Action, org.openide.nodes.Node.Cookie, javax.swing.Action, javax.swing.Action) addAction(...)}
 * method.
 *
 * When you have created a new node that is an instance of the mapped gui element (for example a child of an
 * existing node) you must instruct this class to create that child by calling
 * {@linkplain #getChildren(java.lang.Object) } with the item. This call will return a Children object as expected
 * by the AbstractNode constructor.
 *
 */
public class FilterMapping {

  public enum Position {

    START,
    END
  };
  private NodesConfig config;
  private Class type;
  /**
   * Map filter entity object to DFChildren instances.
   */
  private final Map<Object, Children> itemToChildren = new WeakHashMap<Object, Children>();

  FilterMapping(NodesConfig config, Class type) {
    this.type = type;
    this.config = config;
  }

  public void addAction(Action action, Node.Cookie cookie, Action before, Action after) {
    // Write this method when you really need it.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public void removeAction(Action remAction, Node.Cookie remCookie, Action before, Action after) {
    // Write this method when you really need it.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public void updateKeys(Object item) {
    // Only DFChildren recompute their keys, and only while they themselves are notified. Leaf children
    // and unknown items are ignored.
    Children children = itemToChildren.get(item);
    if (children instanceof DFChildren) {
      DFChildren childrenKeys = (DFChildren)children;
      if (childrenKeys != null && childrenKeys.notified) {
        childrenKeys.computeKeys();
      }
    }
  }

  /**
   * Configuration of this filter. Do not cast to the original instance.
   * @return The configuration of this filter.
   */
  public NodesConfig getFilterConfig() {
    return config;
  }

  /**
   * Returns the children object for the given item.
   * 
   * @param item instance of an entity class mapped to GUI objects for example EntityRecord, EntityField.
   * @return {@link Children#LEAF} if the item is of a leaf type, otherwise the Children object of the item.
   */
  public Children getChildren(Object item) {
    Children children = itemToChildren.get(item);
    if (children == null) {
      // Leaf types are matched with isInstance, so subclasses of a leaf type are leaves too.
      for (Class clazz : getFilterConfig().getLeafTypes()) {
        if (clazz.isInstance(item)) {
          children = Children.LEAF;
          break;
        }
      }
      if (children == null) {
        children = new DFChildren();
      }
      // Cached, so later calls for the same item return the same Children object.
      itemToChildren.put(item, children);
      return children;
    }
    return children;
  }

  Children createChildren(Object item) {
    // A Children object can belong to only one node, so a new node always gets a fresh one rather
    // than the cached one.
    itemToChildren.remove(item);
    return getChildren(item);

  }

  class DFChildren extends ChildrenKeys<Object> {

    private DFFilterNode parentNode;
    /** Set by addNotify and cleared by removeNotify of these children. */
    private boolean notified;

    public void setParentNode(DFFilterNode node) {
      this.parentNode = node;
    }

    @Override
    protected void addNotify() {
      notified = true;
      computeKeys();
    }

    @Override
    protected void removeNotify() {
      notified = false;
    }

    @Override
    protected Node[] createNodes(Object key) {
      // Keys that are already nodes are used as they are; other keys are turned into nodes by the
      // config.
      return new Node[]{key instanceof Node ? (Node) key : getFilterConfig().createNode(key)};
    }

    void computeKeys() {
      // Needs the parent node set by DFFilterNode.newInstance; until then parentNode is null.
      setKeysInEDT(getFilterConfig().getChildrenKeys(parentNode.getItem()));
    }
  }
}
