/*
 * Shows a schema in a split pane, with a bean tree on the left and the customizer of the selected
 * node on the right. The constructor's listener on the explorer manager calls showCustomizer on
 * every selection change, so anything that selects a node also changes the right side. setSchema
 * puts an invisible root holding the schema editor node and the schema properties node, then
 * expands and selects the schema node. The select methods pass a finder to selectWhenFound, which
 * polls it on a Swing timer because child nodes may not exist yet. A new request stops the timer
 * of the one before it. The copy, cut and paste actions are bound to the manager and are active
 * only between addNotify and removeNotify.
 */
package com.im.ijc.core.ui;

import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import com.im.ijc.core.nodes.SchemaEditorChildren;
import com.im.ijc.core.nodes.SchemaEditorNode;
import com.im.ijc.core.nodes.schemaprops.SchemaPropsRootNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.text.DefaultEditorKit;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Content of the schema editor window: on the left a tree with the schema's items (data trees,
 * entities, database views and tables) and the schema's property pages, on the right the
 * customizer of the selected node. Customizers that edit the schema get Apply and Discard buttons.
 */
public class SchemaEditorPanel extends JPanel implements ExplorerManager.Provider {

    /**
     * Logs finders that throw, at INFO, and vetoed selections, at FINE.
     */
    private static final Logger LOG = Logger.getLogger(SchemaEditorPanel.class.getName());

    /** Width the tree gets at least when the window opens. */
    private static final int TREE_WIDTH = 300;
    /** A node asked to be selected may not exist yet (children are computed lazily): retry. */
    private static final int SELECT_RETRY_DELAY = 200;
    /**
     * With the 200 ms delay, the first try runs at once and the 25th and last at 24 × 200 = 4800
     * ms, so a request is given up after about five seconds.
     */
    private static final int SELECT_RETRIES = 25;

    /**
     * The manager holds the root context and the selection. The tree view finds it through this
     * panel as ExplorerManager.Provider.
     */
    private final ExplorerManager manager = new ExplorerManager();
    private final BeanTreeView treeView;
    private final JPanel customizerPanel;
    private final JSplitPane splitPane;
    /**
     * Together with schemaNode, this decides in setSchema whether the tree is rebuilt.
     */
    private DFSchema schema;
    private Node schemaNode;
    /**
     * Stays null until setSchema runs. The finder in selectExtraSchemaPropNode then finds nothing,
     * and the timer retries.
     */
    private Node propsNode;
    /** The pending selection; a newer request replaces it. */
    private Timer selectTimer;

    public SchemaEditorPanel() {
        setLayout(new BorderLayout());
        treeView = new BeanTreeView();
        // The root is an unnamed AbstractNode made in setSchema, so hiding it makes the schema and
        // properties nodes look like top-level nodes.
        treeView.setRootVisible(false);
        customizerPanel = new JPanel(new BorderLayout());
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, customizerPanel);
        splitPane.setBorder(null);
        add(splitPane, BorderLayout.CENTER);

