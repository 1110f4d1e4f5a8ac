package com.im.ijc.core.api.nodes;

import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.ds.FieldNode;
import com.im.ijc.core.ds.SchemaEditorNodes;
import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.nodes.RelationshipNode;
import com.im.ijc.core.nodes.SchemaDataNode;
import com.im.ijc.core.nodes.VertexNode;
import com.im.ijc.core.nodes.ViewNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.nodes.Node;

/**
 * Helps in the creation of the Nodes structure of an explorer nodes tree.
 */
public final class NodesConfig {

    /**
     * If true, children of the DDL items will be displayed
     */
    private boolean showChildren = true;
    /**
     * If not <code>null</code>, this factory will be used to create nodes.
     */
    private NodesFactory nodesFactory;
    /**
     * Filter mappings configured for the individual node key types.
     */
    private Map<Class<?>, FilterMapping> filterMappings = new HashMap();
    /**
     * Item, which is in the root node.
     */
    private Object item;
    /**
     * Root node for the explorer.
     */
    private Node rootNode;
    /**
     * Object types to display as "leaf"
     */
    private final Set<Class<?>> leafTypes = Sets.newHashSet();

    public static NodesConfig newInstance(Object item) {
        return new NodesConfig(item);
    }

    private NodesConfig(Object item) {
        this.item = item;
        // DFField keys are treated as leaves by default; callers can remove or add types.
        this.leafTypes.add(DFField.class);
    }

    /**
     * If root node was not created yet, it will be created from specified object. Else previously created root node
     * will be returned.
     *
     * @return Root node for this config.
     */
    public Node createRootNode() {
        // Built only on the first call, and later calls return the same node. Once it exists,
        // setShowChildren and setNodesFactory throw IllegalStateException.
        if (rootNode == null) {
            rootNode = createNode(item);
        }
        return rootNode;
    }

    /**
     * Keep in mind that each FilterMapping must be called with this class, Otherwise different default values will be
     * used.
     *
     * @param type Node key class.
     *
     * @return non-null FilterMapping
     */
    public FilterMapping getFilterMapping(Class<?> type) {
        FilterMapping mapping = (FilterMapping) filterMappings.get(type);
        // One mapping per key class, created on first request and reused afterwards.
        if (mapping == null) {
            mapping = new FilterMapping(this, type);
            filterMappings.put(type, mapping);
        }
        return mapping;
    }

    /**
     * Sets if the nodes config should behave recursive. If so, children nodes will be created, else all nodes
     * will be leaf.
     *
     * @param b If true than children will be created.
     */
    public void setShowChildren(boolean b) {
        checkRootNode();
        showChildren = b;
    }

    /**
     * Sets if specified nodes factory should be used in target nodes creations.
     *
     * @param nodesFactory Nodes factory to use, or <code>null</code>.
     */
    public void setNodesFactory(NodesFactory nodesFactory) {
        checkRootNode();
        this.nodesFactory = nodesFactory;
    }

    /**
     * Creates node for specified key and filter it. Before creation, it is checked, if {@link NodesFactory} is specified
     * for the creation, else default creation mechanism is used.
     *
     * @param key Key to create from.
     *
     * @return Filtered node created for the key.
     */
    public Node createNode(Object key) {
        Node origNode = null;
        Class<?> type = null;
        // A factory result wins. In that case type stays null, so every factory-made node shares
        // the filter mapping stored under the null key.
        if (nodesFactory != null) {
            origNode = nodesFactory.createNode(key);
        }
        if (origNode == null) {
            if (key instanceof DFSchema) {
                DFSchema schema = (DFSchema) key;
                // The schema must expose a SchemaProviderCookie capability, whose data object
                // backs the node.
                SchemaProviderCookie schemaCookie = DIFUtilities.findCapability(schema,
                        SchemaProviderCookie.class);
                origNode = new SchemaDataNode(schemaCookie.getDataObject(), schemaCookie);
                type = DFSchema.class;
            } else if (key instanceof DFDataTree) {
                origNode = new DataTreeNode((DFDataTree) key);
                type = DFDataTree.class;
            } else if (key instanceof DFEntity) {
                origNode = new SchemaEditorNodes.EntityNode((DFEntity) key, null);
                type = DFEntity.class;
            } else if (key instanceof DFView) {
                DFView view = (DFView) key;
                // The view must belong to a data tree, because the node is given that tree's
                // views.
                origNode = new ViewNode(view, view.getDataTree().getViews());
                type = DFView.class;
            } else if (key instanceof DFField) {
                origNode = new FieldNode((DFField) key);
                type = DFField.class;
            } else if (key instanceof DFRelationship) {
                DFRelationship rel = (DFRelationship) key;
                // The parent entity is the entity of the forward direction's source field, and the
                // schema is looked up from that entity.
                DFEntity parentEntity = rel.getForward().getSrcField().getEntity();
                DFSchema schema = DFSchemas.find(parentEntity);
                origNode = new RelationshipNode(schema, parentEntity, rel);
                type = DFRelationship.class;
            } else if (key instanceof DFDataTree.Vertex) {
                origNode = new VertexNode((DFDataTree.Vertex) key, true);
                type = DFDataTree.Vertex.class;
            } else {
                // Keys of any other type are rejected unless the factory handled them.
                throw new IllegalArgumentException("No node created for:" + key);
            }
        }
        // Every node, including factory-made ones, is wrapped in a DFFilterNode with the mapping
        // for its type.
        return DFFilterNode.newInstance(origNode, key, getFilterMapping(type));
    }

