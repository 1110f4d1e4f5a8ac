package com.im.ijc.core.api.nodes;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * Package private FilterNode implementation that keeps the item it represents and takes its children
 * from a {@link FilterMapping}.
 */
final class DFFilterNode extends FilterNode {
  
  private Object item;
  
  // Private because instances of this class must be created by calling
  // newInstance, which links the children to the node
  private DFFilterNode (Node original, Object item, FilterMapping mapping) {
    // createChildren discards any children cached for the item, so this node gets its own Children
    // object.
    super (original, mapping.createChildren(item));
    this.item = item;
  }
  
  Object getItem () {
    return item;
  }
  
  public static DFFilterNode newInstance (Node original, Object item, FilterMapping mapping) {
    DFFilterNode node = new DFFilterNode(original, item, mapping);
    org.openide.nodes.Children children = node.getChildren();
    // Only DFChildren need the back link, since computeKeys reads the item from it. Leaf children
    // are left as they are.
    if (children instanceof FilterMapping.DFChildren) {
      ((FilterMapping.DFChildren)children).setParentNode(node);
    }
    return node;
  }
  
}