        // The actions are stored under the editor-kit keys, so Copy, Cut and Paste looked up by
        // those keys in this component's action map act on the selected nodes.
        ActionMap map = getActionMap();
        map.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(manager));
        map.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(manager));
        map.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(manager));

        // With no node or several nodes selected, showCustomizer leaves the right side empty.
        manager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    showCustomizer(manager.getSelectedNodes());
                }
            }
        });
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    /**
     * Shows the schema: its editor tree and its property pages. Must be called in AWT.
     */
    public void setSchema(DFSchema schema) {
        // The check compares identity, so a distinct schema object that is equal to the current
        // one still rebuilds everything. The first call always passes, because schemaNode is null
        // then.
        if (schemaNode != null && schema == this.schema) {
            return; // set again on each showing of the editor: the tree and its selection stay
        }
        this.schema = schema;
        schemaNode = new SchemaEditorNode(schema);
        propsNode = SchemaPropsRootNode.newInstance(schema);
        ((AbstractNode) propsNode).setDisplayName(NbBundle.getMessage(SchemaEditorPanel.class, "SchemaEditorPanel.propsNode.name")); // NOI18N
        Children.Array children = new Children.Array();
        children.add(new Node[]{schemaNode, propsNode});
        // Replacing the root context drops the old tree and its selection together.
        manager.setRootContext(new AbstractNode(children));
        treeView.expandNode(schemaNode);
        // Here the node exists already, so it is selected directly instead of through the retrying
        // timer. Selecting it also shows its customizer through the manager listener.
        setSelectedNode(schemaNode);
    }

    /**
     * Returns before the node is selected. The node is looked up on the timer until the data trees
     * folder has produced it.
     */
    public void selectDataTree(final DFDataTree dataTree) {
        selectWhenFound(new Callable<Node>() {
            @Override
            public Node call() {
                return findItemNode(findFolder(SchemaEditorChildren.FolderType.DATA_TREES), DataTreeCookie.class, dataTree);
            }
        });
    }

    public void selectEntity(final DFEntity entity) {
        selectWhenFound(new Callable<Node>() {
            @Override
            public Node call() {
                return findItemNode(findFolder(SchemaEditorChildren.FolderType.ENTITIES), EntityCookie.class, entity);
            }
        });
    }

    public void selectField(final DFField field) {
        selectWhenFound(new Callable<Node>() {
            @Override
            public Node call() {
                // A null result from findFolder goes through findItemNode as null, so this first
                // step needs no check of its own.
                Node entityNode = findItemNode(findFolder(SchemaEditorChildren.FolderType.ENTITIES), EntityCookie.class, field.getEntity());
                if (entityNode == null) {
                    return null;
                }
                // The fields are in a folder below the entity.
                for (Node folder : entityNode.getChildren().getNodes(true)) {
                    // Each child folder of the entity is searched, and the first folder that has
                    // the field wins.
                    Node fieldNode = findItemNode(folder, FieldCookie.class, field);
                    if (fieldNode != null) {
                        return fieldNode;
                    }
                }
                return null;
            }
        });
    }

    public void selectExtraSchemaPropNode(final SchemaPropsRootNode.PropType type) {
        selectWhenFound(new Callable<Node>() {
            @Override
            public Node call() {
                return propsNode == null ? null : ((SchemaPropsRootNode) propsNode).getChildNode(type);
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Copy, cut and paste work on the selected nodes while the editor is shown.
        ExplorerUtils.activateActions(manager, true);
    }

    @Override
    public void removeNotify() {
        ExplorerUtils.activateActions(manager, false);
        super.removeNotify();
    }

    /**
     * Gives the tree at least its usual width.
     */
    public void makeSplitterWider() {
        if (splitPane.getDividerLocation() < TREE_WIDTH) {
            splitPane.setDividerLocation(TREE_WIDTH);
        }
    }

    /**
     * Focuses the tree.
     */
    @Override
    public void requestFocus() {
        treeView.requestFocusInWindow();
    }

    /**
     * Folders are told apart by the folder type object in their lookup, compared with ==.
     * getNodes(true) asks for the full child list. A folder that is still missing gives null, and
     * the timer's next try looks again.
     */
    private Node findFolder(SchemaEditorChildren.FolderType type) {
        if (schemaNode == null) {
            return null;
        }
        for (Node folder : schemaNode.getChildren().getNodes(true)) {
            if (folder.getLookup().lookup(SchemaEditorChildren.FolderType.class) == type) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Returns the first child whose lookup has a cookie of the given class whose item equals the
     * given item. A null parent gives null, so calls can be chained from findFolder.
     */
    private static Node findItemNode(Node parent, Class<? extends DFItemCookie> cookieClass, DFItem item) {
        if (parent == null) {
            return null;
        }
        for (Node node : parent.getChildren().getNodes(true)) {
            DFItemCookie<?> cookie = node.getLookup().lookup(cookieClass);
            if (cookie != null && item.equals(cookie.getItem())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Selects the node the finder returns; while it returns null (nodes not created yet) it is
     * asked again a few times.
     */
    private void selectWhenFound(final Callable<Node> finder) {
        // Stopping the older timer keeps a slower, earlier request from selecting its node after a
        // newer one.
        if (selectTimer != null) {
            selectTimer.stop();
        }
        // This is a one-element array, so the anonymous listener can count its tries.
        final int[] tries = {0};
        // The listener is added after the timer is built because it needs the timer itself in
        // order to stop it.
        final Timer timer = new Timer(SELECT_RETRY_DELAY, null);
        timer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Node node;
                try {
                    node = finder.call();
                } catch (Exception ex) {
                    LOG.log(Level.INFO, null, ex);
                    node = null;
                }
                if (node != null) {
                    timer.stop();
                    setSelectedNode(node);
                } else if (++tries[0] >= SELECT_RETRIES) {
                    timer.stop();
                }
            }
        });
        // The first try runs at once. After that, the timer repeats every SELECT_RETRY_DELAY ms
        // until it is stopped.
        timer.setInitialDelay(0);
        selectTimer = timer;
        timer.start();
    }

    /**
     * A vetoed selection is only logged. The previous selection stays, and so does its customizer.
     */
    private void setSelectedNode(Node node) {
        try {
            manager.setSelectedNodes(new Node[]{node});
        } catch (PropertyVetoException ex) {
            LOG.log(Level.FINE, null, ex);
        }
    }

    private void showCustomizer(Node[] nodes) {
        // The panel is cleared first, so a null customizer or a selection of more or fewer than
        // one node leaves it empty.
        customizerPanel.removeAll();
        if (nodes.length == 1) {
            Component customizer = nodes[0].getCustomizer();
            // A DFCustomizer that is also a JComponent is wrapped in a DFCustomizerEditor. Any
            // other customizer is shown as it is.
            if (customizer instanceof DFCustomizer && customizer instanceof JComponent) {
                customizer = new DFCustomizerEditor((DFCustomizer) customizer);
            }
            if (customizer != null) {
                customizerPanel.add(customizer, BorderLayout.CENTER);
            }
        }
        // Both calls are needed after removeAll and add on a container that is already shown;
        // without them the old customizer may stay visible.
        customizerPanel.revalidate();
        customizerPanel.repaint();
    }
}
