/*
 * Supplies the fixed folder nodes shown under a schema node: data trees, entities, views and
 * tables. A caller registers each folder with addItem, giving its child list and its context
 * actions. addNotify later publishes the registered folder types as keys, and createNodes turns
 * each key into a folder node that reuses those children and actions. Each folder node carries the
 * schema provider and its own FolderType in its lookup, and its customizer is built from that
 * FolderType.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.nodes.customizers.DataTreesCustomizer;
import com.im.ijc.core.nodes.customizers.EntitiesCustomizer;
import com.im.ijc.core.nodes.customizers.TablesOrViewsCustomizer;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

/**
 * Children of the RootNode node, displays children of SchemaEditor.
 */
public final class SchemaEditorChildren extends ChildrenKeys<SchemaEditorChildren.FolderType> {
    
    /**
     * Each constant holds a resource bundle key that getTitle resolves against the bundle of
     * SchemaEditorNode, so the keys must exist there.
     */
    public enum FolderType {
        DATA_TREES("SchemaEditorNode.node.DataTrees"),
        ENTITIES("SchemaEditorNode.node.Entities"),
        TABLES("SchemaEditorNode.node.Tables"),
        VIEWS("SchemaEditorNode.node.Views");
        private String bundleName;

        private FolderType(String bundleName) {
            this.bundleName = bundleName;
        }

        public String getTitle() {
            return NbBundle.getBundle(SchemaEditorNode.class).getString(bundleName);
        }

        /**
         * Builds a new customizer on each call. VIEWS reuses the table customizer but relabels it
         * and restricts it to the view type, while TABLES keeps its defaults.
         */
        public Component getCustomizer(DFSchema schema) {
            switch (this) {
                case ENTITIES:
                    return new EntitiesCustomizer(schema);
                case DATA_TREES:
                    return new DataTreesCustomizer(schema);
                case TABLES:
                    return new TablesOrViewsCustomizer(schema);
                case VIEWS:
                     TablesOrViewsCustomizer customizer = new TablesOrViewsCustomizer(schema);
                     customizer.setPromoteExistingTableButtonLabel(NbBundle.getMessage(SchemaEditorChildren.class, "SchemaEditorChildren.lbl.Promote_View"));
                     customizer.setDescription(NbBundle.getMessage(SchemaEditorChildren.class, "SchemaEditorChildren.lbl.viewDescription"));
                     customizer.setSupportedType(DBTableInfo.Type.VIEW);
                     customizer.setEmptyPopupMessage(NbBundle.getMessage(SchemaEditorChildren.class, "SchemaEditorChildre.emptyViewPopup"));
                    return customizer;
                // Reached only if a constant is added without a matching case.
                default:
                    throw new IllegalStateException();
            }
        }



    }

    /**
     * Insertion order decides the order in which the folders appear, because addNotify passes this
     * map's key set as the key list. Putting an existing type again replaces its info but keeps
     * its first position.
     */
    private final Map<FolderType, ChildInfo> childrens = new LinkedHashMap<FolderType, ChildInfo>();
    private final SchemaProviderCookie schemaProvider;
    private final DFSchema schema;

    public SchemaEditorChildren(DFSchema schema) {
        this.schema = schema;
        this.schemaProvider = DIFUtilities.findCapability(
                schema, SchemaProviderCookie.class);
    }

    @Override
    protected void addNotify() {
        // Keys are read only here, so folders must be registered with addItem before the children
        // are first expanded.
        setKeysInEDT(childrens.keySet());
    }

    /**
     * Inits the SchemaEditorChildren with info.
     * Info consists of FolderType, Children of folder and
     * Array of Actions
     * @param folderType
     * @param children
     * @param actions
     */
    public void addItem(FolderType folderType, Children children, Action[] actions) {
        // The given children and actions array are handed to the folder node as they are.
        childrens.put(folderType, new ChildInfo(children, actions));
    }

    @Override
    protected Node[] createNodes(final FolderType type) {
        // Precondition: the type was registered through addItem; otherwise info is null.
        final ChildInfo info = childrens.get(type);
        AbstractNode node = new AbstractNode(info.children, Lookups.fixed(schemaProvider,
                type)) {
            @Override
            public Image getIcon(int type) {
                return NodeUtil.getFolderIcon(false);
            }

            @Override
            public Image getOpenedIcon(int type) {
                return NodeUtil.getFolderIcon(true);
            }

            @Override
            public Action[] getActions(boolean context) {
                return info.actions;
            }

            @Override
            public PasteType getDropType(Transferable t, int action, int index) {
                // A drop is offered only when the transferable carries a node; anything else gets
                // no paste type.
                Node dropNode = NodeTransfer.node(t, 7);
                if (null != dropNode) {
                    DragAndDropHandler dad = new DragAndDropHandler(schema);
                    return dad.getDropType(this, t, action, index);
                }
                return null;
            }

            @Override
            public Component getCustomizer() {
                // Reads the folder type back from the lookup given to the node above, rather than
                // from the outer parameter, which this local shadows.
                FolderType type = getLookup().lookup(FolderType.class);
                return type.getCustomizer(schema);
            }
        };

        // The localized title doubles as the node name.
        node.setName(type.getTitle());

        return new Node[]{node};
    }

    /**
     * Builds a standalone folder node for the type without adding it to this children list. It has
     * the same registration precondition as createNodes.
     */
    public Node createNodeFake(FolderType type) {
        return createNodes(type)[0];
    }

    /**
     * Pairs the child list of one folder with the actions its context menu shows.
     */
    private class ChildInfo {

        private Children children;
        private Action[] actions;

        public ChildInfo(Children children, Action[] actions) {
            this.children = children;
            this.actions = actions;
        }
    }
}
