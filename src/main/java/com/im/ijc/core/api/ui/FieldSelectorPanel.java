/*
 * Swing panel where a user moves fields from an "available" source into an ordered "chosen" list,
 * then reorders or removes them. There are two modes. The DFField[] setData keeps the available
 * fields in a flat list, and fields physically move between the two list models. The vertex and
 * tree setData overloads swap that list for a tree view built through NodesConfig, which hides
 * chosen fields by recomputing each vertex's child keys. Every handler changes the models first
 * and then calls updateAfterSelect, which recomputes every button's enabled state and fires
 * PROP_SELECTION with the chosen list. Which mode is active depends only on whether dataTree is
 * non-null, so the last setData call decides it.
 */
package com.im.ijc.core.api.ui;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.df.ui.util.FieldFullNameRenderer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.api.nodes.FilterMapping;
import com.im.ijc.core.api.nodes.NodesConfig;
import com.im.ijc.core.api.nodes.NodesFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeSelectionModel;

import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

/**
 * Panel for choosing fields, either from a flat list or from a data tree.
 */
public final class FieldSelectorPanel extends javax.swing.JPanel {

    /**
     * Property fired by updateAfterSelect with a null old value and the chosen-field list as the
     * new value, so listeners get an event on every refresh, even when the list did not change.
     */
    public static final String PROP_SELECTION = "FieldSelectorPanel.selection";

    /**
     * Backs the flat available list; only flat-list mode reads or writes it, while tree mode draws
     * available fields from the tree nodes.
     */
    private final DefaultListModel<DFField> availableListModel;
    /**
     * Ordered chosen fields, the single source for getChosenFields, getChosenFieldIds and the move
     * and remove handlers in both modes.
     */
    private final DefaultListModel<DFField> exportedListModel;

    /**
     * Created lazily by getTreeViewPanel on first use and kept afterwards, so a later tree-mode
     * setData reuses the same panel.
     */
    private TreeViewPanel treeViewPanel;
    /**
     * Rebuilt on each tree-mode setData; updateVertexChildren asks it for the vertex filter
     * mapping to refresh one vertex's children.
     */
    private NodesConfig config;
    private DFDataTree dataTree;
    /**
     * Start of the depth-first search in findVertex, and read by getMasterVertex; it stays null in
     * flat-list mode.
     */
    private DFDataTree.Vertex masterVertex;
    /**
     * When true, structure fields are skipped in both lists and in the tree. setData reads it only
     * when it runs, but the tree's getChildrenKeys reads it again on every key refresh.
     */
    private boolean ignoreStructure;
    /**
     * Only the four-argument setData replaces this filter, so a value set there stays in force for
     * later three-argument or data-tree calls.
     */
    private Predicate<DFField> fieldFilter = Predicates.alwaysTrue();

    public FieldSelectorPanel() {
        // Must run first, because it creates every component the following lines configure.
        initComponents();

        // The search toolbar treats nodes with a FieldCookie as matches and nodes with a
        // VertexCookie as expandable while searching.
        searchToolbarPanel1.setCookies(Lists.<Class<? extends Node.Cookie>>newArrayList(FieldCookie.class));
        searchToolbarPanel1.setExpandableCookies(Lists.<Class<? extends Node.Cookie>>newArrayList(VertexCookie.class));
        removeButton.setName("removeButton");

        availableList.setCellRenderer(new DFObjectListCellRenderer());
        exportedList.setCellRenderer(new DFObjectListCellRenderer());

        // Both lists allow arbitrary multi-selection; the move handlers work on the resulting
        // sorted index arrays.
        availableList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        exportedList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        availableListModel = new DefaultListModel<>();
        availableList.setModel(availableListModel);
        exportedListModel = new DefaultListModel<>();
        exportedList.setModel(exportedListModel);
    }

    /**
     * Takes effect on the next setData call, and for an already loaded tree on the next key
     * refresh of a vertex.
     */
    public void setIgnoreStructure(boolean ignoreStructure) {
        this.ignoreStructure = ignoreStructure;
    }

