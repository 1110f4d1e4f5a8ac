/*
 * Builds and maintains a Swing tree editor for a composite query expression over a data tree, and
 * turns the edited tree back into an expression. Composite nodes hold an AND/OR operator tied to a
 * data-tree vertex, summary nodes wrap one term and own a single details node whose widget is
 * created lazily, and count nodes hold an entity count term. fillQuery turns an expression into
 * nodes, while buildQuery and getQuery walk the nodes back into an expression that records each
 * node's data-tree path and expanded state in its options. Data-tree events, widget edits and menu
 * actions change the nodes, refresh the error state and notify change listeners, unless
 * isUpdatingQuery is set. getComponent must run before the other public methods, since it creates
 * the tree they all use.
 */
package com.im.ijc.core.query;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.chemaxon.dif.query.ui.api.QueryFactories;
import com.chemaxon.dif.query.ui.spi.AbstractQueryWidget;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.menu.HugeJMenu;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.util.DIFUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Extends ComponentAdapter so that it can listen to resizes of its own root panel and reinstall
 * the tree UI, which sizes rows from the panel width.
 */
public class AdvancedQueryUIBuilder extends ComponentAdapter {

    private static final Logger LOG = Logger.getLogger(AdvancedQueryUIBuilder.class.getName());
    /**
     * The tick, red cross and grey cross mark summary rows that are valid, have errors, or use the
     * IGNORE operator.
     */
    private static final Icon ICON_VALID = new ImageIcon(ImageUtilities.loadImage("com/im/df/resources/icons/green-tick.gif"));
    private static final Icon ICON_INVALID = new ImageIcon(ImageUtilities.loadImage("com/im/df/resources/icons/red-cross.gif"));
    private static final Icon ICON_IGNORED = new ImageIcon(ImageUtilities.loadImage("com/im/df/resources/icons/grey-cross.gif"));
    /**
     * Option key under which each composite and summary term records whether its row was expanded;
     * fillQuery reads it back to restore the layout, and a missing key means expanded.
     */
    private static final String QUERY_BUILDER_NODE_EXPANDED = "QueryBuilder.NodeExpanded"; //NOI18N
    /**
     * White tree background; it is also the border line color used when the theme's line color is
     * itself light gray and matches the background.
     */
    private static final Color BG_COLOR = Color.WHITE;
    /**
     * Fallback border line color for when the theme's tree line color equals the tree background
     * and would make widget borders invisible.
     */
    private static final Color LINE_COLOR = Color.LIGHT_GRAY;
    private JPanel rootPanel;
    /**
     * While true, fireChangeEvent does nothing, so a bulk rebuild or a multi-step menu action
     * produces no change events or a single event at its end.
     */
    private boolean isUpdatingQuery;
    private final DFDataTree dataTree;
    private final Object dtListenerRef;
    private JTree tree;
    private Border normalWidgetBorder;
    private Border selectedWidgetBorder;
    /**
     * The first errors found by the last error check; null when no node reports errors.
     */
    private TermErrors errors;
    /**
     * A set, so adding the same listener twice still gives it one notification per change.
     */
    private final Set<ChangeListener> changeListeners;
    /**
     * Icons keyed by item id; a null icon is stored too, but because get returns null for it, the
     * lookup is repeated next time.
     */
    private final Map<String, ImageIcon> iconMap = new HashMap<>();
    /**
     * Kept in a field because fillQuery removes it while it rebuilds the nodes and adds it back
     * afterwards.
     */
    private MyTreeExpansionListener treeExpansionListener;

    /**
     * Only prepares the borders and subscribes to the data tree; the Swing tree and panel are not
     * created until getComponent.
     */
    public AdvancedQueryUIBuilder(DFDataTree dataTree) {
        this.dataTree = dataTree;
        this.changeListeners = new HashSet<>();
        defineBorders();
        dtListenerRef = DIFUtilities.registerListenerToDataTree(dataTree, new DataTreeListener());
    }

    /**
     * Picks the border line color from the look and feel. If the theme's tree line color equals
     * its tree background, the border would be invisible, so it switches to light gray; if the
     * theme color already is light gray, it switches to white. Example: line white and background
     * white gives light gray, while line light gray and background light gray gives white.
     */
    private void defineBorders() {
        Color lineColor = UIManager.getColor("Tree.line"); //NOI18N
        Color bgColor = UIManager.getColor("Tree.background"); //NOI18N
        if (lineColor != null && lineColor.equals(bgColor)) {
            if (lineColor.equals(LINE_COLOR)) {
                lineColor = BG_COLOR;
            } else {
                lineColor = LINE_COLOR;
            }
        }
        // Both borders total four pixels per side (a 1px line with 3px padding, or a 2px line with
        // 2px padding), so a widget keeps its size and content position when selection swaps one
        // border for the other.
        normalWidgetBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(lineColor, 1),
                BorderFactory.createEmptyBorder(3, 3, 3, 3));
        selectedWidgetBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(lineColor, 2),
                BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    /**
     * Returns the errors stored by the latest error check, which the menu actions, clicks and
     * widget changes refresh.
     */
    public TermErrors getErrors() {
        return errors;
    }

    /**
     * Swaps the empty-query label for the tree only when the tree is not already shown. It
     * reinstalls the tree UI so that row widths are measured against the panel, and it selects the
     * root row.
     */
    private void showTree() {
        if (!tree.isShowing()) {
            rootPanel.removeAll();
            rootPanel.add(tree);
            registerUI();
            tree.setSelectionRow(0);
        }
    }

    /**
     * Reverse of showTree: puts a new empty-query label in the panel only if the tree is currently
     * on screen.
     */
    private void showEmpty() {
        if (tree.isShowing()) {
            rootPanel.removeAll();
            rootPanel.add(createNoQueryPanel());
        }
    }

    /**
     * Creates the panel, tree, renderer, editor, mouse handling and delete key binding once, on
     * the first call, and returns the same panel afterwards. The panel always starts with the
     * empty-query label; the tree replaces it when fillQuery receives a real query or when the
     * user adds a field.
     */
    public JComponent getComponent() {
        if (rootPanel == null) {
            rootPanel = new JPanel();
            rootPanel.setLayout(new BorderLayout());
            rootPanel.addComponentListener(this);
            JComponent initial = createNoQueryPanel();
            CompositeQueryNode root = createNewQueryTree();
            // With asksAllowsChildren true, the model treats a node as a leaf when it does not
            // allow children, so details nodes, which are built with allowsChildren false, are the
            // only leaves the model reports.
            DefaultTreeModel model = new DefaultTreeModel(root, true);
            tree = new QTree(model);
            tree.setBackground(BG_COLOR);
            QueryTreeCellRenderer renderer = new QueryTreeCellRenderer();
            tree.setCellRenderer(renderer);
            QueryTreeCellEditor editor = new QueryTreeCellEditor(tree);
            tree.setCellEditor(editor);
            tree.setEditable(true);
            // A row height of 0 makes each row take its renderer's preferred height, which the
            // tall widget rows need.
            tree.setRowHeight(0);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.setRootVisible(true);
            tree.setShowsRootHandles(false);
            // Handles right-click menus and left-click selection; QTreeUI adds separate press
            // handling for the blank area to the right of each row.
            tree.addMouseListener(new TreeMouseAdapter());
            tree.setSelectionRow(0);
            treeExpansionListener = new MyTreeExpansionListener();
            tree.addTreeExpansionListener(treeExpansionListener);
            //put the delete key action into the tree
            tree.getInputMap(JTree.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"),
                            "delete");
            // The DELETE key runs RemoveNodeAction whenever focus is anywhere inside the tree,
            // including inside an editing widget.
            tree.getActionMap().put("delete", new RemoveNodeAction());
            rootPanel.add(initial, BorderLayout.CENTER);
        }
        return rootPanel;
    }

