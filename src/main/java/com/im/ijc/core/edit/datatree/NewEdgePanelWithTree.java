/*
 * Panel that lets the user review the edges of a DFDataTree in an outline view. The view shows a
 * check box column plus a column for each node's selected parent edge, with a read-only text area
 * below describing the edge of the selected node. setData runs on the event dispatch thread and
 * swaps in a fresh EdgesDiffModel and node tree. It then expands every node and selects the root,
 * which in turn refreshes the description through the explorer manager listener. Any model change
 * repaints the view and fires a "valid" property change on the panel. Until setData receives a
 * tree, the view shows a WaitingNode, and the three edge getters return empty lists while there is
 * no model.
 */
package com.im.ijc.core.edit.datatree;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;

/**
 * Implementing ExplorerManager.Provider is what lets the OutlineView, placed inside this panel,
 * find explorerManager by searching its ancestor components.
 */
public final class NewEdgePanelWithTree
	extends javax.swing.JPanel
	implements org.openide.explorer.ExplorerManager.Provider
{

    // ========================================================================
    // ExplorerManager.Provider
    // ========================================================================

    @Override
    public ExplorerManager getExplorerManager() {
	return explorerManager;
    }

    // ========================================================================
    // Constructor
    // ========================================================================

    /**
     * Creates new form NewEdgePanelWithTree
     */
    public NewEdgePanelWithTree() {
	// Must run first, because the lines below use jpEdges, jScrollPane1, txtOverview and
	// lblDataTree.
	initComponents();

	// Entries come in pairs of property name and column title. PROP_EDGE matches the name used by
	// SelectedEdgeProperty, so its value shows up in this column.
	outlineView.setPropertyColumns( new String[] {
	    EdgesDiffModel.EdmVertex.PROP_EDGE,
	    NbBundle.getMessage( NewEdgePanelWithTree.class, "LBL_NewEdgePanelWithTree_SelectedEdge" )
	} );
	// The tree offers no context menu and no double-click action; the check boxes and the edge
	// column are the only ways to interact with it.
	outlineView.setPopupAllowed( false );
	outlineView.setDefaultActionAllowed( false );
	// No horizontal scrollbar, always a vertical one
	outlineView.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
	// Keeping the vertical bar always visible stops the view width from jumping as nodes expand.
	// The horizontal bar is turned off, so columns are squeezed to fit instead.
	outlineView.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
	// Insert in UI
	jpEdges.add( outlineView, java.awt.BorderLayout.CENTER );

	// For an Aqua look of the textarea
	if ( Utilities.isMac() ) {
	    // On macOS, the overview area and its scroll pane are made opaque and painted with the
	    // label's background.
	    jScrollPane1.setOpaque( true );
	    jScrollPane1.setBackground( lblDataTree.getBackground() );
	    txtOverview.setOpaque( true );
	    txtOverview.setBackground( lblDataTree.getBackground() );
	}

	// Track explorer manager
	explorerManager.addPropertyChangeListener( explorerManagerTracker );

	// Placeholder root shown until setData supplies a data tree.
	explorerManager.setRootContext( new WaitingNode() );
    }

    // ========================================================================
    // Public API
    // ========================================================================

    public void setData( final DFDataTree tree ) {

	// All work on fields and Swing components happens inside this runnable, so it always runs on
	// the event dispatch thread.
	Runnable runInEdt = new Runnable() {
	    @Override
	    public void run() {


		// Nothing to do if the data tree did not change
		if ( dataTree != tree ) {

		    // The comparison above is by identity, so calling again with the same tree object
		    // leaves the model, its selections and the view untouched.
		    dataTree = tree;

		    if ( model != null ) {
			// The old model must be detached using the same wrapper instance that was registered,
			// which is why modelTrackerWeak is kept in a field.
			model.removePropertyChangeListener( modelTrackerWeak );
			modelTrackerWeak = null;
			model = null;
		    }

		    if ( dataTree != null ) {
			txtDataTree.setText( dataTree.getName() );

			// A new model is built for each new tree, so selections made on the previous tree are
			// lost.
			model = EdgesDiffModel.createFor( dataTree );

			// The weak wrapper means the model does not keep modelTracker, and so this panel,
			// reachable.
			modelTrackerWeak = WeakListeners.propertyChange( modelTracker, model );
			model.addPropertyChangeListener( modelTrackerWeak );
		    }

		    if ( model != null ) {
			// A fresh UI and node tree are built for the new model.
			explorerManager.setRootContext( EdgesDiffModelUi.createFor( model ).getNode() );
			// Expands the whole tree at once, so every vertex and its check box are visible
			// without manual expansion.
			expandNodes( explorerManager.getRootContext() );

			// Hidden first, then shown again below only when the model is empty.
			lblErrorMessage.setVisible( false );

			// An empty model leaves nothing to choose, so the edge panel is disabled and the error
			// message is shown.
			if ( model.isEmpty() ) {
			    jpEdges.setEnabled( false );
			    lblErrorMessage.setVisible( true );
			}
			else {
			    // Enable panel
			    jpEdges.setEnabled( true );
			    lblErrorMessage.setVisible( false );
			}

			// Selecting the root fires "selectedNodes", which makes explorerManagerTracker fill
			// the overview text.
			try {
			    // Select the root node
			    explorerManager.setSelectedNodes( new Node[] { explorerManager.getRootContext() } );
			}
			catch ( java.beans.PropertyVetoException ex ) {
			    // A vetoed selection is logged at INFO level and otherwise ignored.
			    LOG.log( Level.INFO, null, ex );
			}
		    }
		    else {
			// No data tree
			explorerManager.setRootContext( Node.EMPTY );
			// With a null tree the view is emptied and no error is shown; txtDataTree keeps its
			// previous text.
			lblErrorMessage.setVisible( false );
		    }


		}

	    }
	};

	// Runs immediately when already on the event dispatch thread. Otherwise the change is queued,
	// so the getters below can still see the old model right after setData returns.
	if ( SwingUtilities.isEventDispatchThread() ) {
	    runInEdt.run();
	}
	else {
	    SwingUtilities.invokeLater( runInEdt );
	}
    }

    public List<? extends DFRelationship.Direction> getCurrentEdges() {
	// Returns an empty list when no model exists yet, or when setData was last given null.
	return model == null ? Collections.<DFRelationship.Direction>emptyList() : model.getCurrentEdges();
    }

    public List<? extends DFRelationship.Direction> getAddedEdges() {
	return model == null ? Collections.<DFRelationship.Direction>emptyList() : model.getAddedEdges();
    }

    public List<? extends DFRelationship.Direction> getRemovedEdges() {
	return model == null ? Collections.<DFRelationship.Direction>emptyList() : model.getRemovedEdges();
    }

    // ========================================================================
    // File generated by NetBeans IDE - DO NOT MODIFY MANUALLY
    // ========================================================================

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblErrorMessage = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtOverview = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        jpEdges = new javax.swing.JPanel();
        lblDataTree = new javax.swing.JLabel();
        txtDataTree = new javax.swing.JTextField();

        lblErrorMessage.setForeground(com.im.commons.ui.Colors.NB_ERROR_FOREGROUND);
        lblErrorMessage.setText(org.openide.util.NbBundle.getMessage(NewEdgePanelWithTree.class, "ERR_NewEdgePanel")); // NOI18N

        jScrollPane1.setBorder(null);
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setFocusable(false);
        jScrollPane1.setOpaque(false);
        jScrollPane1.setRequestFocusEnabled(false);

        txtOverview.setEditable(false);
        txtOverview.setColumns(20);
        txtOverview.setRows(5);
        txtOverview.setBorder(null);
        // Because the area is disabled, its disabled text colour is set to the panel's foreground,
        // so the text reads as normal text instead of greyed out.
        txtOverview.setDisabledTextColor(getForeground());
        txtOverview.setEnabled(false);
        txtOverview.setFocusable(false);
        txtOverview.setOpaque(false);
        txtOverview.setRequestFocusEnabled(false);
        jScrollPane1.setViewportView(txtOverview);

        // The edges panel gets its preferred size from the scroll pane that wraps it, and the
        // OutlineView is later added to its centre.
        jpEdges.setPreferredSize(jScrollPane2.getPreferredSize());
        jpEdges.setLayout(new java.awt.BorderLayout());
        jScrollPane2.setViewportView(jpEdges);

        lblDataTree.setText(org.openide.util.NbBundle.getMessage(NewEdgePanelWithTree.class, "LBL_NewEdgePanelWithTree_DataTree")); // NOI18N

        txtDataTree.setEditable(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblErrorMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                        .addGap(129, 129, 129))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblDataTree, javax.swing.GroupLayout.PREFERRED_SIZE, 122, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtDataTree)
                        .addContainerGap()))
            )
        );
        // From top to bottom: the data tree row, then the edges view (170 minimum, growing), then
        // the overview area (134 fixed), then the error label.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblDataTree)
                    .addComponent(txtDataTree, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(16, 16, 16)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 134, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblErrorMessage)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JPanel jpEdges;
    private javax.swing.JLabel lblDataTree;
    private javax.swing.JLabel lblErrorMessage;
    private javax.swing.JTextField txtDataTree;
    private javax.swing.JTextArea txtOverview;
    // End of variables declaration//GEN-END:variables

    // ========================================================================
    // Implementation
    // ========================================================================

    private static final Logger LOG = Logger.getLogger( NewEdgePanelWithTree.class.getName() );

    // ========================================================================
    // Instance fields
    // ========================================================================

    // - Outline view used to display model elements
    private final OutlineView outlineView = new OutlineView( NbBundle.getMessage( NewEdgePanelWithTree.class, "LBL_NewEdgePanelWithTree_NodesColumn" ) );
    // - ExplorerManager used to handle rootContext and selection
    private final ExplorerManager explorerManager = new ExplorerManager();
    // - Be notified when selection changes, in order to update the textarea
    private final PropertyChangeListener explorerManagerTracker = new PropertyChangeListener() {
	// A null property name counts as "anything changed", so the overview is refreshed in that case
	// too.
	public void propertyChange( PropertyChangeEvent evt ) {
	    String name = evt.getPropertyName();
	    if ( ( name == null ) || "selectedNodes".equals( name ) )
		updateOverview();
	}
    };
    // Model contents
    private DFDataTree dataTree = null;
    /**
     * Stays null until setData is given a non-null tree, and becomes null again when it is given
     * null.
     */
    private EdgesDiffModel model;

    /**
     * The weak wrapper currently registered on model, kept so that it can be removed when the
     * model is replaced.
     */
    private PropertyChangeListener modelTrackerWeak;

    // - Be notified when model changes: repaint (useful for propagation), and fire "valid"
    private final PropertyChangeListener modelTracker = new PropertyChangeListener() {
	public void propertyChange( PropertyChangeEvent evt ) {
	    // A change in one vertex can alter other rows, so the whole view is repainted rather than
	    // a single node.
	    outlineView.repaint();
	    // Both values are null, so every model change reaches the panel's "valid" listeners; none
	    // are suppressed as equal values.
	    firePropertyChange( "valid", null, null );
	}
    };

    // ========================================================================
    // Private implementation
    // ========================================================================

    private void updateOverview() {
	// Only the first selected node is used.
	Node[] selectedNodes = explorerManager.getSelectedNodes();

	DFRelationship.Direction direction = null;
	if ( selectedNodes.length > 0 ) {
	    // The vertex comes from the node's lookup, where createEdmVertexNode put it. The
	    // WaitingNode has no vertex, so the overview stays empty while it is shown.
	    EdgesDiffModel.EdmVertex vertex = selectedNodes[0].getLookup().lookup( EdgesDiffModel.EdmVertex.class );
	    if ( vertex != null )
		direction = vertex.getSelectedParentEntityEdge();
	}

	final String msg;
	if ( direction != null ) {
	    DFField srcField = direction.getSrcField();
	    DFField dstField = direction.getDestField();
	    // The message arguments are {0} source entity, {1} destination entity, {2} and {3} the
	    // quoted entity.field pairs, and {4} the relationship owner's name. For example, source
	    // entity A with field x gives {2} = 'A'.'x'.
	    msg = NbBundle.getMessage(
		    NewEdgePanelWithTree.class,
		    "MSG_NewEdgePanel_Overview",
		    new Object[] {
			direction.getSrcField().getEntity().getName(),
			direction.getDestField().getEntity().getName(),
			'\'' + srcField.getEntity().getName() + "'.'" + srcField.getName() + '\'',
			'\'' + dstField.getEntity().getName() + "'.'" + dstField.getName() + '\'',
			direction.getOwner().getName()
		    }
	    );
	}
	else
	    msg = "";

	// Cleared to an empty string when nothing with a selected edge is selected.
	txtOverview.setText( msg );
    }

    /**
     * Depth-first: each node is expanded before its children are visited, so the whole subtree
     * ends up open.
     */
    private void expandNodes( Node n ) {
	outlineView.expandNode( n );
	// Passing true asks for the fully computed child list, so children created through keys exist
	// before the recursion visits them.
	for ( Node child : n.getChildren().getNodes( true ) )
	    expandNodes( child );
    }

    // ========================================================================
    // WaitingNode
    // ========================================================================

    private static final class WaitingNode extends AbstractNode {

	public WaitingNode() {
	    // A leaf with a wait icon and a bundle-provided name, used only as the initial root
	    // context.
	    super( Children.LEAF );
	    setName( NbBundle.getMessage( NewEdgePanelWithTree.class, "LBL_NewEdgePanelWithTree_WaitingNode" ) );
	    setIconBaseWithExtension( "com/im/ijc/core/resources/nodes/wait.png" );
	}

    } // InnerClass
}