    /**
     * Fills the available and the chosen field lists.
     *
     * @param allFields all available fields
     * @param chosenFields fields shown in the chosen list; they are removed
     * from the available list
     */
    public void setData(DFField[] allFields, DFField[] chosenFields) {
        // Clearing dataTree makes isDataTreeMode false, so every handler afterwards takes its
        // flat-list branch.
        dataTree = null;
        masterVertex = null;
        // If tree mode was used earlier, the tree panel is taken out and the flat scroll pane is
        // put back in the centre.
        if (treeViewPanel != null) {
            availableColumnsPanel.remove(treeViewPanel);
            availableColumnsPanel.add(columnsScroll, BorderLayout.CENTER);
        }

        availableListModel.removeAllElements();
        for (DFField f : allFields) {
            if (!ignoreStructure || !DFFields.isStructure(f)) {
                availableListModel.addElement(f);
            }
        }
        exportedListModel.removeAllElements();
        // Each chosen field is added to the chosen list and its first equal entry is removed from
        // the available list. For example, all {A,B,C} with chosen {B} gives available {A,C} and
        // chosen {B}. A chosen field missing from allFields still appears in the chosen list.
        for (DFField f : chosenFields) {
            if (!ignoreStructure || !DFFields.isStructure(f)) {
                exportedListModel.addElement(f);
                availableListModel.removeElement(f);
            }
        }

        // Refreshes the buttons and fires PROP_SELECTION for the new contents.
        updateAfterSelect();
    }

    /**
     * Returns a new list in display order; later changes to the panel do not alter it.
     */
    public List<? extends DFField> getChosenFields() {
        return Collections.list(exportedListModel.elements());
    }

    public void setData(DFDataTree.Vertex rootVertex, DFField[] chosenFields, Predicate<DFDataTree.Edge> edgeFilter,
            Predicate<DFField> fieldFilter) {
        // A null filter makes checkNotNull throw NullPointerException before any state changes; a
        // non-null filter is stored before the tree is built so getChildrenKeys sees it.
        this.fieldFilter = Preconditions.checkNotNull(fieldFilter, "fieldFilter");
        setData(rootVertex, chosenFields, edgeFilter);
    }