    /**
     * Returns object types used as "leaf" (in other words non-leaf should never take this object type as a node)
     */
    public Set<Class<?>> getLeafTypes() {
        // A read-only view, so later addLeafType and removeLeafType calls show through it.
        return Collections.unmodifiableSet(leafTypes);
    }

    /**
     * Adds leaf type
     */
    public void addLeafType(Class<?> leafType) {
        // Unlike the setters, leaf types may still change after the root node exists.
        this.leafTypes.add(leafType);
    }

    /**
     * Removes leaf type
     */
    public void removeLeafType(Class<?> leafType) {
        this.leafTypes.remove(leafType);
    }

    /**
     * For the specified values creates node keys, which will be children of the node for the specified value.
     * NodesFactory is asked first (if set), if does not give the result, then default logic is used.
     * Default implementation is as follows:
     *
     * <table BORDER CELLSPACING=0 WIDTH='100%'>
     *   <tr><td><b>Parent Type</b></td><td><b>Children Types</b></td></tr>
     *   <tr><td>{@code DFSchema}</td><td>{@link DFDataTrees DFDataTrees}</td></tr>
     *   <tr><td>{@code DFDataTree}</td><td>{@link DFViewEditor#getViews DFViewEditor.getViews()}</td></tr>
     *   <tr><td>{@code DFEntity}</td><td>{@link DFEntity#getFields Fields} of the Entity</td></tr>
     *   <tr><td>{@code DFRelationship}</td><td>{@link DFRelationship.Direction Both directions} (forward and reverse)</td></tr>
     *   <tr><td>{@code DFView}, {@code DFField}, {@code DFRelationship.Direction}</td><td>empty list</td></tr>
     *   <tr><td><i>otherwise</i></td><td>{@link IllegalArgumentException} is thrown</td></tr>
     * </table>
     *
     * @param parent A key to examine.
     *
     * @return Keys of children for specified parent.
     */
    public List<?> getChildrenKeys(Object parent) {
        // With children switched off, every node is a leaf and the factory is not consulted.
        if (!showChildren) {
            return Collections.emptyList();
        }
        if (nodesFactory != null) {
            List<?> childrenKeys = nodesFactory.getChildrenKeys(parent);
            // Only null falls back to the default logic; an empty list from the factory means no
            // children.
            if (childrenKeys != null) {
                return childrenKeys;
            }
        }
        if (parent instanceof DFSchema) {
            DFSchema schema = (DFSchema) parent;
            return schema.getDataTrees().getItems();
        } else if (parent instanceof DFDataTree) {
            DFDataTree dataTree = (DFDataTree) parent;
            return dataTree.getViews().getItems();
        } else if (parent instanceof DFEntity) {
            DFEntity ent = (DFEntity) parent;
            return ent.getFields().getItems();
        } else if ((parent instanceof DFView) || (parent instanceof DFField) || (parent instanceof DFRelationship.Direction)) {
            return Collections.emptyList();
        } else if (parent instanceof DFRelationship) {
            DFRelationship rel = (DFRelationship) parent;
            // A new list on each call, with forward first and reverse second.
            List<DFRelationship.Direction> childs = new ArrayList();
            childs.add(rel.getForward());
            childs.add(rel.getReverse());
            return childs;
        } else {
            throw new IllegalArgumentException("No keys created for " + parent);
        }
    }

    private void checkRootNode() {
        // Rejects configuration changes once the root exists, because nodes already built used the
        // old settings.
        if (rootNode != null) {
            throw new IllegalStateException("Root node was already created");
        }
    }

}