    /**
     * Builds the grey centred label shown when there is no query; a right-click on it opens the
     * menu for the current root node.
     */
    private JComponent createNoQueryPanel() {
        Color usualWindowBkg = UIManager.getColor("window"); //NOI18N

        JLabel label = new JLabel();
        label.setText(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "MSG_emptyQuery")); // NOI18N
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setEnabled(false);
        label.setForeground(Color.GRAY);
        // Falls back to the tree background when the look and feel defines no "window" color.
        label.setBackground(usualWindowBkg != null ? usualWindowBkg : BG_COLOR);
        label.setOpaque(true);
        label.addMouseListener(new InitialPanelMouseAdapter());
        return label;
    }

    /**
     * A fresh root is an empty AND composite at the data tree's root vertex.
     */
    private CompositeQueryNode createNewQueryTree() {
        VertexPlusPath item = VertexPlusPath.find(dataTree.getRootVertex());
        return new CompositeQueryNode(Operators.AND, item);
    }

    /**
     * Walks incoming edges from the given edge up to the root and inserts each direction at the
     * front, so the list ends up ordered from the root. Example: for root→A→B, starting at the
     * edge A→B adds dirAB, then the edge root→A puts dirRA before it, giving [dirRA, dirAB].
     */
    private static void buildPath(List<Direction> path, Edge edge) {
        Direction dir = edge.getRelationshipDir();
        path.add(0, dir);
        Vertex origin = edge.getOrigin();
        Edge incoming = origin.getIncomingEdge();
        if (incoming != null) {
            buildPath(path, incoming);
        }
    }

    /**
     * Drops cached VertexPlusPath entries whose vertex is invalid, or whose vertex is valid but
     * has no data tree or an invalid one. The keys are copied first so that entries can be removed
     * while the loop runs.
     */
    public static void clearReferences() {
        List<Vertex> vertices = new ArrayList<>(VertexPlusPath.ITEMS.keySet());
        for (Vertex vertex : vertices) {
            DFDataTree dataTree = vertex.getDataTree();
            if (vertex.isValid()) {
                if (dataTree == null || !vertex.getDataTree().isValid()) {
                    VertexPlusPath.ITEMS.remove(vertex);
                }
            } else {
                VertexPlusPath.ITEMS.remove(vertex);
            }
        }
    }

    // forces a reload of the query
    public void reloadQuery() {
        DFTermExpression query = buildQuery();
        fillQuery(query);
    }

    /**
     * Replaces the whole node tree with one built from the query. Editing is stopped first so that
     * an open widget is not left attached to nodes that are about to be discarded. The expansion
     * listener is detached so that the expand calls made during the rebuild do not fire change
     * events. A null or all-data query leaves an empty AND root and shows the empty-query label.
     */
    public void fillQuery(DFTermExpression query) {
        this.isUpdatingQuery = true;
        try {
            this.tree.stopEditing();
            tree.removeTreeExpansionListener(treeExpansionListener);
            VertexPlusPath item = VertexPlusPath.find(dataTree.getRootVertex());
            if (query != null && !query.isAllData()) {
                DFOperator op = query.getOperator();
                DFTermExpression queryRoot;
                // The root must be an AND or OR composite, so any other top-level term is wrapped
                // in a one-operand AND. Example: a single term "x > 5" becomes AND(x > 5).
                if (op != Operators.AND && op != Operators.OR) {
                    List<DFTermExpression> childExpressions = new ArrayList<>();
                    childExpressions.add(query);
                    queryRoot = QueryFactories.createCompositeQueryTerm(
                            Operators.AND, childExpressions, null);
                } else {
                    queryRoot = query;
                }
                // The root always sits at the data tree's root vertex; any path stored in the root
                // term's options is not read here.
                CompositeQueryNode rootNode = new CompositeQueryNode(queryRoot.getOperator(), item);
                DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                model.setRoot(rootNode);
                // The root is expanded before its children are added, so that their own expand or
                // collapse calls act on rows that are visible.
                setNodeExpanded(rootNode, true);
                for (DFTerm term : queryRoot.getOperands()) {
                    DFTermExpression kid = (DFTermExpression) term;
                    // All-data operands and terms whose field is no longer valid are skipped with
                    // a warning rather than turned into nodes.
                    if (!kid.isAllData() && isTermApplicable(kid)) {
                        fillQuery(rootNode, kid);
                    } else {
                        LOG.log(Level.WARNING,
                                "Query term is no longer valid and will be ignored: {0}", //NOI18N
                                kid.toString());
                    }
                }
                // After a rebuild the selection returns to the root row; on the first display
                // showTree selects the root as well.
                tree.setSelectionRow(0);
                showTree();
            } else {
                // The empty case still installs a new root, so the nodes from any earlier query
                // are discarded.
                CompositeQueryNode rootNode = new CompositeQueryNode(Operators.AND, item);
                DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                model.setRoot(rootNode);
                showEmpty();
            }
            tree.addTreeExpansionListener(treeExpansionListener);
        } finally {
            this.isUpdatingQuery = false;
        }
    }

    private void setNodeExpanded(QueryNode node, boolean expanded) {
        TreePath newPath = new TreePath(node.getPath());
        if (expanded) {
            tree.expandPath(newPath);
        } else {
            tree.collapsePath(newPath);
            LOG.finest("collapsed path");
        }
    }

    /**
     * Recursively adds the nodes for one term under a parent. A term that is not AND or OR becomes
     * a summary node, which creates its own details child. An AND or OR term becomes a composite
     * at the vertex named by its stored dataTreePath, and its children are filled in turn. A
     * composite with no operands, or whose first operand is all-data, is dropped together with all
     * of its operands, and so is one whose path no longer resolves in the current data tree.
     */
    private void fillQuery(CompositeQueryNode parent, DFTermExpression query) {
        QueryNode nodeCreated;
        DFOperator op = query.getOperator();
        if (op != Operators.AND && op != Operators.OR) {
            QuerySummaryNode node = new QuerySummaryNode(query);
            ((DefaultTreeModel) tree.getModel()).insertNodeInto(
                    node, parent, parent.getChildCount());
            nodeCreated = node;
        } else {
            List<DFTerm> kids = query.getOperands();
            if (kids.isEmpty()) {
                return;
            }
            DFTerm firstOperand = kids.get(0);
            if (firstOperand instanceof DFTermExpression firstOperandExpression) {
                if (firstOperandExpression.isAllData()) {
                    return;
                }
            }
            // CompositeQueryNode.buildQueryTerm writes this option; a missing or empty path means
            // the composite belongs to the root vertex.
            Direction[] path = (Direction[]) query.getOptions().get("dataTreePath"); //NOI18N
            VertexPlusPath vpp;
            if (path == null || path.length == 0) {
                vpp = VertexPlusPath.find(dataTree.getRootVertex());
            } else {
                // The entity is taken from the last direction of the path itself, so it can still
                // be named in the warning when the vertex can no longer be found.
                DFEntity ety = findLeafEntity(path);
                DFDataTree.Vertex vertex = findLeafVertex(path);
                if (vertex == null) {
                    LOG.log(Level.WARNING,
                            "Entity from query is no longer valid and will be ignored: {0}", //NOI18N
                            ety.getName());
                    return; // invalid term
                }
                vpp = VertexPlusPath.find(vertex);
            }
            CompositeQueryNode cqn = new CompositeQueryNode(query.getOperator(), vpp);
            ((DefaultTreeModel) tree.getModel()).insertNodeInto(
                    cqn, parent, parent.getChildCount());
            for (DFTerm term : kids) {
                // Every operand of a composite is assumed to be a DFTermExpression; another
                // operand type would fail this cast.
                DFTermExpression kid = (DFTermExpression) term;
                if (isTermApplicable(kid)) {
                    fillQuery(cqn, kid);
                } else {
                    LOG.log(Level.WARNING,
                            "Query term is no longer valid and will be ignored: {0}", //NOI18N
                            kid.toString());
                }
            }
            nodeCreated = cqn;
        }
        // Summary and composite nodes both report isLeaf false, so the stored expansion state is
        // always applied here; a missing option means expanded.
        if (!nodeCreated.isLeaf()) {
            Boolean expand = (Boolean) query.getOptions().get(QUERY_BUILDER_NODE_EXPANDED);
            if (expand == null) {
                expand = Boolean.TRUE;
            }
            setNodeExpanded(nodeCreated, expand.booleanValue());
        }
    }

    /**
     * Follows the path from the root vertex. At each step it takes the first edge whose
     * relationship is the same object as the owner of that step's direction; the direction itself
     * is not compared. Returns null for an empty path, or as soon as a step has no matching edge,
     * as happens when a relationship has been removed.
     */
    private Vertex findLeafVertex(Direction[] path) {
        if (path.length == 0) {
            return null;
        }
        Vertex treeVertex = dataTree.getRootVertex();
        for (Direction dir : path) {
            DFRelationship pathRel = dir.getOwner();
            List<Edge> edges = treeVertex.getEdges();
            boolean found = false;
            for (Edge edge : edges) {
                if (edge.getRelationshipDir().getOwner() == pathRel) {
                    treeVertex = edge.getDestination();
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        return treeVertex;
    }

    /**
     * A term with no single field, such as a composite, always counts as applicable; a term that
     * has a field is applicable only while that field is valid.
     */
    private boolean isTermApplicable(DFTermExpression term) {
        DFField field = DFTermExpressions.getField(term);
        return field == null ? true : field.isValid();
    }

    /**
     * Requires a non-empty path; the only caller has already handled the empty case.
     */
    private DFEntity findLeafEntity(Direction[] path) {
        Direction lastDir = path[path.length - 1];
        return lastDir.getDestField().getEntity();
    }

    /**
     * Returns the query for running: the built expression with every IGNORE term removed, or
     * ALL_DATA when there is nothing to build. buildQuery, by contrast, keeps ignored terms so
     * that a reload can show them again.
     */
    public DFTermExpression getQuery() {
        DFTermExpression query = buildQuery();
        return fixQueryForExecution(query);
    }

    /**
     * Builds the expression from the root node. Summary nodes store their rebuilt term as a side
     * effect, and count nodes expand their own row.
     */
    protected DFTermExpression buildQuery() {
        LOG.fine("Building query"); //NOI18N
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        CompositeQueryNode root = (CompositeQueryNode) model.getRoot();
        return root.getQuery();
    }

    /**
     * A null query means all data; anything else is logged and stripped of ignored terms.
     */
    private static DFTermExpression fixQueryForExecution(DFTermExpression query) {
        if (query == null) {
            LOG.fine("No query specified"); //NOI18N
            query = DFTermExpression.ALL_DATA;
        } else {
            LOG.log(Level.FINE, "Query:\n{0}\n", query);
            query = optimizeQuery(query);
        }
        return query;
    }

    /**
     * Recursively removes IGNORE terms and rebuilds each AND or OR with its original options.
     * Operands that are not expressions are dropped, and composites that become empty are kept.
     * Example: AND(a, IGNORE b, OR(IGNORE c)) becomes AND(a, OR()). Returns null only when the
     * given term itself is IGNORE.
     */
    private static DFTermExpression optimizeQuery(DFTermExpression query) {
        DFOperator op = query.getOperator();
        if (op == Operators.IGNORE) {
            return null;
        }
        if (op == Operators.AND || op == Operators.OR) {
            List<DFTermExpression> newItems = new ArrayList<>();
            List<DFTerm> oldItems = query.getOperands();
            for (DFTerm next : oldItems) {
                if (next instanceof DFTermExpression) {
                    DFTermExpression nue = optimizeQuery((DFTermExpression) next);
                    if (nue != null) {
                        newItems.add(nue);
                    }
                }
            }
            return Operators.isAndOr(op) ? DFTermsFactory.createExprAndOr(op, newItems, query.getOptions()) : null;
        } else {
            return query;
        }
    }

    /**
     * Prefers the errors of the widget that has just changed; if it has none, takes the first
     * errors found anywhere in the tree, in child order.
     */
    private void findFirstErrrors(AbstractQueryWidget widget) {
        TermErrors errs = widget.getErrors();
        if (errs != null && errs.hasErrors()) {
            errors = errs;
        } else {
            QueryNode node = (QueryNode) tree.getModel().getRoot();
            errors = node.findFirstErrors();
        }
    }

    /**
     * Checks the given node's subtree first and falls back to the whole tree, so the stored errors
     * describe the clicked or new node when it has problems. A null result means that no node
     * reports errors.
     */
    private void findFirstErrors(QueryNode node) {
        TermErrors errs = null;
        if (node != null) {
            errs = node.findFirstErrors();
        }
        if (errs == null) {
            LOG.fine("Node is OK. Checking whole tree"); //NOI18N
            QueryNode root = (QueryNode) tree.getModel().getRoot();
            errs = root.findFirstErrors();
        }
        errors = errs;
    }

    /**
     * Does nothing while isUpdatingQuery is set. Otherwise every registered listener receives the
     * same event, whose source is this builder.
     */
    private void fireChangeEvent() {
        if (!isUpdatingQuery) {
            Iterator<ChangeListener> it = changeListeners.iterator();
            ChangeEvent e = new ChangeEvent(this);
            while (it.hasNext()) {
                it.next().stateChanged(e);
            }
        }
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Reacts to data-tree property changes, which may arrive on any thread, by replaying them on
     * the event dispatch thread.
     */
    private class DataTreeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            UIUtilities.invokeInAwtOrLater(() -> {
                propertyChangeInEDT(evt);
            });
        }

        /**
         * Handles "fields" and "edges" changes and ignores all other properties. In both cases an
         * empty query needs no adjustment, and editing is stopped before any node is touched.
         */
        private void propertyChangeInEDT(PropertyChangeEvent evt) {
            String prop = evt.getPropertyName();
            if ("fields".equals(prop)) { //NOI18N
                DFTermExpression query = buildQuery();
                if (query == null || query.getOperands().isEmpty()) {
                    return;
                }
                tree.stopEditing();
                @SuppressWarnings("unchecked")
                List<DFField> old = (List<DFField>) evt.getOldValue();
                @SuppressWarnings("unchecked")
                List<DFField> nue = (List<DFField>) evt.getNewValue();
                // Only a shrinking field list is handled. The removed fields are the old list
                // minus the new one. Example: old [a, b, c] and new [a, c] leave [b], and every
                // summary node whose term uses b is removed. Errors are refreshed and listeners
                // notified only if something was actually removed.
                if (nue.size() < old.size()) { //only deleted fields catered for
                    boolean changed = false;
                    List<DFField> missing = new ArrayList<>(old);
                    missing.removeAll(nue);
                    for (DFField field : missing) {
                        boolean c = removeTermsUsingField(field);
                        // Sets the flag if any removal changed the tree; once it is set it stays
                        // set.
                        if (!changed && c) {
                            changed = true;
                        }
                    }
                    if (changed) {
                        findFirstErrors((QueryNode) tree.getModel().getRoot());
                        fireChangeEvent();
                    }
                }
            } else if ("edges".equals(prop)) { //NOI18N
                LOG.fine("Edges changed - advanced query may need adjusting"); //NOI18N
                DFTermExpression query = buildQuery();
                if (query == null || query.getOperands().isEmpty()) {
                    return;
                }
                tree.stopEditing();
                @SuppressWarnings("unchecked")
                List<Edge> oldEdges = (List<Edge>) evt.getOldValue();
                @SuppressWarnings("unchecked")
                List<Edge> newEdges = (List<Edge>) evt.getNewValue();
                // A missing list or a drop in the number of edges triggers a full reload, which
                // discards composites whose path no longer resolves; added edges leave the tree
                // unchanged.
                if (oldEdges == null || newEdges == null || oldEdges.size() > newEdges.size()) {
                    reloadQuery();
                }
            }
        }
    }

    /**
     * Walks the tree with a visitor that removes every summary node whose term uses the given
     * field, and reports whether any node was removed. A one-element array holds that result
     * because the anonymous visitor can only capture effectively final locals. Details and count
     * nodes are left untouched.
     */
    private boolean removeTermsUsingField(DFField field) {
        LOG.log(Level.FINE, "Removing uses of field {0}", field.getName()); //NOI18N
        boolean[] b = new boolean[]{false};
        QueryNodeVisitor visitor = new QueryNodeVisitor() {
            @Override
            public void visit(QuerySummaryNode node) {
                DFTermExpression query = node.getQuery();
                DFField fieldFromQuery = DFTermExpressions.getField(query);
                if (field.equals(fieldFromQuery)) {
                    ((DefaultTreeModel) tree.getModel()).removeNodeFromParent(node);
                    b[0] = true;
                }
            }

            @Override
            public void visit(QueryDetailsNode node) {
                //do nothing
            }

            @Override
            public void visit(CompositeQueryNode node) {
                // Children are visited from last to first, so removing one does not shift the
                // indices still to be visited. Example: with children [s0, s1, s2], removing s2 at
                // index 2 leaves s0 and s1 at 0 and 1.
                for (int i = node.getChildCount() - 1; i >= 0; i--) {
                    QueryNode child = (QueryNode) node.getChildAt(i);
                    child.accept(this);
                }
            }

            @Override
            public void visit(QueryCountNode node) {
                //do nothing
            }
        };
        ((QueryNode) tree.getModel().getRoot()).accept(visitor);
        return b[0];
    }

    /**
     * Common base for all rows. Subclasses build their own term and report their first errors, and
     * getQuery adds the row's expanded state to the options of non-leaf terms.
     */
    abstract class QueryNode extends DefaultMutableTreeNode {

        QueryNode(Object userObject, boolean b) {
            super(userObject, b);
        }

        public abstract void accept(QueryNodeVisitor visitor);

        protected abstract DFTermExpression buildQueryTerm();

        public abstract TermErrors findFirstErrors();

        /**
         * Returns null when the node builds no term, and returns a leaf's term unchanged. For
         * other nodes it returns a copy of the term whose expanded option matches the tree, when
         * the stored value disagrees. The values are compared by identity with Boolean.TRUE and
         * Boolean.FALSE, which matches what autoboxing of a boolean puts into the map. Example: a
         * collapsed row whose term lacks the key gets a copy with the key set to false.
         */
        public DFTermExpression getQuery() {
            DFTermExpression qt = buildQueryTerm();
            if (qt == null) {
                return null;
            }
            if (isLeaf()) {    //LEAF
                return qt;
            }
            TreePath treePath = new TreePath(getPath());
            boolean expanded = tree.isExpanded(treePath);
            Map<String, Object> oldOptions = qt.getOptions();
            boolean needToFix = false;
            if (expanded) {
                if (oldOptions.get(QUERY_BUILDER_NODE_EXPANDED) != null
                        && oldOptions.get(QUERY_BUILDER_NODE_EXPANDED) != Boolean.TRUE) {
                    needToFix = true;
                }
            } else { //!expanded
                if (oldOptions.get(QUERY_BUILDER_NODE_EXPANDED) == null
                        || oldOptions.get(QUERY_BUILDER_NODE_EXPANDED) != Boolean.FALSE) {
                    needToFix = true;
                }
            }
            if (needToFix) {
                Map<String, Object> newOptions = new HashMap<>();
                newOptions.putAll(qt.getOptions());
                newOptions.put(QUERY_BUILDER_NODE_EXPANDED, expanded);
                return qt.changeOptions(newOptions);
            } else {
                return qt;
            }
        }
    }

    // INTERNAL NODE WHICH CONTAINS OTHER NODES BELOW (AND or OR NODE)
    class CompositeQueryNode extends QueryNode {

        /**
         * Root-first directions to this node's vertex; the root vertex has an empty array.
         */
        private final Direction[] directions;
        private final DFEntity entity;
        private final Vertex vertex;

        CompositeQueryNode(DFOperator op, VertexPlusPath etyPath) {
            super(op, true);
            this.directions = etyPath.pathFromRoot;
            this.entity = etyPath.entity;
            this.vertex = etyPath.vertex;
        }

        /**
         * Always a container, even with no children, so an empty AND or OR still gets the
         * expanded-state handling in getQuery.
         */
        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public void accept(QueryNodeVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Builds the composite from the children's terms, skipping children that build none, and
         * records the data-tree path and the current expansion in a fresh options map each time.
         */
        @Override
        public DFTermExpression buildQueryTerm() {
            List<DFTermExpression> kids = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                QueryNode kidNode = (QueryNode) getChildAt(i);
                DFTermExpression kidQuery = kidNode.getQuery();
                if (kidQuery != null) {
                    kids.add(kidQuery);
                }
            }
            DFOperator op = (DFOperator) getUserObject();
            Map<String, Object> options = new HashMap<>(5);
            options.put("dataTreePath", directions); //NOI18N
            TreePath treePath = new TreePath(getPath());
            Boolean expanded = tree.isExpanded(treePath);
            options.put(QUERY_BUILDER_NODE_EXPANDED, expanded);
            return QueryFactories.createCompositeQueryTerm(op, kids, options);
        }

        /**
         * Depth-first: returns the first child subtree that has errors, or null if none does.
         */
        @Override
        public TermErrors findFirstErrors() {
            List<TermErrors> errs = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                QueryNode kidNode = (QueryNode) getChildAt(i);
                TermErrors err = kidNode.findFirstErrors();
                if (err != null && err.hasErrors()) {
                    return err;
                }
            }
            return null;
        }
    }

    //NODE OF A SINGLE QUERY TERM WHICH CONTAINS A SUB-DETAILS NODE
    class QuerySummaryNode extends QueryNode {

        /**
         * The term is the user object, and its details child is created at once, so getFirstChild
         * is always a details node until setQuery replaces it.
         */
        QuerySummaryNode(DFTermExpression query) {
            super(query, true);
            createDetailsNode(query);
        }

        private void createDetailsNode(DFTermExpression query) {
            add(new QueryDetailsNode(query));
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public void accept(QueryNodeVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Takes the term from the details node, which reads the widget once one exists, adds the
         * row's expansion state, and stores the result back as the user object. This keeps the
         * summary text the renderer shows in step with the widget.
         */
        @Override
        public DFTermExpression buildQueryTerm() {
            QueryDetailsNode detailsNode = (QueryDetailsNode) getFirstChild();
            DFTermExpression qt = detailsNode.getQuery();
            TreePath treePath = new TreePath(getPath());
            Map<String, Object> newOptions = new HashMap<>();
            newOptions.putAll(qt.getOptions());
            newOptions.put(QUERY_BUILDER_NODE_EXPANDED, tree.isExpanded(treePath));
            DFTermExpression newQueryTerm = qt.changeOptions(newOptions);
            setUserObject(newQueryTerm);
            return newQueryTerm;
        }

        /**
         * Replaces the term only when it is a different object. The old details node and its
         * widget are discarded, and a new widget is created the next time the row is rendered. The
         * model is told about both the structure change and the node change so that the row and
         * its child are redrawn.
         */
        public void setQuery(DFTermExpression query) {
            if (query != getUserObject()) {
                removeAllChildren();
                QueryDetailsNode detailsNode = new QueryDetailsNode(query);
                add(detailsNode);
                setUserObject(query);
                if (tree != null) {
                    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                    model.nodeStructureChanged(this);
                    model.nodeChanged(this);
                    LOG.log(Level.INFO, "Updated query to {0}", query.toString()); //NOI18N
                }
            }
        }

        public QueryDetailsNode getDetailsNode() {
            return (QueryDetailsNode) getFirstChild();
        }

        @Override
        public TermErrors findFirstErrors() {
            // A summary has the same errors as its details node.
            return getDetailsNode().findFirstErrors();
        }
    }

    //SUB-DETAILS NODE WHICH HOLDS THE QUERY WIDGET
    class QueryDetailsNode extends QueryNode {

        /**
         * Created on first use by the renderer or the editor; until then the term stays in the
         * user object.
         */
        private AbstractQueryWidget widget;
        /**
         * Held in a field because the widget is given only a weak wrapper from WeakListeners; the
         * field keeps the listener alive for as long as this node exists.
         */
        private ChangeListener listener;

        QueryDetailsNode(DFTermExpression qt) {
            super(qt, false);
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        /**
         * Creates the widget on first call and returns the same one afterwards. Its preferred size
         * grows by 8 in each direction to fit the 4-pixel border on every side; for example, 200
         * by 30 becomes 208 by 38.
         */
        AbstractQueryWidget getQueryWidget() {
            if (widget == null) {
                DFTermExpression query = (DFTermExpression) getUserObject();
                widget = QueryFactories.createQueryWidget(dataTree, query);
                Dimension dim = widget.getPreferredSize();
                dim.setSize(dim.getWidth() + 8, dim.getHeight() + 8);
                widget.setBorder(normalWidgetBorder);
                widget.setPreferredSize(dim);
                listener = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent evt) {
                        // A widget edit refreshes the stored errors, notifies listeners and
                        // repaints the parent row so that its icon and summary text follow the
                        // edit.
                        findFirstErrrors(widget);
                        fireChangeEvent();
                        ((DefaultTreeModel) tree.getModel()).nodeChanged(getParent());
                    }
                };
                widget.addChangeListener(WeakListeners.change(listener, widget));
            }
            return widget;
        }

        @Override
        public void accept(QueryNodeVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Once a widget exists it is the source of the term; before that, the term from
         * construction is used.
         */
        @Override
        public DFTermExpression buildQueryTerm() {
            if (widget != null) {
                return widget.getQueryTerm();
            } else {
                return (DFTermExpression) getUserObject();
            }
        }

        /**
         * Uses the widget's own error state when there is a widget, and otherwise validates the
         * stored term against the data tree. Returns only errors that actually report problems,
         * else null.
         */
        @Override
        public TermErrors findFirstErrors() {
            TermErrors errors;
            if (widget != null) {
                errors = widget.getErrors();
            } else {
                DFTermExpression query = buildQueryTerm();
                errors = query.validate(dataTree);
            }
            if (errors != null && errors.hasErrors()) {
                return errors;
            }
            return null;
        }
    }

    //COUNT NODE
    class QueryCountNode extends QueryNode {

        public QueryCountNode(DFTermCount dtc) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Add_Count"), true); // NOI18N
        }

        @Override
        public void accept(QueryNodeVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Builds its term from the details child and expands its own row as a side effect, so that
         * row is opened each time the query is built.
         */
        @Override
        protected DFTermExpression buildQueryTerm() {
            QueryDetailsNode detailsNode = (QueryDetailsNode) getFirstChild();
            DFTermExpression qt = detailsNode.getQuery();
            TreePath treePath = new TreePath(getPath());
            tree.expandPath(treePath);
            return qt;
        }

        @Override
        public TermErrors findFirstErrors() {
            return ((QueryDetailsNode) getFirstChild()).findFirstErrors();
        }
    }

    /**
     * Stretches a widget so that it reaches the right edge of the visible area, with the row's
     * height. Example: visible x 0 and width 500, with the row starting at x 60, gives a width of
     * 440. It either sets the bounds directly or only sets the preferred size, and it does nothing
     * for row -1.
     */
    private void updatePreferredSize(boolean updateBounds, JTree tree, Component widget, int row) {
        if (row == -1) {
            return;
        }
        Rectangle visibleRec = tree.getVisibleRect();
        BasicTreeUI ui = (BasicTreeUI) tree.getUI();
        Rectangle nodeBounds = ui.getPathBounds(tree, tree.getPathForRow(row));
        Dimension d = widget.getPreferredSize();
        d.width = visibleRec.width + visibleRec.x - nodeBounds.x;
        d.height = nodeBounds.height;
        if (updateBounds) {
            widget.setBounds(nodeBounds.x, nodeBounds.y, d.width, d.height);
        } else {
            widget.setPreferredSize(d);
        }
    }

    /**
     * Chooses a rendering per node type. Composites show a text label, summaries a label with a
     * status icon, details rows the live query widget, and count rows a label with a status icon.
     */
    class QueryTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object o = node.getUserObject();
            if (node instanceof CompositeQueryNode) {
                return doCompositeNode(tree, sel, expanded, leaf, row, hasFocus, (CompositeQueryNode) node);
            } else if (node instanceof QuerySummaryNode) {
                //the query term summary
                return doQuerySummaryNode(tree, sel, expanded, leaf, row, hasFocus, (QuerySummaryNode) node);
            } else if (node instanceof QueryDetailsNode) {
                //the component displaying the term (name, operator, value) widgets
                //this widget occupies the whole line to the right
                return doQueryDetailsNode(sel, (QueryDetailsNode) node);
            } else if (node instanceof QueryCountNode) {
                return doQueryCountNode(tree, sel, expanded, leaf, row, hasFocus, (QueryNode) node);
            } else {
                return super.getTreeCellRendererComponent(tree, o, sel, expanded, leaf, row, hasFocus);
            }
        }

        private Component doQueryCountNode(JTree tree, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus,
                QueryNode node) {
            // The count row shows a tick when the count term has no errors and a red cross
            // otherwise.
            TermErrors errs = node.findFirstErrors();
            Component c = super.getTreeCellRendererComponent(tree, node.getUserObject(), sel, expanded, leaf, row, hasFocus);
            if (c instanceof JLabel l) {
                Icon icon;
                if (errs == null || !errs.hasErrors()) {
                    icon = ICON_VALID;
                } else {
                    icon = ICON_INVALID;
                }
                l.setIcon(icon);
            }
            return c;
        }

        private Component doQuerySummaryNode(JTree tree, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus,
                QueryNode node) {
            // getQuery rebuilds the term from the widget, so rendering a summary row also
            // refreshes its stored term.
            DFTermExpression qt = node.getQuery();
            TermErrors errs = node.findFirstErrors();
            // The status is 0 for valid, 1 for errors and 2 for ignored; IGNORE wins even when the
            // term also has errors.
            int valid = 0;
            if (qt.getOperator() == Operators.IGNORE) {
                valid = 2;
            } else if (errs != null && errs.hasErrors()) {
                valid = 1;
            }
            String txt = null;
            // An expanded row shows only a short description, because the widget row below shows
            // the details; a collapsed row shows the full term text, or the ignored message naming
            // the field when there is one.
            if (expanded) {
                txt = QueryFactories.getShortQueryWidgetDescription(qt);
            } else {
                if (valid == 2) {
                    DFField fld = DFTermExpressions.getField(qt);
                    if (fld != null) {
                        txt = NbBundle.getMessage(AdvancedQueryUIBuilder.class, "TXT_term_ignored",
                                fld.getName());
                    }
                    if (txt == null) {
                        txt = NbBundle.getMessage(AdvancedQueryUIBuilder.class, "TXT_unknown_term_ignored"); //NOI18N
                    }
                } else {
                    txt = qt.toString();
                }
            }
            Component c = super.getTreeCellRendererComponent(tree, txt, sel, expanded, leaf, row, hasFocus);
            if (c instanceof JLabel l) {
                Icon icon;
                switch (valid) {
                    case 0 -> icon = ICON_VALID;
                    case 1 -> icon = ICON_INVALID;
                    case 2 -> icon = ICON_IGNORED;
                    default -> icon = null;
                }
                l.setIcon(icon);
                if (sel) {
                    l.setForeground(UIManager.getColor("Tree.selectionForeground")); //NOI18N
                } else if (valid == 2) {
                    l.setForeground(AbstractQueryWidget.COLOR_INACTIVE);
                } else {
                    l.setForeground(AbstractQueryWidget.COLOR_ACTIVE);
                }
            }
            return c;
        }

        /**
         * Returns the node's own widget as the renderer. Its parts are not focusable while it is
         * only painted, and its border follows the selection.
         */
        private Component doQueryDetailsNode(boolean sel, QueryDetailsNode node) {
            AbstractQueryWidget widget = node.getQueryWidget();
            widget.setComponentsFocusable(false);
            if (sel) {
                widget.setBorder(selectedWidgetBorder);
            } else {
                widget.setBorder(normalWidgetBorder);
            }
            return widget;
        }

        /**
         * Shows just the operator when the parent composite has the same entity, and otherwise the
         * operator with the entity name. The root has no parent, so it always names its entity.
         * The default tree icon is removed.
         */
        private Component doCompositeNode(JTree tree, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus,
                CompositeQueryNode node) {
            DFOperator op = (DFOperator) node.getUserObject();
            DFEntity ety = node.entity;
            String optxt = op.toString();
            CompositeQueryNode parent = (CompositeQueryNode) node.getParent();
            String txt;
            if (parent != null
                    && parent.entity == ety) {
                txt = optxt;
            } else {
                txt = NbBundle.getMessage(AdvancedQueryUIBuilder.class, "TXT_compositeNode", optxt, ety.getName());
            }
            Component c = super.getTreeCellRendererComponent(tree, txt, sel, expanded, leaf, row, hasFocus);
            if (c instanceof JLabel l) {
                l.setIcon(null);
            }
            return c;
        }
    }

    /**
     * Right-click menu for a composite. Adding a field is always offered. Adding a detail field is
     * offered only on the root or an OR node, and only when the node's vertex has outgoing edges.
     * Operator changes and deletes are offered only while the tree is on screen, not when the menu
     * comes from the empty-query label.
     */
    private class AndOrNodeMenu extends JPopupMenu {

        private AndOrNodeMenu(final CompositeQueryNode node) {
            add(new AddFieldMenu(node, null));

            if ((tree.getModel().getRoot() == node || node.getUserObject() == Operators.OR)
                    && node.vertex.getEdges().size() > 0) {
                //allow new sub-entity only for root node  or OR nodes
                add(new AddDetailFieldMenu(node));
            }

            if (tree.isShowing()) {
                DFOperator currentOperator = (DFOperator) node.getUserObject();
                if (currentOperator == Operators.AND) {
                    add(new DFOperatorMenuItem(Operators.OR, node));
                    add(new DFOperatorNestedMenuItem(Operators.OR, node));
                } else if (currentOperator == Operators.OR) {
                    //it is possible to change OR operator to AND
                    add(new DFOperatorMenuItem(Operators.AND, node));
                    add(new DFOperatorNestedMenuItem(Operators.AND, node));
                }
                add(new DeleteTermMenuItem(node));
                if (node.getChildCount() > 0) {
                    add(new DeleteChildrenMenuItem(node));
                }
            }
        }
    }

    /**
     * Lists every vertex below the data tree root, not only those below this node's vertex, each
     * as a submenu of its count and field items.
     */
    private class AddDetailFieldMenu extends HugeJMenu {

        private AddDetailFieldMenu(final CompositeQueryNode node) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Add_detail_field"), false);
            List<VertexPlusPath> epps = new ArrayList<>();
            addAllChildVertexPlusPaths(epps, dataTree.getRootVertex());
            for (VertexPlusPath vpp : epps) {
                add(new VertexMenu(node, vpp, Operators.AND));
            }
        }
    }

    /**
     * Adds the vertices under the given one in depth-first preorder. Example: root→A→B and root→C
     * give [A, B, C].
     */
    private static void addAllChildVertexPlusPaths(List<VertexPlusPath> list, Vertex vertex) {
        List<Edge> edges = vertex.getEdges();
        for (Edge edge : edges) {
            Vertex childVertex = edge.getDestination();
            VertexPlusPath vpp = VertexPlusPath.find(childVertex);
            list.add(vpp);
            addAllChildVertexPlusPaths(list, childVertex);
        }
    }

    /**
     * Offers each queryable field of the node's entity; a chosen field is inserted after
     * afterChild when that is given. A disabled placeholder item appears when the entity has no
     * queryable field.
     */
    private class AddFieldMenu extends HugeJMenu {

        private AddFieldMenu(final CompositeQueryNode node, final QueryNode afterChild) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "MENU_AddField")); // NOI18N

            List<DFField> fields = node.entity.getFields().getItems();
            boolean isAnyFieldQueryable = false;
            for (DFField field : fields) {
                if (field.isQueryable()) {
                    add(new FieldMenuItem(node, afterChild, VertexPlusPath.find(node.vertex), field));
                    isAnyFieldQueryable = true;
                }
            }
            if (!isAnyFieldQueryable) {
                add(createNoQueryableFieldMenuItem());
            }

        }
    }

    private JMenuItem createNoQueryableFieldMenuItem() {
        JMenuItem item = new JMenuItem(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "MSG_NoQueryableField"));
        item.setEnabled(false);
        return item;
    }

    /**
     * Menu item that adds a new field term. It shows the tree, then places the new summary node
     * either directly in the composite or, when the field belongs to another vertex, inside a new
     * AND composite for that vertex. It then opens the new widget for editing and fires one change
     * event at the end.
     */
    private class FieldMenuItem extends JMenuItem implements ActionListener {

        private final CompositeQueryNode node;
        private final QueryNode afterChild;
        private final VertexPlusPath vpp;
        private final DFField field;

        private FieldMenuItem(CompositeQueryNode node, QueryNode afterChild, VertexPlusPath vpp, DFField field) {
            super(field.getName());
            this.node = node;
            this.afterChild = afterChild;
            this.vpp = vpp;
            this.field = field;
            setIcon(findIconForItem(field));
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            isUpdatingQuery = true;
            try {
                showTree();
                DFTermExpression qt = QueryFactories.createFieldOperatorValueQueryTerm(field);
                QuerySummaryNode summaryNode = new QuerySummaryNode(qt);
                DefaultTreeModel tmodel = (DefaultTreeModel) tree.getModel();
                int pos = node.getChildCount();
                // Inserts after afterChild when that node is still a child, and appends otherwise.
                // Example: with children [s0, s1] and afterChild s0, the position is 1.
                if (afterChild != null) {
                    int childPos = node.getIndex(afterChild);
                    if (childPos != -1) {
                        pos = childPos + 1;
                    }
                }
                // Identical vertex objects are expected because VertexPlusPath.find returns the
                // cached instance for each vertex.
                if (vpp.vertex == node.vertex) {
                    tmodel.insertNodeInto(summaryNode, node, pos);
                } else {
                    CompositeQueryNode child = addChildVertexNode(tmodel, node, pos, vpp);
                    tmodel.insertNodeInto(summaryNode, child, child.getChildCount());
                }
                QueryDetailsNode detailsNode = (QueryDetailsNode) summaryNode.getFirstChild();
                TreePath newPath = new TreePath(detailsNode.getPath());
                tree.expandPath(newPath);
                tree.scrollPathToVisible(newPath);
                tree.startEditingAtPath(newPath);
                tree.setSelectionRow(tree.getRowForPath(newPath));
                //embark on a trip which is meant to simulate a button click
                Rectangle bounds = tree.getPathBounds(newPath);
                if (bounds != null) {
                    MouseEvent press = new MouseEvent(tree,
                            MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                            MouseEvent.BUTTON1_MASK, bounds.x + 10, bounds.y, 1, false);
                    final MouseEvent release = new MouseEvent(tree,
                            MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                            MouseEvent.BUTTON1_MASK, bounds.x + 10, bounds.y, 1, false);
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            tree.dispatchEvent(press);
                            tree.dispatchEvent(release);
                        }
                    });
                }
                // Errors are refreshed for the new term first, then for the whole tree if it has
                // none.
                findFirstErrors(detailsNode);
            } finally {
                isUpdatingQuery = false;
                fireChangeEvent();
            }
        }
    }

    /**
     * Inserts an empty AND composite for the given vertex at the index and returns it, so that
     * callers can add the actual term inside it.
     */
    private CompositeQueryNode addChildVertexNode(DefaultTreeModel model, CompositeQueryNode node,
            int index, VertexPlusPath vpp) {
        CompositeQueryNode newNode = new CompositeQueryNode(Operators.AND, vpp);
        model.insertNodeInto(newNode, node, index);
        return newNode;
    }

    /**
     * Menu item that adds a count of the rows of a related entity.
     */
    private final class CountMenuItem extends JMenuItem implements ActionListener {

        private final CompositeQueryNode node;
        private final VertexPlusPath vpp;

        private CountMenuItem(CompositeQueryNode node, VertexPlusPath vpp) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Add_Count")); // NOI18N
            this.node = node;
            this.vpp = vpp;
            // The vertex must have an incoming edge; the menus only offer count items for vertices
            // below the root, which always have one.
            DFField destField = vpp.vertex.getIncomingEdge().getRelationshipDir().getDestField();
            setIcon(findIconForItem(destField.getEntity()));
            addActionListener(this);
        }

        /**
         * Inserts a new AND composite for the vertex as the first child of the node, puts the
         * count node first inside it, and puts the details node holding the count term under the
         * count node, then selects the details row. The count term's first operand must be a
         * DFTermCount for the count node's constructor.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            isUpdatingQuery = true;
            try {
                showTree();
                DFTermExpression qt = QueryFactories.createEntityCountStarQueryTerm(vpp.pathFromRoot);
                QueryDetailsNode newNode = new QueryDetailsNode(qt);
                QueryCountNode countNode = new QueryCountNode((DFTermCount) qt.getOperands().get(0));
                DefaultTreeModel tmodel = (DefaultTreeModel) tree.getModel();
                CompositeQueryNode child = addChildVertexNode(tmodel, node, 0, vpp);
                tmodel.insertNodeInto(countNode, child, 0);
                tmodel.insertNodeInto(newNode, countNode, 0);
                TreePath selectionPath = new TreePath(newNode.getPath());
                tree.scrollPathToVisible(selectionPath);
                tree.setSelectionPath(selectionPath);
                findFirstErrors(newNode);
                tree.repaint();
            } finally {
                isUpdatingQuery = false;
                fireChangeEvent();
            }
        }
    }

    /**
     * Submenu for one related entity: the count item first, then one item per queryable field, or
     * a disabled placeholder when there are none.
     */
    private class VertexMenu extends HugeJMenu {

        private VertexMenu(CompositeQueryNode node, final VertexPlusPath vpp, DFOperator op) {
            super(vpp.entity.getName());
            setIcon(findIconForItem(vpp.entity));
            add(new CountMenuItem(node, vpp));
            List<DFField> fields = vpp.entity.getFields().getItems();
            boolean isAnyFieldQueryable = false;
            for (DFField field : fields) {
                if (field.isQueryable()) {
                    add(new FieldMenuItem(node, null, vpp, field));
                    isAnyFieldQueryable = true;
                }
            }
            if (!isAnyFieldQueryable) {
                add(createNoQueryableFieldMenuItem());
            }
        }
    }

    /**
     * Menu item that appends an empty nested AND or OR composite at the same vertex as the node
     * and selects it.
     */
    private class DFOperatorNestedMenuItem extends JMenuItem implements ActionListener {

        private final CompositeQueryNode node;
        private final DFOperator op;

        private DFOperatorNestedMenuItem(DFOperator op, CompositeQueryNode node) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Add_element", op.getDisplayName()));
            this.node = node;
            this.op = op;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            isUpdatingQuery = true;
            try {
                CompositeQueryNode newNode = new CompositeQueryNode(op, 
                        VertexPlusPath.find(node.vertex));
                DefaultTreeModel tmodel = (DefaultTreeModel) tree.getModel();
                tmodel.insertNodeInto(newNode, node, node.getChildCount());
                TreePath selectionPath = new TreePath(newNode.getPath());
                tree.scrollPathToVisible(selectionPath);
                tree.setSelectionPath(selectionPath);
                findFirstErrors(newNode);
            } finally {
                isUpdatingQuery = false;
                fireChangeEvent();
            }
        }
    }

    /**
     * The summary row's menu: adding a field inserts it right after this row in its parent
     * composite, or deleting the row.
     */
    private class SummaryNodeMenu extends JPopupMenu {

        private SummaryNodeMenu(QueryNode node) {
            CompositeQueryNode parent = ((CompositeQueryNode) node.getParent());
            add(new AddFieldMenu(parent, node));
            add(new DeleteTermMenuItem(node));
        }
    }

    private class DeleteNodeMenu extends JPopupMenu {

        private DeleteNodeMenu(QueryNode node) {
            add(new DeleteTermMenuItem(node));
        }
    }

    private class DeleteTermMenuItem extends JMenuItem implements ActionListener {

        private final QueryNode node;

        private DeleteTermMenuItem(QueryNode node) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Delete")); // NOI18N
            this.node = node;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            removeNodeFromTree(node);
        }
    }

    /**
     * Deleting the root clears the whole query through fillQuery and shows the empty label.
     * Deleting a details row removes its parent row instead. The next selection is the next
     * sibling, else the previous one, else the parent; an expanded summary chosen this way hands
     * the selection to its details row. The path is computed before removal, while the node is
     * still attached. The finally block resets the flag and fires one change event on every call.
     */
    private QueryNode removeNodeFromTree(QueryNode node) {
        try {
            DefaultTreeModel tmodel = (DefaultTreeModel) this.tree.getModel();
            if (tmodel == null) {
                return null;
            }
            if (node == tmodel.getRoot()) {
                fillQuery(DFTermExpression.ALL_DATA);
                return null;
            }
            if (node instanceof QueryDetailsNode) {
                node = (QueryNode) node.getParent();
            }
            this.tree.stopEditing();
            QueryNode parent = (QueryNode) node.getParent();
            QueryNode nodeToSelect;
            if (parent != null) {
                //select the next sibling, else the previous one, else the parent
                nodeToSelect = (QueryNode) parent.getChildAfter(node);
                if (nodeToSelect == null) {
                    nodeToSelect = (QueryNode) parent.getChildBefore(node);
                    if (nodeToSelect == null) {
                        nodeToSelect = parent;
                    }
                }
            } else {
                //the node has no parent so select the root node
                nodeToSelect = (QueryNode) tmodel.getRoot();
            }
            if (nodeToSelect instanceof QuerySummaryNode) {
                if (this.tree.isExpanded(new TreePath(nodeToSelect.getPath()))) {
                    if (nodeToSelect.getChildCount() > 0) {
                        nodeToSelect = (QueryNode) nodeToSelect.getFirstChild();
                    }
                }
            }
            TreePath pathToSelect = new TreePath(nodeToSelect.getPath());
            tmodel.removeNodeFromParent(node);
            this.tree.setSelectionPath(pathToSelect);
            this.tree.scrollPathToVisible(pathToSelect);
            return nodeToSelect;
        } finally {
            isUpdatingQuery = false;
            fireChangeEvent();
        }
    }

    /**
     * Menu item that removes all children of a node in one step and announces a structure change
     * so that the whole subtree is redrawn, then reselects the node.
     */
    private class DeleteChildrenMenuItem extends JMenuItem implements ActionListener {

        private final QueryNode node;

        public DeleteChildrenMenuItem(QueryNode node) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Delete_subtree")); // NOI18N
            this.node = node;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            isUpdatingQuery = true;
            try {
                DefaultTreeModel tmodel = (DefaultTreeModel) tree.getModel();
                node.removeAllChildren();
                tmodel.nodeStructureChanged(node);
                TreePath selectionPath = new TreePath(node.getPath());
                tree.scrollPathToVisible(selectionPath);
                tree.setSelectionPath(selectionPath);
            } finally {
                isUpdatingQuery = false;
                fireChangeEvent();
            }
        }
    }

    /**
     * Menu item that changes an operator. For a composite it swaps the operator and cancels
     * editing, so that a combo editor showing the old operator is discarded. For a summary it
     * replaces the term with a copy that uses the new operator.
     */
    private class DFOperatorMenuItem extends JMenuItem implements ActionListener {

        private final DFOperator operator;
        private final QueryNode node;

        private DFOperatorMenuItem(DFOperator operator, QueryNode node) {
            super(NbBundle.getMessage(AdvancedQueryUIBuilder.class, "LBL_Change_to", operator.getDisplayName())); // NOI18N
            this.operator = operator;
            this.node = node;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            isUpdatingQuery = true;
            try {
                if (node instanceof CompositeQueryNode) {
                    DFOperator currentOp = (DFOperator) node.getUserObject();
                    CompositeQueryNode cnode = (CompositeQueryNode) node;
                    if (currentOp != operator) {
                        cnode.setUserObject(operator);
                        tree.cancelEditing();
                        tree.repaint();
                    }
                } else if (node instanceof QuerySummaryNode) {
                    QuerySummaryNode qsnode = (QuerySummaryNode) node;
                    DFTermExpression qt = qsnode.getQuery();
                    qsnode.setQuery(qt.changeOperator(operator));
                }
            } finally {
                isUpdatingQuery = false;
                fireChangeEvent();
            }
        }
    }

    /**
     * Editor that shows an operator combo for composite rows and the live widget for details rows.
     */
    class QueryTreeCellEditor extends DefaultTreeCellEditor {

        QueryTreeCellEditor(JTree tree) {
            super(tree, (DefaultTreeCellRenderer) tree.getCellRenderer());
        }

        private boolean isCorrectNode(MouseEvent evt) {
            TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
            if (path == null) {
                return false;
            }
            QueryNode node = (QueryNode) path.getLastPathComponent();
            return !(node instanceof CompositeQueryNode);
        }

        /**
         * Editing starts only from a left click on an existing row that is not a composite;
         * keyboard and programmatic requests return false here.
         */
        @Override
        public boolean isCellEditable(EventObject evt) {
            if (evt != null && evt.getSource() instanceof JTree) {
                setTree((JTree) evt.getSource());
                if (evt instanceof MouseEvent mevt) {
                    isCorrectNode(mevt);
                    int row = tree.getRowForLocation(mevt.getX(), mevt.getY());
                    if (row != -1 && MouseClickHandler.isLeftClick(mevt)) {
                        //a left click starts editing only on non-composite nodes
                        return isCorrectNode(mevt);
                    }
                }
            }
            return false;
        }

        /**
         * For a composite, builds a combo of AND and OR next to the entity name; choosing another
         * operator updates the node, ends editing and fires a change. For a details row it returns
         * the widget with focusable parts and the selected border, widened to the visible right
         * edge. Anything left without an editor falls back to the default editor.
         */
        @Override
        public Component getTreeCellEditorComponent(final JTree tree, Object value,
                boolean isSelected, boolean expanded, boolean leaf, int row) {

            Component c = null;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node instanceof CompositeQueryNode cnode) {
                final DFOperator currentOp = (DFOperator) node.getUserObject();
                final JComboBox combo = new JComboBox(new DefaultComboBoxModel(
                        new Object[]{Operators.AND, Operators.OR}));
                CompositeComboRenderer r = new CompositeComboRenderer();
                combo.setRenderer(r);
                combo.setSelectedItem(currentOp);
                combo.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        DFOperator op = (DFOperator) combo.getSelectedItem();
                        if (currentOp != op) {
                            cnode.setUserObject(op);
                            tree.cancelEditing();
                            fireChangeEvent();
                        }
                    }
                });
                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                panel.add(combo, BorderLayout.WEST);
                panel.add(new JLabel(NbBundle.getMessage(AdvancedQueryUIBuilder.class,
                        "LBL_Entity_Name", cnode.entity.getName())),
                        BorderLayout.CENTER); // NOI18N
                c = panel;
            } else if (node instanceof QueryDetailsNode) {
                AbstractQueryWidget widget = ((QueryDetailsNode) node).getQueryWidget();
                widget.setBorder(selectedWidgetBorder);
                widget.setComponentsFocusable(true);
                c = widget;
                updatePreferredSize(false, tree, widget, row);
            } else if (node instanceof QuerySummaryNode) {
                //we should never come here since the editor is never started
                tree.cancelEditing();
            } else {
                LOG.log(Level.INFO, "Unexpected type of tree node: {0}", node.getClass().getName()); //NOI18N
            }
            if (c == null) {
                c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
            }
            return c;
        }
    }

    /**
     * Shows a name and icon for data items and for vertex-path entries, an empty name for null,
     * and the value's text otherwise; icons are looked up on every call, not cached.
     */
    class DFItemListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            Icon icon = null;
            String name;
            if (value == null) {
                name = ""; //NOI18N
            } else if (value instanceof DFItem) {
                name = ((DFItem) value).getName();
                Image img = CommonImageUtilities.findIcon(value);
                if (img != null) {
                    icon = new ImageIcon(img);
                }
            } else if (value instanceof VertexPlusPath) {
                DFEntity ety = ((VertexPlusPath) value).entity;
                name = ety.getName();
                Image img = CommonImageUtilities.findIcon(ety);
                if (img != null) {
                    icon = new ImageIcon(img);
                }
            } else {
                name = value.toString();
            }

            Component c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            if (c instanceof JLabel) {
                ((JLabel) c).setIcon(icon);
            }
            return c;
        }
    }

    /**
     * Walks up the ancestors and returns the nearest composite, or null when the node has no
     * parent.
     */
    private CompositeQueryNode findParentCompositeNode(QueryNode node) {
        QueryNode parent = (QueryNode) node.getParent();
        if (parent == null) {
            return null;
        }
        if (parent instanceof CompositeQueryNode) {
            return (CompositeQueryNode) parent;
        }
        return findParentCompositeNode(parent);
    }

    /**
     * Maps a summary or details row to its summary node, and returns null for every other node
     * type.
     */
    private QuerySummaryNode findLeafQueryNode(DefaultMutableTreeNode node) {
        if (node instanceof QuerySummaryNode) {
            return (QuerySummaryNode) node;
        }
        if (node instanceof QueryDetailsNode) {
            return (QuerySummaryNode) node.getParent();
        }
        return null;
    }

    /**
     * A plain list renderer, so the combo shows each operator's own text.
     */
    class CompositeComboRenderer extends DefaultListCellRenderer {
    }

    /**
     * Each node's accept calls the matching visit overload, so a visitor can handle each node type
     * without casts.
     */
    interface QueryNodeVisitor {

        public void visit(QuerySummaryNode node);

        public void visit(QueryDetailsNode node);

        public void visit(CompositeQueryNode node);

        public void visit(QueryCountNode node);
    }

    /**
     * A left click on a row selects it and refreshes errors for that node first.
     */
    private void treeSingleClick(int row, int x, int y) {
        LOG.finest("single click"); //NOI18N
        TreePath path = tree.getPathForRow(row);
        QueryNode node = (QueryNode) path.getLastPathComponent();
        tree.setSelectionPath(path);
        findFirstErrors(node);
    }

    /**
     * Right-clicking the empty-query label opens the root composite's menu. The tree is not
     * showing at that point, so only the add-field menus appear.
     */
    class InitialPanelMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (MouseClickHandler.isRightClick(e)) {
                JPopupMenu menu = buildRClickMenuForEmptyQuery();
                if (menu != null) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * Every press ends editing first, so a widget's pending input is committed before selection or
     * menus change. A right-click targets the node under the cursor, else the current selection,
     * else the root, and selects it before showing its menu.
     */
    class TreeMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            tree.stopEditing();

            int x = e.getX();
            int y = e.getY();
            int row = tree.getRowForLocation(x, y);
            QueryNode node = null;
            if (row != -1) {
                node = findQueryNodeAt(e.getX(), e.getY());
            } else {
                TreePath p = tree.getSelectionPath();
                if (p != null) {
                    node = (QueryNode) p.getLastPathComponent();
                }
            }
            if (MouseClickHandler.isRightClick(e)) {
                if (node == null) {
                    tree.setSelectionRow(0);
                    node = (QueryNode) tree.getModel().getRoot();
                } else {
                    TreePath p = new TreePath(node.getPath());
                    tree.setSelectionPath(p);
                }
                JPopupMenu menu = buildRClickMenu(node);
                if (menu != null) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            } else if (row != -1 && MouseClickHandler.isLeftClick(e)) {
                treeSingleClick(row, x, y);
            }
        }
    }

    private JPopupMenu buildRClickMenuForEmptyQuery() {
        QueryNode node = (QueryNode) tree.getModel().getRoot();
        return new AndOrNodeMenu((CompositeQueryNode) node);
    }

    /**
     * A details row shares its parent's summary menu, and a count row only offers delete.
     */
    private JPopupMenu buildRClickMenu(QueryNode node) {
        if (node == null) {
            return null;
        } else if (node instanceof CompositeQueryNode) {
            return new AndOrNodeMenu((CompositeQueryNode) node);
        } else if (node instanceof QuerySummaryNode) {
            return new SummaryNodeMenu((QuerySummaryNode) node);
        } else if (node instanceof QueryDetailsNode) {
            return new SummaryNodeMenu((QueryNode) node.getParent());
        } else if (node instanceof QueryCountNode) {
            return new DeleteNodeMenu(node);
        } else {
            return null;
        }
    }

    private QueryNode findQueryNodeAt(int x, int y) {
        TreePath path = tree.getPathForLocation(x, y);
        if (path == null) {
            return null;
        }
        return (QueryNode) path.getLastPathComponent();
    }

    /**
     * Pairs a vertex with its entity and the root-first directions that reach it. find caches one
     * instance per vertex, so repeated lookups return the same object and the vertex comparisons
     * in the menus hold.
     */
    static class VertexPlusPath {

        /**
         * Keyed weakly by vertex and synchronized, as clearReferences, which removes entries whose
         * vertex or data tree is no longer valid, runs on the thread that invalidates the tree.
         */
        private static final Map<Vertex, VertexPlusPath> ITEMS = Collections.synchronizedMap(new WeakHashMap<>());
        private final Vertex vertex;
        private final DFEntity entity;
        /**
         * Empty for the root vertex, never null when built by find.
         */
        private final Direction[] pathFromRoot;

        VertexPlusPath(Vertex vertex, Direction[] path) {
            this.vertex = vertex;
            this.entity = vertex.getEntity();
            this.pathFromRoot = path;
        }

        /**
         * Returns the cached entry or builds and caches one, using an empty path for a vertex with
         * no incoming edge and buildPath otherwise. Example: vertex B under A under the root gets
         * [dirRA, dirAB].
         */
        static VertexPlusPath find(Vertex vertex) {
            VertexPlusPath vpp = ITEMS.get(vertex);
            if (vpp == null) {
                Edge incoming = vertex.getIncomingEdge();
                if (incoming == null) {
                    vpp = new VertexPlusPath(vertex, new Direction[0]);
                    ITEMS.put(vertex, vpp);
                } else {
                    List<Direction> path = new ArrayList<>();
                    buildPath(path, incoming);
                    Direction[] patharr = new Direction[path.size()];
                    path.toArray(patharr);
                    vpp = new VertexPlusPath(vertex, patharr);
                    ITEMS.put(vertex, vpp);
                }
                return vpp;
            } else {
                return vpp;
            }
        }

        /**
         * Equal when the entity ids match and the two direction arrays have the same length and
         * equal elements in order.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof VertexPlusPath c) {
                if (entity.getId().equals(c.entity.getId())) {
                    if (pathFromRoot == null && c.pathFromRoot == null) {
                        return true;
                    } else if (pathFromRoot.length == c.pathFromRoot.length) {
                        for (int i = 0; i < pathFromRoot.length; i++) {
                            Direction dir1 = pathFromRoot[i];
                            Direction dir2 = c.pathFromRoot[i];
                            if (!dir1.equals(dir2)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (pathFromRoot == null) {
                return entity.hashCode();
            } else {
                return entity.hashCode() + pathFromRoot.hashCode();
            }
        }
    }

    /**
     * Every resize of the root panel reinstalls the tree UI, so that the new QTreeUI reads the
     * current panel width and rows are laid out again at full width.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        super.componentResized(e);
        LOG.log(Level.FINEST, "componentResized source={0}", e.getSource().getClass().getName()); //NOI18N
        if (tree.isVisible()) {
            registerUI();
        }
    }

    /**
     * Installs a new QTreeUI on the event dispatch thread, waiting for it when called from another
     * thread; interruption or a failure inside the task is only logged.
     */
    private void registerUI() {
        LOG.finest("registerUI()"); //NOI18N
        if (SwingUtilities.isEventDispatchThread()) {
            tree.setUI(new QTreeUI());
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        tree.setUI(new QTreeUI());
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                LOG.log(Level.INFO, null, e);
            }
        }
    }

    /**
     * Caches one icon per item id and wraps the found image in an ImageIcon only once.
     */
    ImageIcon findIconForItem(DFItem item) {
        ImageIcon icon = iconMap.get(item.getId());
        if (icon == null) {
            Image findIcon = CommonImageUtilities.findIcon(item);
            icon = findIcon == null ? null : new ImageIcon(findIcon);
            iconMap.put(item.getId(), icon);
        }
        return icon;
    }

    /**
     * Tree that installs QTreeUI itself and allows editing only on details rows.
     */
    class QTree extends JTree {

        QTree(DefaultTreeModel model) {
            super(model);
            setUI(new QTreeUI());
        }

        @Override
        public boolean isPathEditable(TreePath path) {
            return path.getLastPathComponent() instanceof QueryDetailsNode;
        }
    }

    /**
     * Tree UI whose rows span the parent's width and which adds its own press handling for the
     * blank area to the right of a row.
     */
    private class QTreeUI extends BasicTreeUI implements MouseListener {

        /**
         * Width of the tree's parent when the UI was installed; rows are stretched to it, and
         * right-to-left layouts mirror against it.
         */
        private int lastWidth;
        private boolean leftToRight;
        private JTree jt;

        @Override
        public void mouseClicked(MouseEvent evt) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Presses already consumed by another listener are ignored.
            if (!e.isConsumed()) {
                handleSelection(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
        }

        @Override
        public void mouseExited(MouseEvent evt) {
        }

        // On a single mouse press to the right of a path's bounds, starts
        // editing that path or, failing that, selects it.
        void handleSelection(MouseEvent e) {
            // Uses the row closest to the press, which may lie above the pointer, so
            // handleSelectionImpl checks the vertical position again.
            if (tree != null && tree.isEnabled()) {
                TreePath path = getClosestPathForLocation(tree, e.getX(),
                        e.getY());
                handleSelectionImpl(e, path);
            }
        }

        protected void handleSelectionImpl(MouseEvent e, TreePath path) {
            if (path != null) {
                Rectangle bounds = getPathBounds(tree, path);
                // A press below the bottom of the closest row, such as in empty space under the
                // last row, is ignored.
                if (e.getY() > bounds.y + bounds.height) {
                    // outside the path's vertical bounds ->
                    return;
                }
                int x = e.getX();
                Rectangle visibleRec = tree.getVisibleRect();
                // Further, must be inside horizontal visible bounds as it
                // may not be possible to select from the hidden regions.
                int x2 = bounds.x + bounds.width;
                int x3 = visibleRec.width;
                // Acts only when the press lies past the row's right edge and within the visible
                // width. With dragging enabled it selects without trying to edit; otherwise it
                // selects only when editing cannot start. Example: bounds x 40 and width 100 give
                // x2 140; with a visible width of 500, a press at 300 qualifies, while a press at
                // 120 is inside the row and left to the default handling.
                if (x > x2 && x <= x3 && (tree.getDragEnabled() || !startEditing(path, e))) {
                    selectPathForEvent(path, e);
                }
            }
        }

        @Override
        protected void installListeners() {
            super.installListeners();
            if (tree != null) {
                tree.addMouseListener(this);
            }
        }

        @Override
        protected void uninstallListeners() {
            super.uninstallListeners();
            if (tree != null) {
                tree.removeMouseListener(this);
            }
        }

        /**
         * jt is set before super.installUI, because that call runs prepareForUIInstall, which
         * reads jt.
         */
        @Override
        public void installUI(JComponent c) {
            if (c == null) {
                throw new NullPointerException
                        ("null component passed to QTreeUI.installUI()");
            }
            jt = (JTree) c;
            super.installUI(c);
        }

        /**
         * Captures the orientation and the parent's width. Without a parent, lastWidth stays 0 on
         * this new instance.
         */
        @Override
        protected void prepareForUIInstall() {
            super.prepareForUIInstall();
            leftToRight = jt.getComponentOrientation().isLeftToRight();
            if (jt.getParent() != null) {
                lastWidth = jt.getParent().getWidth();
            } else {
                LOG.finer("QTree has no parent"); //NOI18N
            }
        }

        @Override
        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new NodeDimensionsHandler();
        }

        /**
         * Recomputes the layout only when the width really changes.
         */
        public void updateWidth(int width) {
            if (width != lastWidth) {
                lastWidth = width;
                super.updateSize();
            }
        }

        /**
         * Sizes each row for the layout cache. The row being edited uses the editor's preferred
         * size, forced to the fixed row height when one is set. Other rows measure the renderer
         * component; when a rectangle is supplied, its width runs from the row's x to lastWidth.
         * In right-to-left layouts x is mirrored as lastWidth minus width minus x minus 2; for
         * example, lastWidth 600, x 40 and width 200 give 358.
         */
        private class NodeDimensionsHandler extends AbstractLayoutCache.NodeDimensions {

            @Override
            public Rectangle getNodeDimensions(Object value, int row, int depth,
                    boolean expanded, Rectangle size) {
                if (editingComponent != null && editingRow == row) {
                    Dimension prefSize = editingComponent.getPreferredSize();
                    int rh = getRowHeight();
                    if (rh > 0 && rh != prefSize.height) {
                        prefSize.height = rh;
                    }
                    if (size != null) {
                        size.x = getRowX(row, depth);
                        size.width = prefSize.width;
                        size.height = prefSize.height;
                    } else {
                        size = new Rectangle(getRowX(row, depth), 0,
                                prefSize.width, prefSize.height);
                    }
                    if (!leftToRight) {
                        size.x = lastWidth - size.width - size.x - 2;
                    }
                    return size;
                } else if (currentCellRenderer != null) {
                    Component aComponent =
                            currentCellRenderer.getTreeCellRendererComponent(jt, value,
                            jt.isRowSelected(row),
                            expanded, treeModel.isLeaf(value), row,
                            false);
                    // The renderer component is put into the renderer pane so that validate lays
                    // it out inside a parent before it is measured.
                    rendererPane.add(aComponent);
                    aComponent.validate();
                    Dimension prefSize = aComponent.getPreferredSize();
                    if (size != null) {
                        size.x = getRowX(row, depth);
                        size.width = lastWidth - size.x;
                        size.height = prefSize.height;
                    } else {
                        size = new Rectangle(getRowX(row, depth), 0,
                                prefSize.width, prefSize.height);
                    }
                    if (!leftToRight) {
                        size.x = lastWidth - size.width - size.x - 2;
                    }
                    return size;
                }
                return null;
            }

        }
    }

    /**
     * The Delete key removes the selected row but never the root, unlike the menu's delete, which
     * clears the whole query when used on the root.
     */
    class RemoveNodeAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            final TreePath path = tree.getSelectionPath();
            QueryNode node = (QueryNode) path.getLastPathComponent();
            if (node == tree.getModel().getRoot()) {
                //can not delete root node!
                return;
            }
            removeNodeFromTree(node);
        }
    }

    /**
     * Expanding or collapsing a row changes the expanded option stored in the built query, so
     * listeners are notified; fillQuery detaches this listener while it rebuilds.
     */
    class MyTreeExpansionListener implements TreeExpansionListener {

        @Override
        public void treeExpanded(TreeExpansionEvent event) {
            updateNode(event);
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event) {
            updateNode(event);
        }

        private void updateNode(TreeExpansionEvent event) {
            fireChangeEvent();
        }
    }
}