    public void setData(DFDataTree.Vertex masterVertex, DFField[] chosenFields, final Predicate<DFDataTree.Edge> edgeFilter) {
        // Setting dataTree switches the panel into tree mode for isDataTreeMode and every handler.
        this.masterVertex = masterVertex;
        dataTree = masterVertex.getDataTree();
        // Chosen fields are shown with names derived from the master vertex, since in tree mode
        // they can come from several vertices.
        exportedList.setCellRenderer(new FieldFullNameRenderer(masterVertex));
        // The flat scroll pane is replaced by the tree panel; revalidate and repaint are needed
        // because the hierarchy changes after the panel may already be on screen.
        availableColumnsPanel.remove(columnsScroll);
        availableColumnsPanel.add(getTreeViewPanel(), BorderLayout.CENTER);
        availableColumnsPanel.revalidate();
        availableColumnsPanel.repaint();

        // Chosen fields are not removed from anywhere here; the tree hides them itself, because
        // getChildrenKeys skips every field whose id is in the chosen list.
        exportedListModel.removeAllElements();
        for (DFField chosenField : chosenFields) {
            if (!ignoreStructure || !DFFields.isStructure(chosenField)) {
                exportedListModel.addElement(chosenField);
            }
        }

        // Tree nodes are generated from the master vertex using the child keys computed by the
        // factory below.
        config = NodesConfig.newInstance(masterVertex);
        config.setNodesFactory(new NodesFactory() {
            @Override
            public Node createNode(Object obj) {
                return null;
            }

            @Override
            public List getChildrenKeys(Object parent) {
                List ret;
                if (parent instanceof DFDataTree.Vertex) {
                    final DFDataTree.Vertex vertex = (DFDataTree.Vertex) parent;
                    // Recomputed on each call, so a key refresh after an add or a remove reflects
                    // the current chosen list. Matching is by field id, not by object identity.
                    final Set<String> chosenFieldIds = getChosenFieldIds();
                    List<Object> keys = Lists.<Object>newArrayList();

                    for (DFField field : DFFields.forVertex(vertex)) {
                        if ((ignoreStructure && DFFields.isStructure(field))
                                || chosenFieldIds.contains(field.getId()) || !fieldFilter.apply(field)) {
                            continue;
                        }
                        keys.add(field);
                    }

                    // Edges of a vertex whose entity is virtual are not followed, so such a vertex
                    // shows only its own fields.
                    if (!DFEntities.isVirtual(vertex.getEntity())) {
                        for (DFDataTree.Edge edge : vertex.getEdges()) {
                            // A null edgeFilter, as passed by the data-tree overload, lets every
                            // edge through.
                            if (edgeFilter != null && !edgeFilter.apply(edge)) {
                                continue;
                            }
                            keys.add(edge.getDestination());
                        }
                    }
                    ret = keys;
                } else {
                    ret = null;
                }
                return ret;
            }
        });

        // The root node is wrapped in the search toolbar's proxy node, so searching filters what
        // the tree view shows.
        Node proxyNode = searchToolbarPanel1.getProxyNode(config.createRootNode(), getTreeViewPanel().getTreeView());
        getTreeViewPanel().getExplorerManager().setRootContext(proxyNode);
        // Selection changes in the tree only update the add button here; the other buttons are
        // refreshed by updateAfterSelect after each action.
        getTreeViewPanel().getExplorerManager().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    updateSelectedAvailableNodes((Node[]) evt.getNewValue());
                }
            }
        });

        // Both the panel and its inner tree view are asked to expand fully, so nested fields are
        // visible without manual expanding.
        getTreeViewPanel().expandAll();
        getTreeViewPanel().getTreeView().expandAll();
        updateAfterSelect();
    }

    /**
     * Builds the set of ids of all chosen fields by walking the chosen model; getChildrenKeys
     * calls it once per vertex refresh.
     */
    private Set<String> getChosenFieldIds() {
        Set<String> fieldIds = new HashSet<>();
        Enumeration<DFField> enumeration = exportedListModel.elements();
        while (enumeration.hasMoreElements()) {
            fieldIds.add(enumeration.nextElement().getId());
        }
        return fieldIds;
    }

    public void setData(DFDataTree dataTree, DFField[] chosenFields) {
        // Shows the whole tree from its root with no edge filter; a field filter set by an earlier
        // four-argument call still applies.
        setData(dataTree.getRootVertex(), chosenFields, null);
    }

    /**
     * Lazily builds the tree panel. Double clicks on the tree's view are forwarded to
     * availableListMouseClicked, so a double click adds fields in both modes.
     */
    private TreeViewPanel getTreeViewPanel() {
        if (treeViewPanel == null) {
            treeViewPanel = new TreeViewPanel();
            treeViewPanel.setBorder(new LineBorder(Color.GRAY));
            treeViewPanel.getTreeView().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            treeViewPanel.getTreeView().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            treeViewPanel.getTreeView().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            treeViewPanel.getTreeView().getViewport().getView().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    availableListMouseClicked(evt);
                }
            });
        }
        return treeViewPanel;
    }

    boolean isDataTreeMode() {
        return dataTree != null;
    }

    /**
     * True when at least one selected node carries a FieldCookie; selected vertex nodes alone do
     * not count.
     */
    private boolean isFieldNodeSelected() {
        return getFields(getTreeViewPanel().getExplorerManager().getSelectedNodes()).length > 0;
    }

    private void updateSelectedAvailableNodes(Node[] nodes) {
        boolean canAdd;
        canAdd = getFields(nodes).length > 0;
        addButton.setEnabled(canAdd);
    }

    /**
     * Collects the field of every node that has a FieldCookie, in node order, and skips all other
     * nodes; an empty input gives an empty array.
     */
    private DFField[] getFields(Node[] selectedNodes) {
        List<DFField> fields = Lists.newArrayList();

        for (Node node : selectedNodes) {
            FieldCookie field = node.getLookup().lookup(FieldCookie.class);
            if (field != null) {
                fields.add(field.getItem());
            }
        }

        return fields.toArray(new DFField[fields.size()]);
    }

    /**
     * Finds the vertex that owns the field and has the filter mapping recompute that vertex's
     * keys. getChildrenKeys then runs again and hides a newly chosen field or shows a removed one.
     */
    private void updateVertexChildren(DFField field) {
        DFDataTree.Vertex vertex = findVertex(field, masterVertex);
        FilterMapping filterMapping = config.getFilterMapping(DFDataTree.Vertex.class);

        filterMapping.updateKeys(vertex);
    }

    /**
     * Depth-first search from parent that compares fields by identity. It follows every edge,
     * regardless of the edge filter or virtual entities, and returns the first vertex listing the
     * field, or null if none does.
     */
    private DFDataTree.Vertex findVertex(DFField field, DFDataTree.Vertex parent) {
        for (DFField f : DFFields.forVertex(parent)) {
            if (f == field) {
                return parent;
            }
        }
        for (DFDataTree.Edge edge : parent.getEdges()) {
            DFDataTree.Vertex ret = findVertex(field, edge.getDestination());
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    private boolean getAddEnabled() {
        // In tree mode at least one field node must be selected; in list mode any selected row
        // enables adding.
        return isDataTreeMode() ? isFieldNodeSelected() : availableList.getSelectedIndices().length > 0;
    }

    private boolean getAddAllEnabled() {
        boolean result;

        if (isDataTreeMode()) {
            // Only the direct children of the root context are checked, so fields under nested
            // vertices do not enable "add all".
            result = getFields(getTreeViewPanel().getExplorerManager().getRootContext().getChildren().getNodes()).length > 0;
        } else {
            result = availableListModel.size() > 0;
        }

        return result;
    }

    /**
     * Recomputes every button from the current models and selections, then announces the chosen
     * list. Every mutating handler calls it last.
     */
    private void updateAfterSelect() {
        addButton.setEnabled(getAddEnabled());
        addAllButton.setEnabled(getAddAllEnabled());
        int exportedCount = exportedList.getSelectedIndices().length;
        removeButton.setEnabled(exportedCount > 0);
        // Move buttons depend on whether shifting the current selection would change any index.
        moveDownButton.setEnabled(isAvailableSelectionDown(exportedCount));
        moveUpButton.setEnabled(isAvailableSelectionUp(exportedCount));
        removeAllButton.setEnabled(exportedList.getModel().getSize() > 0);

        firePropertyChange(PROP_SELECTION, null, getChosenFields());
    }

    /**
     * One selected row can move down unless it is the last row. For several rows, the shift is
     * simulated and compared. For example, size 5 with {3,4} shifts to {3,4}, so the result is
     * false; {1,4} shifts to {2,4}, so the result is true.
     */
    private boolean isAvailableSelectionDown(int exportedCount) {
        if (exportedCount <= 0) {
            return false;
        } else {
            if (exportedCount == 1) {
                return exportedList.getSelectedIndex() < exportedList.getModel().getSize() - 1;
            } else {
                int[] indices = exportedList.getSelectedIndices();
                int[] newIndices = shiftIndicesDown(exportedList.getModel().getSize() - 1, indices);
                return !java.util.Arrays.equals(indices, newIndices);
            }
        }
    }

    /**
     * One selected row can move up unless it is row 0. For several rows, the shift is compared:
     * {0,1} stays {0,1}, giving false, while {0,2} becomes {0,1}, giving true.
     */
    private boolean isAvailableSelectionUp(int exportedCount) {
        if (exportedCount <= 0) {
            return false;
        } else {
            if (exportedCount == 1) {
                return exportedList.getSelectedIndex() > 0;
            } else {
                int[] indices = exportedList.getSelectedIndices();
                int[] newIndices = shiftIndicesUp(indices);
                return !java.util.Arrays.equals(indices, newIndices);
            }
        }
    }

    private void addToChosen(boolean all) {
        // In tree mode, fields are appended to the chosen list but not removed from a source list;
        // the per-field refresh below is what hides them in the tree.
        if (isDataTreeMode()) {
            Node[] items;

            if (all) {
                // "Add all" in tree mode uses only the root context's direct children, matching
                // getAddAllEnabled.
                items = getTreeViewPanel().getExplorerManager().getRootContext().getChildren().getNodes();
            } else {
                items = getTreeViewPanel().getExplorerManager().getSelectedNodes();
            }

            final DFField[] fields = getFields(items);
            // Recorded before appending so that the new block can be selected. For example, with 3
            // chosen fields and 2 added, rows 3 to 4 get selected.
            final int startIndex = exportedListModel.size();

            for (DFField field : fields) {
                exportedListModel.addElement(field);
                updateVertexChildren(field);
            }

            if (fields.length > 0) {
                // Changing the selection fires exportedListValueChanged, which calls
                // updateAfterSelect.
                exportedList.clearSelection();
                exportedList.addSelectionInterval(startIndex, exportedListModel.size() - 1);
            }
        } else {
            // The fields are collected into a list before the loop, so removing them from the
            // available model during the loop does not disturb the iteration. No selection is set
            // in this mode.
            List<DFField> fields = all ? Collections.list(availableListModel.elements()) : availableList.getSelectedValuesList();
            for (DFField field : fields) {
                availableListModel.removeElement(field);
                exportedListModel.addElement(field);
            }
        }
    }

    /**
     * Removes the first equal entry from the chosen list. In tree mode, refreshing the owning
     * vertex makes the field reappear; in list mode, the field goes to the end of the available
     * list rather than its old position.
     */
    private void removeFromChosen(DFField field) {
        exportedListModel.removeElement(field);

        if (isDataTreeMode()) {
            updateVertexChildren(field);
        } else {
            availableListModel.addElement(field);
        }
    }

    /**
     * Swaps two chosen rows and selects index2. The move handlers later overwrite that selection
     * with the whole new index set, and each selection change triggers updateAfterSelect.
     */
    private void switchElements(int index1, int index2) {
        if (index1 == index2) {
            return;
        }
        DFField tmp = exportedListModel.get(index1);
        exportedListModel.setElementAt(exportedListModel.get(index2), index1);
        exportedListModel.setElementAt(tmp, index2);
        exportedList.setSelectedIndex(index2);
    }

    @VisibleForTesting
    public DFDataTree.Vertex getMasterVertex() {
        return masterVertex;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        columnsL = new javax.swing.JLabel();
        sortsL = new javax.swing.JLabel();
        exportedScroll = new javax.swing.JScrollPane();
        exportedList = new javax.swing.JList<>();
        jPanel1 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        removeAllButton = new javax.swing.JButton();
        moveUpButton = new javax.swing.JButton();
        moveDownButton = new javax.swing.JButton();
        addAllButton = new javax.swing.JButton();
        searchToolbarPanel1 = new com.im.ijc.core.api.ui.SearchToolbarPanel();
        availableColumnsPanel = new javax.swing.JPanel();
        columnsScroll = new javax.swing.JScrollPane();
        availableList = new javax.swing.JList<>();

        columnsL.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_availableFields")); // NOI18N

        sortsL.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_selectedFields")); // NOI18N

        // A double click on a chosen row removes the selection; any selection change refreshes the
        // buttons.
        exportedList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                exportedListMouseClicked(evt);
            }
        });
        exportedList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                exportedListValueChanged(evt);
            }
        });
        exportedScroll.setViewportView(exportedList);

        addButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_add")); // NOI18N
        addButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_remove")); // NOI18N
        removeButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        removeAllButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_removeAll")); // NOI18N
        removeAllButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        removeAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeAllButtonActionPerformed(evt);
            }
        });

        moveUpButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_moveUp")); // NOI18N
        // Both move buttons start disabled until updateAfterSelect finds a selection that can
        // move.
        moveUpButton.setEnabled(false);
        moveUpButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        moveUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveUpButtonActionPerformed(evt);
            }
        });

        moveDownButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_moveDown")); // NOI18N
        moveDownButton.setEnabled(false);
        moveDownButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        moveDownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveDownButtonActionPerformed(evt);
            }
        });

        addAllButton.setText(org.openide.util.NbBundle.getMessage(FieldSelectorPanel.class, "FieldSelectorPanel.LBL_addAll")); // NOI18N
        addAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addAllButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(addButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(removeButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(removeAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(moveUpButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(moveDownButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(addAllButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(addButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addAllButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeAllButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 111, Short.MAX_VALUE)
                .addComponent(moveUpButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moveDownButton))
        );

        availableColumnsPanel.setLayout(new java.awt.BorderLayout());

        // Double clicks on an available row add it; selection changes refresh the buttons.
        availableList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                availableListMouseClicked(evt);
            }
        });
        availableList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                availableListValueChanged(evt);
            }
        });
        columnsScroll.setViewportView(availableList);

        availableColumnsPanel.add(columnsScroll, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(columnsL, javax.swing.GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)
                    .addComponent(searchToolbarPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(availableColumnsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGap(0, 0, 0)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(sortsL, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .addComponent(exportedScroll, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sortsL)
                    .addComponent(columnsL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(searchToolbarPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(availableColumnsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(exportedScroll)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void moveDownButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveDownButtonActionPerformed
        // Swaps run from the last selected row to the first, so the bottom row moves out before
        // the one above takes its place. For example, [a,b,c,d,e] with {1,2} goes to {2,3}:
        // swapping 2 with 3 gives [a,b,d,c,e], then swapping 1 with 2 gives [a,d,b,c,e].
        int[] indices = exportedList.getSelectedIndices();
        int[] newIndices = shiftIndicesDown(exportedList.getModel().getSize() - 1, indices);
        // The shift returns an array of the same length, so this check only throws
        // IllegalStateException if that ever stops holding.
        Preconditions.checkState(indices.length == newIndices.length, "Indices " + indices.length + " != " + newIndices.length);
        for (int i = newIndices.length - 1; i >= 0; i--) {
            switchElements(indices[i], newIndices[i]);
        }
        // Restores the whole moved selection, replacing the single index left by the last
        // switchElements call.
        exportedList.setSelectedIndices(newIndices);
        updateAfterSelect();
    }//GEN-LAST:event_moveDownButtonActionPerformed

    /**
     * Shifts the sorted indices down by one; a contiguous block already ending
     * at the limit stays where it is.
     */
    @VisibleForTesting
    static int[] shiftIndicesDown(int limit, int[] indices) {
        // The indices must be sorted ascending and non-empty; an empty array fails on the first
        // index lookup.
        int[] newIndices = new int[indices.length];
        int i = indices.length - 1;
        // If the last index is already at the limit, the contiguous block ending there is copied
        // unchanged, stopping at the first gap. For example, limit 4 with {1,3,4} keeps 4 and 3,
        // stops at the gap before 1, and shifts 1 to 2, giving {2,3,4}.
        if (indices[i] == limit) {
            for (; i >= 0; i--) {
                if (i < indices.length - 1 && indices[i + 1] - indices[i] > 1) {
                    break;
                }
                newIndices[i] = indices[i];
            }
        }
        // Every index before the fixed block, or every index if there is none, moves down by one.
        for (; i >= 0; i--) {
            newIndices[i] = indices[i] + 1;
        }
        return newIndices;
    }

    private void moveUpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveUpButtonActionPerformed
        // Swaps run from the first selected row to the last, so the top row moves out first. For
        // example, [a,b,c,d] with {1,2} goes to {0,1}: swapping 1 with 0 gives [b,a,c,d], then
        // swapping 2 with 1 gives [b,c,a,d].
        int[] indices = exportedList.getSelectedIndices();
        int[] newIndices = shiftIndicesUp(indices);
        Preconditions.checkState(indices.length == newIndices.length, "Indices " + indices.length + " != " + newIndices.length);
        for (int i = 0; i < indices.length; i++) {
            switchElements(indices[i], newIndices[i]);
        }
        exportedList.setSelectedIndices(newIndices);
        updateAfterSelect();
    }//GEN-LAST:event_moveUpButtonActionPerformed

    /**
     * Shifts the sorted indices up by one; a contiguous block already starting
     * at zero stays where it is.
     */
    @VisibleForTesting
    static int[] shiftIndicesUp(int[] indices) {
        // The indices must be sorted ascending and non-empty; an empty array fails on the lookup
        // of index 0.
        int[] newIndices = new int[indices.length];
        int i = 0;
        // A contiguous block starting at 0 is copied unchanged. The loop breaks with i at the
        // first index after a gap, or runs past the end if there is no gap. For example, {0,1,3}
        // keeps 0 and 1, breaks at i=2, and shifts 3 to 2, giving {0,1,2}.
        if (indices[i] == 0) {
            for (i = 1; i <= indices.length; i++) {
                newIndices[i - 1] = indices[i - 1];
                if (i < indices.length && indices[i] - indices[i - 1] > 1) {
                    break;
                }
            }
        }
        // The remaining indices move up by one; this does nothing when the fixed block covered the
        // whole array.
        for (; i < indices.length; i++) {
            newIndices[i] = indices[i] - 1;
        }
        return newIndices;
    }

    private void removeAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeAllButtonActionPerformed
        // Repeatedly removes the head, because the first equal entry of element 0 is element 0
        // itself; each call shrinks the model by one, so the loop ends.
        while (exportedListModel.getSize() > 0) {
            removeFromChosen(exportedListModel.get(0));
        }

        updateAfterSelect();
    }//GEN-LAST:event_removeAllButtonActionPerformed

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        // The selected values are collected once before the loop, so removing entries during
        // iteration does not change what gets removed.
        for (Object o : exportedList.getSelectedValuesList()) {
            removeFromChosen((DFField) o);
        }

        updateAfterSelect();
    }//GEN-LAST:event_removeButtonActionPerformed

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        addToChosen(false);
        updateAfterSelect();
    }//GEN-LAST:event_addButtonActionPerformed

    private void exportedListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_exportedListValueChanged
        updateAfterSelect();
    }//GEN-LAST:event_exportedListValueChanged

    private void availableListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_availableListValueChanged
        updateAfterSelect();
    }//GEN-LAST:event_availableListValueChanged

    private void addAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addAllButtonActionPerformed
        addToChosen(true);
        updateAfterSelect();
    }//GEN-LAST:event_addAllButtonActionPerformed

    private void exportedListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_exportedListMouseClicked
        // The first click of the double click has already selected the row, so the selection check
        // normally passes.
        if (evt.getClickCount() == 2 && exportedList.getSelectedIndices().length > 0) {
            removeButtonActionPerformed(null);
        }
    }//GEN-LAST:event_exportedListMouseClicked

    private void availableListMouseClicked(java.awt.event.MouseEvent evt) {
        // getAddEnabled checks the mode's own selection, so a double click on a vertex node in the
        // tree adds nothing.
        if (evt.getClickCount() == 2 && getAddEnabled()) {
            addButtonActionPerformed(null);
        }
    }

    /**
     * Keeps comp enabled only while the chosen list is non-empty. Reordering only fires
     * contentsChanged and keeps the size, so that event is ignored. Nothing is set at
     * registration; comp first changes on the next add or removal.
     */
    public void disableForEmptySelection(final JComponent comp) {
        exportedListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                comp.setEnabled(!exportedListModel.isEmpty());
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                intervalAdded(e);
            }

            @Override
            public void contentsChanged(ListDataEvent e) {

            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addAllButton;
    private javax.swing.JButton addButton;
    /**
     * Holds either the flat list's scroll pane or the tree panel in its centre, depending on the
     * last setData call.
     */
    private javax.swing.JPanel availableColumnsPanel;
    private javax.swing.JList availableList;
    private javax.swing.JLabel columnsL;
    private javax.swing.JScrollPane columnsScroll;
    private javax.swing.JList exportedList;
    private javax.swing.JScrollPane exportedScroll;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton moveDownButton;
    private javax.swing.JButton moveUpButton;
    private javax.swing.JButton removeAllButton;
    private javax.swing.JButton removeButton;
    /**
     * Wraps the tree root in a proxy node when tree mode is set up, and is configured with cookie
     * classes in the constructor.
     */
    private com.im.ijc.core.api.ui.SearchToolbarPanel searchToolbarPanel1;
    private javax.swing.JLabel sortsL;
    // End of variables declaration//GEN-END:variables
}
