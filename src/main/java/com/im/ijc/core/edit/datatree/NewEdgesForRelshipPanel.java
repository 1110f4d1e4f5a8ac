/*
 * Provides a Swing panel where the user reviews and edits, per data tree, the edges of a
 * relationship. setData collects every data tree that has a vertex for the source or destination
 * entity of the relationship's forward direction and keys an alphabetically ordered map by those
 * trees. The tree list on the left is driven by emDataTrees. Selecting a tree creates its
 * EdgesDiffModel and shows that model's vertex hierarchy in the outline on the right, driven by
 * emEdges, fully expanded with the first node selected. Selecting a vertex fills the read-only
 * overview text. Any model change repaints the outline and fires a "valid" property change from
 * the panel. A model with no added or removed edges is dropped again when its tree loses the
 * selection.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.im.commons.ui.Colors;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.ui.spi.FilterNodeChildren;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.ListView;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;

/**
 * The public getters look up the models map, which is null until setData has run with a non-null
 * relationship, so callers need that call first.
 */
public final class NewEdgesForRelshipPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(NewEdgesForRelshipPanel.class.getName());
    /**
     * Maps a vertex to the data tree that owns it; used with Lists.transform so the source and
     * target vertex lists become data trees.
     */
    private static final Function<DFDataTree.Vertex, DFDataTree> V2T =
            new Function<DFDataTree.Vertex, DFDataTree>() {
        @Override
        public DFDataTree apply(DFDataTree.Vertex v) {
            return v.getDataTree();
        }
    };
    /**
     * Tree table showing the decorated vertex nodes of the selected tree's model; its property
     * column is set in the constructor.
     */
    private final OutlineView outlineView = new OutlineView(
            NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgesForRelshipPanel_NodesColumn"));

    // tracking current data tree selection
    @VisibleForTesting
    final ExplorerManager emDataTrees = new ExplorerManager();
    /**
     * Rebuilds the edge view whenever the data tree selection changes, which keeps the outline in
     * step with the list.
     */
    private final PropertyChangeListener emDataTreesTracker =

            new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();

            // A null property name may mean any property changed, so it is handled like a
            // selection change.
            if (name == null || "selectedNodes".equals(name)) {
                Node[] orig = (Node[]) evt.getOldValue();
                Node[] selected = (Node[]) evt.getNewValue();

                // Single selection in the list view (set in the constructor) is what keeps both
                // arrays at zero or one element.
                assert orig == null || orig.length == 0 || orig.length == 1 :
                        "orig";
                assert selected == null || selected.length == 0 || selected.length == 1 :
                        "selected";

                // A tree that lost the selection, or was swapped for a different node, gets
                // discardModel; that keeps the model if it holds added or removed edges, so
                // pending edits survive. Reselecting the same node keeps its model untouched.
                if (orig != null && orig.length == 1) {
                    if (selected == null || selected.length == 0 || orig[0] != selected[0]) {
                        ((DataTreeNode) orig[0]).discardModel();
                    }
                }

                // createModel returns the stored model or makes and registers a new one, so
                // switching back to a modified tree shows its earlier edits.
                final EdgesDiffModel model = selected != null && selected.length == 1
                        ? ((DataTreeNode) selected[0]).createModel()
                        : null;

                final Node emEdgesRootContext;
                if (model != null) {
                    // The decorator wraps the whole vertex hierarchy so the relationship's two
                    // entities are shown in italics at every level.
                    emEdgesRootContext = new EdmVertexNodeDecorator(EdgesDiffModelUi.createFor(model).getNode());
                } else {
                    emEdgesRootContext = Node.EMPTY;
                }

                emEdges.setRootContext(emEdgesRootContext);
                // Expands the full new hierarchy so all vertices are visible without clicking.
                expandNodes(emEdges.getRootContext());

                try {
                    // Selecting the first child triggers emEdgesTracker, so the overview text
                    // follows the new tree; a vetoed selection is only logged.
                    if (!emEdges.getRootContext().isLeaf()) {
                        emEdges.setSelectedNodes(new Node[]{
                                    emEdges.getRootContext().getChildren().getNodes()[0]});
                    }
                } catch (PropertyVetoException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        }
    };

    // tracking current edge selection
    private final ExplorerManager emEdges = new ExplorerManager();
    /**
     * Refreshes the overview text on every edge selection change.
     */
    private final PropertyChangeListener emEdgesTracker = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if (name == null || "selectedNodes".equals(name)) {
                updateOverview();
            }
        }
    };

    /**
     * initComponents must run first: it creates jpDataTrees and jpEdges as EmProviderPanel
     * instances bound to the two managers, which the list view and outline view then find as their
     * explorer managers. Both managers show a WaitingNode root until setData supplies data.
     */
    public NewEdgesForRelshipPanel() {
        initComponents();

        // Flat single-selection list of data trees: no popups, no drag and drop, and no traversal
        // into child nodes.
        org.openide.explorer.view.ListView lv =
                new org.openide.explorer.view.ListView();
        lv.setPopupAllowed(false);
        lv.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lv.setTraversalAllowed(false);
        lv.setDragSource(false);
        lv.setDropTarget(false);
        lv.setHorizontalScrollBarPolicy(ListView.HORIZONTAL_SCROLLBAR_NEVER);
        lv.setVerticalScrollBarPolicy(ListView.VERTICAL_SCROLLBAR_ALWAYS);

        jpDataTrees.add(lv, BorderLayout.CENTER);

        emDataTrees.addPropertyChangeListener(emDataTreesTracker);
        emDataTrees.setRootContext(new WaitingNode());

        // Pairs are property name followed by column title; here one column shows each vertex's
        // edge property.
        outlineView.setPropertyColumns(new String[]{
                    EdgesDiffModel.EdmVertex.PROP_EDGE, NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgePanelWithTree_SelectedEdge")});

        outlineView.setPopupAllowed(false);
        outlineView.setDefaultActionAllowed(false);
        outlineView.getOutline().setRootVisible(false);
        outlineView.getOutline().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        outlineView.getOutline().setDragEnabled(false);
        outlineView.setHorizontalScrollBarPolicy(ListView.HORIZONTAL_SCROLLBAR_NEVER);
        outlineView.setVerticalScrollBarPolicy(ListView.VERTICAL_SCROLLBAR_ALWAYS);
        jpEdges.add(outlineView, BorderLayout.CENTER);

        // On macOS the scroll panes and overview text area are made opaque and painted with the
        // label's background colour.
        if (Utilities.isMac()) {
            scrollOverview.setOpaque(true);
            scrollOverview.setBackground(lblErrorMessage.getBackground());
            scrollEdges.setOpaque(true);
            scrollEdges.setBackground(lblErrorMessage.getBackground());
            scrollDataTrees.setOpaque(true);
            scrollDataTrees.setBackground(lblErrorMessage.getBackground());
            txtOverview.setOpaque(true);
            txtOverview.setBackground(lblErrorMessage.getBackground());
        }

        emEdges.addPropertyChangeListener(emEdgesTracker);
        emEdges.setRootContext(new WaitingNode());
    }

    /**
     * Applies a relationship on the Swing event thread, directly when already on it, otherwise
     * queued, so callers need not be on that thread. Passing the same instance again does nothing;
     * null clears both views.
     */
    public void setData(final DFRelationship relship) {
        Runnable runInEdt = new Runnable() {
            @Override
            public void run() {
                if (NewEdgesForRelshipPanel.this.relship != relship) {
                    NewEdgesForRelshipPanel.this.relship = relship;

                    // Listeners of the previous relationship's models are removed before the map
                    // is dropped, so old models stop repainting this panel.
                    if (models != null) {
                        for (EdgesDiffModel model : models.values()) {
                            if (model != null) {
                                model.removePropertyChangeListener(modelsTrackerWeak);
                            }
                        }

                        modelsTrackerWeak = null;
                        models = null;
                    }

                    if (NewEdgesForRelshipPanel.this.relship != null) {
                        DFEntity srcEntity =
                                NewEdgesForRelshipPanel.this.relship.getForward().getSrcField().getEntity();
                        DFEntity trgEntity =
                                NewEdgesForRelshipPanel.this.relship.getForward().getDestField().getEntity();
                        List<DFDataTree.Vertex> srcVertices =
                                DIFUtilities.findUsagesInDataTrees(srcEntity);
                        List<DFDataTree.Vertex> trgVertices =
                                DIFUtilities.findUsagesInDataTrees(trgEntity);

                        // The ImmutableSet drops duplicates, so a tree holding several matching
                        // vertices, or vertices of both entities, appears once; e.g. two source
                        // vertices and one target vertex in the same tree yield one entry.
                        Set<? extends DFDataTree> dataTrees = ImmutableSet.<DFDataTree>builder().
                                addAll(Lists.transform(srcVertices, V2T)).
                                addAll(Lists.transform(trgVertices, V2T)).build();
                        // Values start as null; a model is created only when its tree is selected.
                        // LinkedHashMap keeps the alphabetical order for the list.
                        models = new LinkedHashMap<>();
                        // A fresh weak wrapper around modelsTracker for this relationship; the
                        // same instance must be used for adding and removing, as createModel and
                        // discardModel do.
                        modelsTrackerWeak = WeakListeners.propertyChange(modelsTracker, null);

                        for (DFDataTree dataTree : DFItems.alphabeticallySortedCopy(dataTrees)) {
                            models.put(dataTree, null);
                        }
                    }

                    if (models != null) {
                        emDataTrees.setRootContext(new AllModelsNode());

                        // An empty map means no data tree uses either entity, so both panels are
                        // disabled and the error label is shown.
                        if (models.isEmpty()) {
                            jpDataTrees.setEnabled(false);
                            jpEdges.setEnabled(false);
                            lblErrorMessage.setVisible(true);
                        } else {
                            jpDataTrees.setEnabled(true);
                            jpEdges.setEnabled(true);
                            lblErrorMessage.setVisible(false);
                        }

                        try {
                            // Selecting the first tree fires emDataTreesTracker, which builds that
                            // tree's model and fills the edge outline.
                            if (!emDataTrees.getRootContext().isLeaf()) {
                                emDataTrees.setSelectedNodes(new Node[]{
                                            emDataTrees.getRootContext().getChildren().getNodes()[0]});
                            }
                        } catch (PropertyVetoException ex) {
                            LOG.log(Level.INFO, null, ex);
                        }
                    } else {
                        // Reached only for a null relationship: both views are emptied and no
                        // error is shown.
                        emDataTrees.setRootContext(Node.EMPTY);
                        emEdges.setRootContext(Node.EMPTY);
                        lblErrorMessage.setVisible(false);
                    }
                }
            }
        };


        if (SwingUtilities.isEventDispatchThread()) {
            runInEdt.run();
        } else {
            SwingUtilities.invokeLater(runInEdt);
        }
    }
    /**
     * Compared by identity in setData and read by EdmVertexNodeDecorator to pick the entities to
     * highlight.
     */
    private DFRelationship relship = null;

    /**
     * Get the DDL d. trees where the new edge(s) should be added or removed.
     *
     * @return unmodifiable list of d. trees; empty if no trees are managed;
     * note that List.isEmpty recognizes an error state, ie. problem(s) to load
     * the dts.
     */
    public List<? extends DFDataTree> getManagedDataTrees() {
        // The copy keeps the map's alphabetical order and includes trees whose model was never
        // created.
        return ImmutableList.copyOf(models.keySet());
    }

    /**
     * Returns an empty list when the tree's model was never created or was discarded, as well as
     * for a tree not in the map.
     */
    public List<? extends DFRelationship.Direction> getCurrentEdges(DFDataTree dataTree) {
        EdgesDiffModel model = models.get(dataTree);
        return model == null
                ? Collections.<DFRelationship.Direction>emptyList()
                : model.getCurrentEdges();
    }

    /**
     * Same lookup as getCurrentEdges, returning the model's added edges or an empty list.
     */
    public List<? extends DFRelationship.Direction> getAddedEdges(DFDataTree dataTree) {
        EdgesDiffModel model = models.get(dataTree);
        return model == null
                ? Collections.<DFRelationship.Direction>emptyList()
                : model.getAddedEdges();
    }

    /**
     * Same lookup as getCurrentEdges, returning the model's removed edges or an empty list.
     */
    public List<? extends DFRelationship.Direction> getRemovedEdges(DFDataTree dataTree) {
        EdgesDiffModel model = models.get(dataTree);
        return model == null
                ? Collections.<DFRelationship.Direction>emptyList()
                : model.getRemovedEdges();
    }
    /**
     * A null value means no model exists for that tree yet, or its unmodified model was discarded.
     */
    @VisibleForTesting
    Map<DFDataTree, EdgesDiffModel> models; // keys == managed data trees
    /**
     * Weak wrapper registered on every model; it is replaced on each setData that sets a non-null
     * relationship.
     */
    private PropertyChangeListener modelsTrackerWeak;
    /**
     * With null old and new values PropertyChangeSupport always delivers the "valid" event, so
     * listeners re-check the panel on every model change.
     */
    private final PropertyChangeListener modelsTracker = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            outlineView.repaint();
            firePropertyChange("valid", null, null);
        }
    };

    /**
     * Reads the EdmVertex from the first selected node's lookup and formats the message from its
     * selected parent entity edge. The five arguments are child entity, parent entity, child
     * field, parent field and relationship name; a source field ID in entity Orders is passed as
     * 'Orders'.'ID'. With no selection, no vertex or no selected edge the text is cleared.
     */
    private void updateOverview() {
        // assuming single selected edge
        Node[] selectedNodes = emEdges.getSelectedNodes();

        DFRelationship.Direction direction = null;

        if (selectedNodes.length > 0) {
            EdgesDiffModel.EdmVertex vertex =
                    selectedNodes[0].getLookup().lookup(EdgesDiffModel.EdmVertex.class);

            if (vertex != null) {
                direction = vertex.getSelectedParentEntityEdge();
            }
        }

        String msg;

        if (direction != null) {
            DFField srcField = direction.getSrcField();
            DFField dstField = direction.getDestField();

            msg = NbBundle.getMessage(NewEdgesForRelshipPanel.class, "MSG_NewEdgePanel_Overview",
                    new Object[]{
                        direction.getSrcField().getEntity().getName(), // child entity
                        direction.getDestField().getEntity().getName(), // parent entity
                        "'" + srcField.getEntity().getName() + "'." + "'" + srcField.getName() + "'", // _source_ (child) field
                        "'" + dstField.getEntity().getName() + "'." + "'" + dstField.getName() + "'", // _target_ (parent) field
                        direction.getOwner().getName() // relship name
                    });
        } else {
            msg = "";
        }

        txtOverview.setText(msg);
    }

    /**
     * Depth-first expansion; getNodes(true) asks for the complete child set, so lazily built
     * children exist before the recursion visits them.
     */
    private void expandNodes(final Node n) {
        outlineView.expandNode(n);

        for (Node child : n.getChildren().getNodes(true)) {
            expandNodes(child);
        }
    }

    /**
     * Leaf placeholder with a wait icon, used as the root of both managers before setData runs.
     */
    private static final class WaitingNode extends AbstractNode {

        public WaitingNode() {
            super(Children.LEAF);

            setName(NbBundle.getMessage(
                    NewEdgesForRelshipPanel.class, "LBL_NewEdgePanelWithTree_WaitingNode"));
            setIconBaseWithExtension("com/im/ijc/core/resources/nodes/wait.png"); //NOI18N
        }
    }

    /**
     * Reads models when constructed, so it must be created after setData has filled the map; an
     * empty map gives a leaf root, which makes setData skip the initial selection.
     */
    private final class AllModelsNode extends AbstractNode {

        public AllModelsNode() {
            super(models.isEmpty() ? Children.LEAF : new AllModelsChildren());
        }
    }

    /**
     * One DataTreeNode per managed data tree, using the map's keys as the child keys.
     */
    private final class AllModelsChildren extends ChildrenKeys<DFDataTree> {

        public AllModelsChildren() {
        }

        @Override
        protected Node[] createNodes(DFDataTree key) {
            return new Node[]{
                        new DataTreeNode(key)};
        }

        @Override
        protected void addNotify() {
            // The keys are the map's key set at this moment, in its alphabetical order.
            setKeysInEDT(models.keySet());
        }

        @Override
        protected void removeNotify() {
            // Clears the keys when the children are no longer needed.
            setKeysInEDT(Collections.<DFDataTree>emptySet());
        }
    }

    /**
     * List entry for one data tree; it also listens to its own model so its label turns bold or
     * plain as edges change.
     */
    private final class DataTreeNode extends AbstractNode
            implements PropertyChangeListener {

        private final DFDataTree dataTree;

        public DataTreeNode(DFDataTree dataTree) {
            super(Children.LEAF);
            this.dataTree = dataTree;
        }

        @Override
        public Image getIcon(int type) {
            return CommonImageUtilities.findIcon(dataTree, type);
        }

        @Override
        public Image getOpenedIcon(int type) {
            return getIcon(type);
        }

        @Override
        public String getDisplayName() {
            return dataTree.getName();
        }

        /**
         * Bold when the tree's model has any added or removed edge; null falls back to the plain
         * display name.
         */
        @Override
        public String getHtmlDisplayName() {
            EdgesDiffModel model = models.get(dataTree);
            boolean modified = model != null
                    && (!model.getAddedEdges().isEmpty() || !model.getRemovedEdges().isEmpty());

            if (modified) {
                return "<b>" + getDisplayName() + "</b>";
            }

            return null;
        }

        /**
         * Creates the model only once per tree and stores it in the map, registering the
         * panel-wide tracker and this node. The display name change refreshes the bold state.
         */
        public EdgesDiffModel createModel() {
            EdgesDiffModel model = models.get(dataTree);

            if (model == null) {
                model = EdgesDiffModel.createFor(dataTree);
                models.put(dataTree, model);
                model.addPropertyChangeListener(modelsTrackerWeak);
                model.addPropertyChangeListener(this);
                fireDisplayNameChange(null, null);
            }

            return model;
        }

        /**
         * Drops the model only when it has no added and no removed edges, returning the slot to
         * null so the edge getters return empty lists for this tree.
         */
        public void discardModel() {
            EdgesDiffModel model = models.get(dataTree);

            if (model != null && model.getAddedEdges().isEmpty() && model.getRemovedEdges().isEmpty()) {
                models.put(dataTree, null);
                model.removePropertyChangeListener(modelsTrackerWeak);
                model.removePropertyChangeListener(this);
                fireDisplayNameChange(null, null);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            // Only edge changes, or an unnamed change, affect whether the label is bold.
            if (name == null || EdgesDiffModel.PROP_EDGES.equals(name)) {
                fireDisplayNameChange(null, null);
            }
        }
    }

    /**
     * Wraps an EdmVertex node, and through its children every descendant, to add highlighting.
     */
    private final class EdmVertexNodeDecorator extends FilterNode {

        public EdmVertexNodeDecorator(Node edmVertexNode) {
            super(edmVertexNode, edmVertexNode.isLeaf()
                    ? Children.LEAF
                    : new EdmVertexNodeDecoratorChildren(edmVertexNode));
        }

        @Override
        public String getHtmlDisplayName() {
            EdgesDiffModel.EdmVertex vertex = getLookup().lookup(EdgesDiffModel.EdmVertex.class);
            // Highlights vertices whose entity is the source or destination entity of the
            // relationship's forward direction.
            boolean highlight = relship.getForward().getSrcField().getEntity().equals(vertex.getEntity())
                    || relship.getForward().getDestField().getEntity().equals(vertex.getEntity());

            if (highlight) {
                return "<i>" + super.getDisplayName() + "</i>";
            } else {
                return super.getHtmlDisplayName();
            }
        }
    }

    /**
     * Wraps each child of the original node in another decorator, so the whole subtree is
     * decorated.
     */
    private final class EdmVertexNodeDecoratorChildren extends FilterNodeChildren {

        public EdmVertexNodeDecoratorChildren(Node edmVertexNode) {
            super(edmVertexNode);
        }

        @Override
        protected Node[] createNodes(Node key) {
            return new Node[]{new EdmVertexNodeDecorator(key)};
        }
    }

    /**
     * Panel exposing an ExplorerManager; explorer views placed inside it find that manager by
     * searching their parent components for a Provider.
     */
    private static final class EmProviderPanel extends JPanel
            implements ExplorerManager.Provider {

        private final ExplorerManager em;

        public EmProviderPanel(ExplorerManager em) {
            this.em = em;
        }

        @Override
        public ExplorerManager getExplorerManager() {
            return em;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lblErrorMessage = new JLabel();
        scrollOverview = new JScrollPane();
        txtOverview = new JTextArea();
        scrollEdges = new JScrollPane();
        jpEdges = new EmProviderPanel(emEdges);
        scrollDataTrees = new JScrollPane();
        jpDataTrees = new EmProviderPanel(emDataTrees);
        lblDataTrees = new JLabel();
        lblDataTreeChildEntities = new JLabel();
        lblDataTreesHint = new JLabel();
        jbReset = new JButton();

        // Error text shown only when no data tree uses the relationship's entities.
        lblErrorMessage.setForeground(Colors.NB_ERROR_FOREGROUND);
        lblErrorMessage.setText(NbBundle.getMessage(NewEdgesForRelshipPanel.class, "ERR_NewEdgePanel"));

        scrollOverview.setBorder(null);
        scrollOverview.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollOverview.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollOverview.setFocusable(false);
        scrollOverview.setOpaque(false);
        scrollOverview.setRequestFocusEnabled(false);

        txtOverview.setEditable(false);
        txtOverview.setColumns(20);
        txtOverview.setRows(5);
        txtOverview.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The text area is disabled so it cannot be edited or focused; using the foreground colour
        // as the disabled text colour keeps it readable.
        txtOverview.setDisabledTextColor(getForeground());
        txtOverview.setEnabled(false);
        txtOverview.setFocusable(false);
        txtOverview.setOpaque(false);
        txtOverview.setRequestFocusEnabled(false);
        scrollOverview.setViewportView(txtOverview);

        // jpEdges takes the edge scroll pane's preferred size.
        jpEdges.setPreferredSize(scrollEdges.getPreferredSize());

        jpEdges.setLayout(new BorderLayout());
        scrollEdges.setViewportView(jpEdges);

        jpDataTrees.setLayout(new BorderLayout());
        scrollDataTrees.setViewportView(jpDataTrees);

        lblDataTrees.setText(NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgesForRelshipPanel_DataTrees"));

        lblDataTreeChildEntities.setText(NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgesForRelshipPanel_DataTreeEntities"));

        // Font style 2 is Font.ITALIC.
        lblDataTreesHint.setFont(new Font("Dialog", 2, 12));
        lblDataTreesHint.setText(NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgesForRelshipPanel_DataTrees_Hint"));

        jbReset.setText(NbBundle.getMessage(NewEdgesForRelshipPanel.class, "LBL_NewEdgesForRelshipPanel_DataTreeEntities_Reset"));
        jbReset.setEnabled(jpEdges.isEnabled());
        jbReset.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jbResetActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Left column holds the data tree label, the hint and the tree list; right column holds
        // the reset button, the entities label, the overview and the edge outline; the error label
        // spans the bottom row.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(lblErrorMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(129, 129, 129)).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblDataTrees, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(lblDataTreesHint, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)).addComponent(scrollDataTrees)).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(346, 346, 346).addComponent(jbReset)).addGroup(layout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblDataTreeChildEntities, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(scrollOverview, GroupLayout.Alignment.TRAILING).addComponent(scrollEdges, GroupLayout.Alignment.TRAILING)))).addContainerGap()))));
        // Both labels share a baseline; on the right the edge outline, reset button and a growing
        // overview stack vertically, on the left the tree list sits above its hint, with the error
        // label below both.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblDataTrees).addComponent(lblDataTreeChildEntities)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(scrollEdges, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jbReset).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(scrollOverview, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(scrollDataTrees).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblDataTreesHint))).addGap(18, 18, 18).addComponent(lblErrorMessage).addContainerGap()));
    }

	/**
	 * createModel makes sure the selected tree has a model before resetting it; with no single
	 * tree selected nothing happens.
	 */
	private void jbResetActionPerformed(ActionEvent evt) {
		Node[] selected = emDataTrees.getSelectedNodes();
		final EdgesDiffModel model =
				selected.length == 1
				? ((NewEdgesForRelshipPanel.DataTreeNode) selected[0]).createModel()
				: null;
		
		if (model != null) {
			model.reset();
		}
	}

	/**
	 * All components below are created and configured in initComponents.
	 */
	private JButton jbReset;
	private JPanel jpDataTrees;
	private JPanel jpEdges;
	private JLabel lblDataTreeChildEntities;
	private JLabel lblDataTrees;
	private JLabel lblDataTreesHint;
	private JLabel lblErrorMessage;
	private JScrollPane scrollDataTrees;
	private JScrollPane scrollEdges;
	private JScrollPane scrollOverview;
	private JTextArea txtOverview;
}
