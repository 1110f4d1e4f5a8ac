/*
 * Shows the lists and queries of one data tree in an explorer tree view. The window is a single
 * shared instance and offers a toolbar of list actions, a popup of list operations, a search panel
 * and a combo box for switching data trees. setDataTree is the main entry point. It builds a root
 * node for the tree, puts the tree view in place of the placeholder label, and refills the combo
 * with the schema's data trees. A weakly attached schema listener clears the panel once the schema
 * becomes invalid. A Swing timer periodically asks nodes to refresh their names.
 */
package com.im.ijc.core.lists;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.QueryContainerCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.cookie.UpdateNameCookie;
import com.im.ijc.core.api.ui.ItemExpansionOptions;
import com.im.ijc.core.api.ui.SchemaSelector;
import com.im.ijc.core.api.ui.SearchToolbarPanel;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.ListsAndQueriesNodes;
import com.im.ijc.core.lists.actions.ApplyQueryOrListAction;
import com.im.ijc.core.lists.actions.ConvertListAction;
import com.im.ijc.core.lists.actions.CreateListAction;
import com.im.ijc.core.lists.actions.DeleteListOrQueryAction;
import com.im.ijc.core.lists.actions.EditListAction;
import com.im.ijc.core.lists.actions.ExportListAction;
import com.im.ijc.core.lists.actions.ImportListAction;
import com.im.ijc.core.lists.actions.ListInvertAction;
import com.im.ijc.core.lists.actions.ListSortAscAction;
import com.im.ijc.core.lists.actions.ListSortDescAction;
import com.im.ijc.core.lists.actions.ListsANDAction;
import com.im.ijc.core.lists.actions.ListsAandNotBAction;
import com.im.ijc.core.lists.actions.ListsBandNotAAction;
import com.im.ijc.core.lists.actions.ListsORAction;
import com.im.ijc.core.lists.actions.ListsXORAction;
import com.im.ijc.core.lists.actions.PermanentListFromCurrentRsAction;
import com.im.ijc.core.nodes.DataTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.tree.TreeSelectionModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Actions;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * TopComponent for displaying lists and queries of the selected data tree
 */
@SuppressWarnings("unchecked")
final class ListsTopComponent extends TopComponent implements ExplorerManager.Provider {

    /**
     * Shared instance, created on first use by getDefault and returned again by readResolve after
     * deserialization.
     */
    private static ListsTopComponent instance;
    static final String ICON_PATH = "com/im/ijc/core/resources/actions/lists.png";
    static final String ICON_OPERATIONS = "com/im/ijc/core/resources/lists/listOperations.png";
    /**
     * time in milliseconds between runs of the node name refresh
     */
    private static final int REFRESH_FREQUENCY = 30000;
    /**
     * Zero delay makes the first name refresh fire as soon as the timer starts, before the
     * 30-second period begins.
     */
    private static final int REFRESH_INITIAL_DELAY = 0;
    private static final String PREFERRED_ID = "ListsTopComponent";
    private ExplorerManager manager;
    private javax.swing.JToolBar toolbar;
    private javax.swing.JComboBox dataTreeCombo;
    private javax.swing.JPanel explorerPanel;
    private BeanTreeView treeView;
    private ListsController controller;
    /**
     * Placeholder shown in explorerPanel while no data tree is set; setRootNode replaces it with
     * the tree view.
     */
    private final JLabel notAvailLbl = new JLabel(getMsg("MSG_NotAvailable"));
    private final JLabel waitingLbl = new JLabel(getMsg("LBL_loading"));
    /**
     * Sentinel appended as the last combo item; the renderer and the popup handler compare against
     * it by identity, so the same String instance must be used.
     */
    private static final String SELECT_CONNECTION =
            getMsg("ListsTopComponent.msg.selectConnection");
    /**
     * Current schema listener; the field keeps the weakly registered listener reachable, and
     * replacing it makes older listeners ignore later events.
     */
    private PropertyChangeListener closeSchemaListener;
    /**
     * Weak so this window never keeps a data tree alive; it starts empty, so the first non-null
     * setDataTree always builds the tree view.
     */
    private Reference<DFDataTree> dataTreeRef = new WeakReference<>(null);
    /**
     * Strong reference to the listener added through WeakListeners in setRootNode; without it the
     * listener could be collected and new children would not be expanded.
     */
    private NodeListener rootNodeListener;
    private final Timer timer;
    private SearchToolbarPanel searchToolbarPanel;

