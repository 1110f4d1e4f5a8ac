package com.im.ijc.core.api.nodes;

import java.util.List;

import org.openide.nodes.Node;

/**
 * Factory for the {@link NodesConfig} to create customized nodes and children keys.
 */
public interface NodesFactory {

    /**
     * @param key Key object for the creation.
     *
     * @return Node for specified key or null if the factory is not able to provide suitable node.
     */
    Node createNode(Object key);

    /**
     * @param parent Parent for which children keys are wanted.
     *
     * @return Keys for the parent (children) or <code>null</code> if this factory should not deal with specified
     * parent.
     */
    List getChildrenKeys(Object parent);
}