    /**
     * initComponents must run first because it creates the toolbar, combo box and explorerPanel
     * that the following steps use.
     */
    private ListsTopComponent() {
        initComponents();
        searchToolbarPanel = new SearchToolbarPanel();
        // The search panel works on nodes carrying any of these four list and query cookies.
        searchToolbarPanel.setCookies(Arrays.asList(new Class[]{PermanentListCookie.class,
                TemporaryListCookie.class,
                TemporaryQueryCookie.class,
                PermanentQueryCookie.class}));
        // The expansion options name the list and query container cookies.
        searchToolbarPanel.setExpansionOptions(new ItemExpansionOptions(
                Arrays.asList(new Class[]{QueryContainerCookie.class, ListContainerCookie.class}), -1));
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(false);
        toolbar.setRollover(true);
        toolbar.add(createOperationsButton());
        toolbar.addSeparator();
        toolbar.add(createToolbarButton(CreateListAction.class));
        toolbar.add(createToolbarButton(EditListAction.class));
        toolbar.add(createToolbarButton(ConvertListAction.class));
        toolbar.addSeparator();
        toolbar.add(createToolbarButton(ExportListAction.class));
        toolbar.add(createToolbarButton(ImportListAction.class));
        toolbar.addSeparator();
        toolbar.add(createToolbarButton(PermanentListFromCurrentRsAction.class));
        toolbar.addSeparator();
        toolbar.add(createToolbarButton(DeleteListOrQueryAction.class));
        toolbar.addSeparator();
        toolbar.add(createToolbarButton(ApplyQueryOrListAction.class));
        toolbar.addSeparator();
        toolbar.add(searchToolbarPanel);

        setName(getMsg("CTL_ListsTopComponent"));
        setToolTipText(getMsg("HINT_ListsTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
        setFocusable(true);
        putClientProperty("SlidingName", getName());
        Color usualWindowBkg = UIManager.getColor("window");
        // Styles both labels the same way: i = 0 is notAvailLbl and i = 1 is waitingLbl. Each is
        // centered, disabled and opaque, with the window background or white when the look and
        // feel has none.
        for (int i = 0; i <= 1; i++) {
            JLabel label = (i == 0 ? notAvailLbl : waitingLbl);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setEnabled(false);
            label.setBackground(usualWindowBkg != null ? usualWindowBkg : Color.white);
            label.setOpaque(true);
        }
        manager = new ExplorerManager();
        // Keeps the window's activated nodes in step with the explorer selection, so context
        // actions see the selected lists and queries.
        manager.addPropertyChangeListener(new PCL());
        // Replaces the GroupLayout set in initComponents so that a single component fills the
        // panel at CENTER.
        explorerPanel.setLayout(new java.awt.BorderLayout());
        explorerPanel.add(notAvailLbl, BorderLayout.CENTER);
        // Also creates the controller here, so it exists before the window is opened or closed.
        getController().installActions();
        // For the highlighted item, sets the list's tooltip to the schema and data tree names, or
        // to the select-connection hint for the sentinel.
        dataTreeCombo.setRenderer(new DFObjectListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {

                Component comp = super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
                if (isSelected) {
                    if (value instanceof DFDataTree) {
                        DFDataTree dataTree = (DFDataTree) value;
                        list.setToolTipText(ICON_PATH);
                        DFSchema schema = DFSchemas.find(dataTree);
                        list.setToolTipText(getMsg("ListsTopComponent.tooltip.dataTree",
                                schema.getName(), dataTree.getName()));
                    } else if (value == SELECT_CONNECTION) {
                        list.setToolTipText(getMsg("ListsTopComponent.tooltip.selectConnection"));
                    }
                }

                return comp;
            }
        });
        // Hidden until updateComboBox receives a non-null data tree.
        dataTreeCombo.setVisible(false);
        // Clipboard keys act on the nodes selected in the explorer manager.
        ActionMap map = getActionMap();
        map.put("copy-to-clipboard", ExplorerUtils.actionCopy(manager));
        map.put("cut-to-clipboard", ExplorerUtils.actionCut(manager));
        map.put("paste-from-clipboard", ExplorerUtils.actionPaste(manager));
        // periodically refresh node names
        timer = new Timer(REFRESH_FREQUENCY, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateNodeNames(getExplorerManager().getRootContext());
            }
        });
        timer.setInitialDelay(REFRESH_INITIAL_DELAY);
        timer.start();
    }

    /**
     * Updates node names recursively
     */
    private void updateNodeNames(Node node) {
        // Guard for a missing root context; after clearListsPanel the root is Node.EMPTY, which
        // has no children, so the walk stops at once.
        if (node == null) {
            return;
        }
        // Only nodes that offer an UpdateNameCookie are renamed; the walk still descends through
        // all other nodes, parent before children.
        UpdateNameCookie nameCookie = node.getCookie(UpdateNameCookie.class);
        if (nameCookie != null) {
            nameCookie.updateName();
        }
        for (Node ch : node.getChildren().getNodes()) {
            updateNodeNames(ch);
        }
    }

    /**
     * Builds a fresh popup of the set and sort operations on each click and shows it just below
     * the button.
     */
    private static JButton createOperationsButton() {
        final JButton button = new JButton(new ImageIcon(
                ImageUtilities.loadImage(ICON_OPERATIONS)));
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(createMenuItem(ListsANDAction.class));
                menu.add(createMenuItem(ListsORAction.class));
                menu.add(createMenuItem(ListsXORAction.class));
                menu.add(createMenuItem(ListsAandNotBAction.class));
                menu.add(createMenuItem(ListsBandNotAAction.class));
                menu.addSeparator();
                menu.add(createMenuItem(ListSortAscAction.class));
                menu.add(createMenuItem(ListSortDescAction.class));
                menu.add(createMenuItem(ListInvertAction.class));
                menu.show(button, 0, button.getHeight());
            }
        });
        return button;
    }

    /**
     * SystemAction.get returns the shared instance of the action class, and Actions.connect ties
     * the button's icon, tooltip and enabled state to that action.
     */
    private static JButton createToolbarButton(Class actionClass) {
        JButton b = new JButton();
        Actions.connect(b, SystemAction.get(actionClass));
        return b;
    }

    private static JMenuItem createMenuItem(Class actionClass) {
        Action action = SystemAction.get(actionClass);
        String name = (String) action.getValue(Action.NAME);
        // Removes mnemonic markers so that a name such as "A&B" shows as "AB"; the same text is
        // used as the component name.
        name = name.replace("&", "");
        JMenuItem mi = new JMenuItem(name);
        Actions.connect(mi, action);
        mi.setName(name);
        return mi;
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    /**
     * Selects the first child of n, so n is expected to have at least one child node.
     */
    private void setRootNode(final Node n, DFDataTree dataTree) {
        // Watches the schema of the given data tree; without one it uses the entity that
        // ListsAndQueriesNodes finds from the node.
        registerListenerOnCloseConnection(dataTree != null
                ? dataTree : ListsAndQueriesNodes.findEntity(n));
        BeanTreeView treeViewLoc = getTreeView();
        // Swaps the label for the tree view only when a label is showing, that is, after
        // construction or clearListsPanel; an existing tree view is reused.
        if (explorerPanel.getComponent(0) instanceof JLabel) {
            explorerPanel.removeAll();
            explorerPanel.add(treeViewLoc, BorderLayout.CENTER);
            explorerPanel.revalidate();
            explorerPanel.repaint();
        }
        // The explorer root is the search panel's proxy for n rather than n itself, so searching
        // can work on what the view shows.
        Node proxyNode = searchToolbarPanel.getProxyNode(n, treeView);
        getExplorerManager().setRootContext(proxyNode);
        // If a listener vetoes the new selection, the previous selection is kept.
        try {
            getExplorerManager().setSelectedNodes(new Node[]{n.getChildren().getNodes()[0]});
        } catch (PropertyVetoException e) {
            //do not change the selection
        }
        // Expands everything present now; the listener below expands children added later, on the
        // event dispatch thread.
        treeViewLoc.expandAll();
        // A new listener is created on each call; overwriting the field lets the weak registration
        // on the previous root be collected.
        rootNodeListener = new NodeListener() {

            @Override
            public void childrenAdded(final NodeMemberEvent event) {
                UIUtilities.invokeInAwtOrLater(new Runnable() {

                    @Override
                    public void run() {
                        for (Node n : event.getDelta()) {
                            treeView.expandNode(n);
                        }
                    }
                });
            }

            @Override
            public void childrenRemoved(NodeMemberEvent nme) {
            }

            @Override
            public void childrenReordered(NodeReorderEvent nre) {
            }

            @Override
            public void nodeDestroyed(NodeEvent ne) {
            }

            @Override
            public void propertyChange(PropertyChangeEvent arg0) {
            }
        };
        n.addNodeListener((NodeListener) WeakListeners.create(
                NodeListener.class, rootNodeListener, n));
    }

    /**
     * Drops treeView so the next setRootNode gets a new view from getTreeView; dataTreeRef is not
     * reset here.
     */
    void clearListsPanel() {
        getExplorerManager().setRootContext(Node.EMPTY);
        explorerPanel.removeAll();
        explorerPanel.add(notAvailLbl, BorderLayout.CENTER);
        explorerPanel.revalidate();
        explorerPanel.repaint();
        treeView = null;
    }

    @Override
    public void componentOpened() {
        // Opening and closing are forwarded to the controller, which decides what to do.
        getController().listsTCOpened();
    }

    @Override
    public void componentClosed() {
        getController().listsTCClosed();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("managing_queries");
    }

    /**
     * Lazy, but the constructor calls it, so the controller exists once construction ends.
     */
    private ListsController getController() {
        if (controller == null) {
            controller = new ListsController(this);
        }
        return controller;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ListsTopComponent getDefault() {
        if (instance == null) {
            instance = new ListsTopComponent();
        }
        return instance;
    }

    /**
     * Asks UIUtilities for the window registered under this class and PREFERRED_ID, passing
     * getDefault as the way to obtain an instance.
     */
    public static synchronized ListsTopComponent findInstance() {
        return (ListsTopComponent) UIUtilities.findTopComponent(ListsTopComponent.class,
                PREFERRED_ID, ListsTopComponent::getDefault);
    }

    @Override
    public int getPersistenceType() {
        // The window system always stores this window; writeReplace controls what gets serialized.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public Object writeReplace() {
        // Serializes a small helper instead of the component; reading it back yields the shared
        // instance, so deserialization never makes a second window.
        return new ResolvableHelper();
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    private static final class ResolvableHelper implements Serializable {

        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            return ListsTopComponent.getDefault();
        }
    }

    /**
     * Created on demand after each clearListsPanel. The view allows discontiguous multi-selection
     * and popups, hides the root, and runs a node's default action.
     */
    private BeanTreeView getTreeView() {
        if (treeView == null) {
            treeView = new BeanTreeView();
            treeView.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            treeView.setPopupAllowed(true);
            treeView.setRootVisible(false);
            treeView.setDefaultActionAllowed(true);
        }
        return treeView;
    }

    /**
     * Does nothing when the item or its schema cannot be found; otherwise it replaces
     * closeSchemaListener, which retires any earlier listener.
     */
    private void registerListenerOnCloseConnection(DFItem dfItem) {
        if (dfItem == null) {
            return;
        }
        final DFSchema schema = DFSchemas.find(dfItem);
        if (schema == null) {
            return;
        }
        closeSchemaListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A listener that is no longer the current one has been replaced or has already
                // fired, so it ignores the event.
                if (closeSchemaListener != this) { // detached already
                    return;
                }
                // Any schema property change re-checks validity. When the schema is invalid, the
                // field is cleared so this runs only once, and clearing is deferred because
                // setDataTree requires the event dispatch thread.
                if (!schema.isValid()) {
                    closeSchemaListener = null;
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            setDataTree(null);
                        }
                    });
                }
            }
        };
        // Weak registration, so the schema does not keep this window alive; closeSchemaListener
        // holds the listener.
        schema.addPropertyChangeListener(WeakListeners.propertyChange(closeSchemaListener, schema));
    }

    /**
     * Mirrors the explorer selection into the activated nodes. An empty selection activates the
     * root context, so actions still get a node.
     */
    private class PCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("selectedNodes".equals(evt.getPropertyName())) {
                Node[] nodes = getExplorerManager().getSelectedNodes();
                if (nodes.length == 0) {
                    nodes = new Node[]{getExplorerManager().getRootContext()};
                }
                setActivatedNodes(nodes);
            }
        }
    }

    /**
     * Must be called on the event dispatch thread. Null clears the panel. The tree already shown
     * causes no rebuild, only a combo refresh. Any other tree gets a new root node.
     */
    void setDataTree(DFDataTree dataTree) {
        UIUtilities.checkEDT();
        if (dataTree == null) {
            clearListsPanel();
        } else if (dataTree != dataTreeRef.get()) {
            Node dtNode = new DataTreeNode(dataTree);
            Node explorerRootNode = ListsAndQueriesNodes.createExplorerRootNode(dtNode);
            // A null root means nothing can be shown for this tree, so the tree is treated as
            // unset: the panel is cleared and the combo is hidden.
            if (explorerRootNode != null) {
                setRootNode(explorerRootNode, dataTree);
            } else {
                // no root node available, so reset the selected dataTree
                dataTree = null;
                clearListsPanel();
            }
        }
        dataTreeRef = new WeakReference<>(dataTree); // so no leak if not referred otherwise
        // dataTreeRef is already updated, so a combo action fired while the model is refilled
        // calls setDataTree with the same tree and causes no rebuild.
        updateComboBox(dataTree);
    }

    /**
     * Updates dataTree combo box according to new data tree
     *
     * @param dataTree New data tree of opened connection
     */
    private void updateComboBox(DFDataTree dataTree) {
        // For a schema with trees A and B, the model becomes [A, B, SELECT_CONNECTION] with the
        // current tree selected.
        if (dataTree != null) {
            DFSchema schema = DFSchemas.find(dataTree);
            List items = new ArrayList<>(schema.getDataTrees().getItems());
            items.add(SELECT_CONNECTION);
            dataTreeCombo.setModel(new DefaultComboBoxModel(items.toArray()));
            dataTreeCombo.setVisible(true);
            dataTreeCombo.setSelectedItem(dataTree);
        } else {
            dataTreeCombo.setVisible(false);
            dataTreeCombo.removeAllItems();
            // Clearing the data tree also clears the search text.
            searchToolbarPanel.setText("");
        }
    }

    /**
     * Looks up the bundle key next to this class and formats it with the given parameters.
     */
    private static String getMsg(final String bundle, Object... params) {
        return NbBundle.getMessage(ListsTopComponent.class, bundle, params);
    }

    /**
     * Stacks toolbar, combo box and explorerPanel vertically, and only explorerPanel grows. The
     * constructor later replaces explorerPanel's own layout.
     */
    private void initComponents() {

        toolbar = new javax.swing.JToolBar();
        dataTreeCombo = new javax.swing.JComboBox();
        explorerPanel = new javax.swing.JPanel();

        toolbar.setRollover(true);

        // Only popup closing is handled; it is where choosing the select-connection entry is
        // detected.
        dataTreeCombo.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(
                    javax.swing.event.PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(
                    javax.swing.event.PopupMenuEvent evt) {
                dataTreeComboPopupMenuWillBecomeInvisible(evt);
            }

            @Override
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
        });
        dataTreeCombo.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dataTreeComboActionPerformed(evt);
            }
        });

        // A one-pixel line along the top of the explorer panel separates it from the combo box.
        explorerPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                UIManager.getDefaults().getColor("tab_bottom_border")));

        GroupLayout explorerPanelLayout = new GroupLayout(explorerPanel);
        explorerPanel.setLayout(explorerPanelLayout);
        explorerPanelLayout.setHorizontalGroup(
                explorerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 188, Short.MAX_VALUE));
        explorerPanelLayout.setVerticalGroup(
                explorerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 224, Short.MAX_VALUE));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(explorerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(dataTreeCombo, GroupLayout.Alignment.TRAILING, 0, 188, Short.MAX_VALUE)
                .addComponent(toolbar, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addComponent(dataTreeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(explorerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Any selection that is not a data tree, including the sentinel or no selection, is passed on
     * as null, which clears the panel.
     */
    private void dataTreeComboActionPerformed(
            java.awt.event.ActionEvent evt) {
        Object selectedItem = dataTreeCombo.getSelectedItem();
        DFDataTree dataTree = null;
        if (selectedItem instanceof DFDataTree) {
            dataTree = (DFDataTree) dataTreeCombo.getSelectedItem();
        }
        setDataTree(dataTree);
    }

    /**
     * Runs on a later event dispatch turn and acts only when the sentinel is selected, opening a
     * modal dialog to choose a connection.
     */
    private void dataTreeComboPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                DFDataTree dataTree = null;
                Object selectedItem = dataTreeCombo.getSelectedItem();
                if (selectedItem == SELECT_CONNECTION) {
                    final SchemaSelector selector =
                            IJCCoreUtils.createSchemaSelector(false);
                    selector.setVisibleCreateProjectButton(false);
                    selector.setFinalMessageOnConnected(getMsg("ListsTopComponent.schemaReady"));
                    JComponent ssp = selector.getComponent();
                    final JButton selectButton =
                            new JButton(getMsg("ListsTopComponent.selectButton.label"));
                    // The Select button is enabled only while the selector is valid and its schema
                    // has at least one data tree.
                    PropertyChangeListener selectorListener = new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            boolean enableButton = false;
                            if (selector.isValidSelector()) {
                                SchemaProviderCookie selectedSchemaProvider =
                                        selector.getSelectedSchemaProvider();
                                if (selectedSchemaProvider != null) {
                                    DFSchema schema =
                                            selector.getSelectedSchemaProvider().getSchemaProvider(false).getState().getSchema();
                                    enableButton = schema != null
                                            && !schema.getDataTrees().getItems().isEmpty();
                                    selectButton.requestFocusInWindow();
                                }
                            }
                            selectButton.setEnabled(enableButton);
                        }
                    };
                    selector.addPropertyChangeListener(selectorListener);
                    DialogDescriptor dd = new DialogDescriptor(
                            ssp,
                            getMsg("ListsTopComponent.selectSchemaDialog.title"),
                            true,
                            new Object[]{selectButton, DialogDescriptor.CANCEL_OPTION},
                            selectButton,
                            DialogDescriptor.DEFAULT_ALIGN,
                            HelpCtx.DEFAULT_HELP,
                            null);
                    // The dialog is modal, so this call returns only after the user closes it.
                    DialogDisplayer.getDefault().createDialog(dd).setVisible(true);
                    ListsTopComponent.this.requestActive();
                    ListsTopComponent.this.requestVisible();
                    // On Select, the first data tree of the chosen schema is shown, or null if
                    // there is none. On cancel, the previously shown tree is read back from the
                    // weak reference.
                    if (dd.getValue() == selectButton) {
                        SchemaProviderCookie selectedSchemaProvider =
                                selector.getSelectedSchemaProvider();
                        if (selectedSchemaProvider != null) {
                            DFSchema schema =
                                    selectedSchemaProvider.getSchemaProvider(true).getState().getSchema();
                            if (schema != null) {
                                List<DFDataTree> items = schema.getDataTrees().getItems();
                                if (!items.isEmpty()) {
                                    dataTree = items.get(0);
                                }
                            }
                        }
                        setDataTree(dataTree);
                    } else {
                        dataTree = ListsTopComponent.this.dataTreeRef.get();
                    }
                    // Reselects the real data tree so that the combo does not keep showing the
                    // sentinel.
                    if (dataTree != null) {
                        dataTreeCombo.setSelectedItem(dataTree);
                    }
                }
            }
        });
    }
}
