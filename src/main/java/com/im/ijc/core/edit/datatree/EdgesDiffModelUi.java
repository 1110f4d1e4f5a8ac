/*
 * Shows an EdgesDiffModel as a NetBeans node tree in which each EdmVertex becomes a checkable
 * node, and ticking a node selects or deselects that vertex through the model. Each node and each
 * children object listens weakly to its vertex. A PROP_SELECTED event refreshes the node's
 * display, and a PROP_CHILDREN event rebuilds the child keys, each key producing a new node
 * through createEdmVertexNode. Every node exposes one property, the vertex's selected parent edge.
 * It is edited in place with a combo box listing the vertex's parent entity edges. The root node
 * is built on the first getNode call and reused afterwards.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.base.Preconditions;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFRelationship;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.InplaceEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.explorer.propertysheet.PropertyModel;
import org.openide.explorer.view.CheckableNode;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * UI for {@link EdgesDiffModel}.
 */
public final class EdgesDiffModelUi {

    // ========================================================================
    // Factory method
    // ========================================================================

    public static EdgesDiffModelUi createFor( EdgesDiffModel model ) {
	// The constructor is private, so this factory is the only way to get an instance.
	return new EdgesDiffModelUi( model );
    }

    private final EdgesDiffModel model;

    public Node getNode() {
	// Built on the first call and cached, so repeated calls return the same node tree.
	if ( rootNode == null )
	    rootNode = createEdmVertexNode( model.getRoot() );
	return rootNode;
    }
    // Root node, created lazily once
    private EdmVertexNode rootNode = null;

    // ========================================================================
    // Constructor
    // ========================================================================

    private EdgesDiffModelUi( EdgesDiffModel model ) {
	this.model = model;
    }

    // ========================================================================
    // createEdmVertexNode
    // ========================================================================

    private EdmVertexNode createEdmVertexNode( EdgesDiffModel.EdmVertex vertex ) {
	// The lookup holds both the node and its vertex, so code holding only the node can get the
	// EdmVertex back through getLookup().lookup(EdmVertex.class).
	InstanceContent lookupContent = new InstanceContent();
	EdmVertexNode node = new EdmVertexNode( vertex, new AbstractLookup( lookupContent ) );
	// The vertex only reaches the node through a weak listener, so a vertex that outlives the UI
	// does not keep its node reachable; the wrapper detaches itself once the node is collected.
	vertex.addPropertyChangeListener( WeakListeners.propertyChange( node, vertex ) );
	lookupContent.add( node );
	lookupContent.add( vertex );
	return node;
    }

    /**
     * Node for one vertex: its name and icon come from the vertex's entity, its check box maps to
     * model selection, and it listens to the vertex to refresh itself.
     */
    private final class EdmVertexNode extends AbstractNode implements CheckableNode, PropertyChangeListener {

	private final EdgesDiffModel.EdmVertex vertex;

	public EdgesDiffModel.EdmVertex getVertex() {
	    return vertex;
	}

	@Override
	public String getName() {
	    return vertex.getEntity().getName();
	}

	@Override
	public Image getIcon( int type ) {
	    return CommonImageUtilities.findIcon( vertex.getEntity(), type );
	}

	@Override
	public Image getOpenedIcon( int type ) {
	    // The opened (expanded) state uses the same icon as the closed state.
	    return getIcon( type );
	}

	@Override
	protected Sheet createSheet() {
	    Sheet s = super.createSheet();
	    // When a vertex is present, adds a properties set holding the single SelectedEdgeProperty.
	    if ( vertex != null ) {
		Sheet.Set set = Sheet.createPropertiesSet();
		SelectedEdgeProperty prop = new SelectedEdgeProperty();
		set.put( prop );
		s.put( set );
	    }
	    return s;
	}

	// ====================================================================
	// CheckableNode
	// ====================================================================

	public boolean isCheckable() {
	    // Non-root vertices can be checked
	    return vertex.getParent() != null;
	}

	/**
	 * Every checkable node can always be toggled; only isCheckable limits which nodes show a box.
	 */
	public boolean isCheckEnabled() {
	    return true;
	}

	public Boolean isSelected() {
	    return vertex.isSelected();
	}

	public void setSelected( Boolean selected ) {
	    // A null or FALSE value deselects. The change is made through the model, and the node
	    // learns the outcome through a PROP_SELECTED event in propertyChange.
	    if ( Boolean.TRUE.equals( selected ) )
		model.select( vertex );
	    else
		model.deselect( vertex );
	}

	// ====================================================================
	// PropertyChangeListener
	// ====================================================================

	public void propertyChange( PropertyChangeEvent evt ) {
	    // Update Node attributes
	    String name = evt.getPropertyName();
	    // A null property name means everything may have changed. Firing with a null name tells
	    // views to re-read all of the node's attributes, including the check state.
	    if ( ( name == null ) || EdgesDiffModel.EdmVertex.PROP_SELECTED.equals( name ) ) {
		firePropertyChange( null, null, null );
	    }
	    // If any, update Children
	    if ( ( name == null ) || EdgesDiffModel.EdmVertex.PROP_CHILDREN.equals( name ) ) {
		// A node built as Children.LEAF cannot gain children by itself, so the first children
		// cause it to switch to key-based children. Nodes that already have children rely on
		// EdmVertexNodeChildren's own listener.
		if ( isLeaf() ) {
		    // The node was a leaf so far, but the vertex now has children
		    setChildren( createEdmVertexNodeChildren( EdgesDiffModelUi.this, vertex ) );
		}
		// else: children are automatically notified
	    }
	}

	private EdmVertexNode( EdgesDiffModel.EdmVertex vertex, Lookup lookup ) {
	    // The choice between leaf and key-based children is made from the children present at
	    // construction time; later additions are handled in propertyChange.
	    super( vertex.getChildren().isEmpty() ? Children.LEAF : createEdmVertexNodeChildren( EdgesDiffModelUi.this, vertex ), lookup );
	    this.vertex = vertex;
	}

	// ========================================================================
	// Inner class: SelectedEdgeProperty
	// ========================================================================

	private final class SelectedEdgeProperty extends PropertySupport.ReadWrite<DFRelationship.Direction> {

	    /**
	     * The name PROP_EDGE matches the first entry of the outline view's property columns, which
	     * places this property in the "selected edge" column.
	     */
	    public SelectedEdgeProperty() {
		// Strict typing
		super( EdgesDiffModel.EdmVertex.PROP_EDGE,
			DFRelationship.Direction.class,
			NbBundle.getMessage( NewEdgePanelWithTree.class, "LBL_NewEdgePanelWithTree_SelectedEdge" ),
			"" );
	    }

	    @Override
	    public DFRelationship.Direction getValue() throws IllegalAccessException, InvocationTargetException {
		// May return null. getAsText turns null into an empty string, while Inplace.reset rejects
		// it.
		return vertex.getSelectedParentEntityEdge();
	    }

	    @Override
	    public void setValue( DFRelationship.Direction value ) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Writes go through the model rather than the vertex itself.
		model.selectParentEntityEdge( vertex, value );
	    }

	    @Override
	    public PropertyEditor getPropertyEditor() {
		return propertyEditor;
	    }

	    @Override
	    public boolean canWrite() {
		// Editable only when there is a real choice. With zero or one parent edge the cell stays
		// read-only.
		return vertex.getParentEntityEdges().size() > 1;
	    }

	    /**
	     * Each property instance owns one editor, so every node gets its own editor and inplace
	     * combo.
	     */
	    private final PropertyEditor propertyEditor = new EdgePropertyEditor();

	} // InnerClass

	// ========================================================================
	// Inner class: EdgePropertyEditor
	// ========================================================================

	private final class EdgePropertyEditor extends PropertyEditorSupport
		implements ExPropertyEditor, InplaceEditor.Factory
	{

	    public EdgePropertyEditor() {
		// Nothing else to do
	    }

	    // ====================================================================
	    // PropertyEditor
	    // ====================================================================

	    @Override
	    public String getAsText() {
		DFRelationship.Direction edge = (DFRelationship.Direction) getValue();
		// Shows the owner name of the relationship rather than the Direction's toString.
		return edge == null ? "" : edge.getOwner().getName();
	    }

	    @Override
	    public void setAsText( String text ) throws IllegalArgumentException {
		// Text entry is never offered, because Inplace.supportsTextEntry returns false.
		assert false : "setAsText(" + text + ") should never be called";
	    }

	    // ====================================================================
	    // ExPropertyEditor
	    // ====================================================================

	    @Override
	    public void attachEnv( PropertyEnv env ) {
		// Registering the factory makes the property sheet call getInplaceEditor instead of using
		// a plain text field.
		env.registerInplaceEditorFactory( this );
	    }

	    // ========================================================================
	    // InplaceEditor.Factory
	    // ========================================================================

	    @Override
	    public InplaceEditor getInplaceEditor() {
		// Created once and then cached. The combo's item list is therefore fixed at the parent
		// edges present when it was first created.
		if ( inplaceEditor == null )
		    inplaceEditor = new Inplace();
		return inplaceEditor;
	    }

	    private InplaceEditor inplaceEditor = null;
	}

	// ========================================================================
	// Inner class: Inplace
	// ========================================================================

	private final class Inplace implements InplaceEditor {

	    public Inplace() {
		// Build the combo box on the fly, to wrap Direction elements
		// into a more pretty toString representation.
		combo = new JComboBox<>( new DefaultComboBoxModel( vertex.getParentEntityEdges().toArray() ) );
		combo.setRenderer( new DefaultListCellRenderer() {
		    @Override
		    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		    {
			DFRelationship.Direction edge = (DFRelationship.Direction) value;
			// Every item is cast to Direction and displayed by its owner's name.
			return super.getListCellRendererComponent( list, edge.getOwner().getName(), index, isSelected, cellHasFocus );
		    }
		} );
	    }

	    private PropertyEditor propertyEditor = null;
	    private PropertyModel propertyModel = null;

	    public void connect( PropertyEditor pe, PropertyEnv env ) {
		// The env argument is ignored. Storing the editor first is required, because reset reads
		// the current value from it.
		propertyEditor = pe;
		reset();
	    }

	    private final JComboBox combo;

	    public JComponent getComponent() {
		return combo;
	    }

	    public void clear() {
		//avoid memory leaks:
		propertyEditor = null;
		// Drops the references the property sheet handed in, so the editor does not keep them
		// reachable between uses.
		propertyModel = null;
	    }

	    public Object getValue() {
		return combo.getSelectedItem();
	    }

	    public void setValue( Object o ) {
		combo.setSelectedItem( o );
	    }

	    public boolean supportsTextEntry() {
		return false;
	    }

	    public void reset() {
		// Requires the property to hold a value. A vertex whose selected parent edge is null makes
		// this throw an IllegalStateException.
		DFRelationship.Direction edge = (DFRelationship.Direction) propertyEditor.getValue();
		Preconditions.checkState( edge != null, "edge != null" );
		combo.setSelectedItem( edge );
	    }

	    public void addActionListener( ActionListener al ) {
		// Nothing to do, no custom buttons
	    }

	    public void removeActionListener( ActionListener al ) {
		// Nothing to do, no custom buttons
	    }

	    public KeyStroke[] getKeyStrokes() {
		// No extra key bindings are claimed.
		return new KeyStroke[0];
	    }

	    public PropertyEditor getPropertyEditor() {
		return propertyEditor;
	    }

	    public PropertyModel getPropertyModel() {
		return propertyModel;
	    }

	    public void setPropertyModel( PropertyModel pm ) {
		propertyModel = pm;
	    }

	    public boolean isKnownComponent( Component c ) {
		// Covers the combo itself and its internal parts, such as the editor and arrow button, so
		// that focus moving between them is not treated as leaving the editor.
		return ( c == combo ) || combo.isAncestorOf( c );
	    }

	} // InnerClass
    } // InnerClass

    // ========================================================================
    // createEdmVertexNodeChildren
    // ========================================================================

    private static EdmVertexNodeChildren createEdmVertexNodeChildren( EdgesDiffModelUi ui, EdgesDiffModel.EdmVertex vertex ) {
	EdmVertexNodeChildren children = ui.new EdmVertexNodeChildren( vertex );
	// Weak listener, for the same reason as the one in createEdmVertexNode: a vertex that outlives
	// the UI does not keep its children object reachable.
	vertex.addPropertyChangeListener( WeakListeners.propertyChange( children, vertex ) );
	return children;
    }

    /**
     * The keys are the vertex's child vertices, with one EdmVertexNode created per key.
     */
    private final class EdmVertexNodeChildren extends ChildrenKeys<EdgesDiffModel.EdmVertex> implements PropertyChangeListener {

	private final EdgesDiffModel.EdmVertex vertex;

	@Override
	protected Node[] createNodes( EdgesDiffModel.EdmVertex key ) {
	    // Goes through createEdmVertexNode so that each child node gets its own lookup and vertex
	    // listener.
	    return new Node[] { EdgesDiffModelUi.this.createEdmVertexNode( key ) };
	}

	@Override
	protected void addNotify() {
	    // Keys are loaded only once the children are first needed, for example when the parent
	    // node is expanded.
	    setKeysInEDT( vertex.getChildren() );
	}

	@Override
	protected void removeNotify() {
	    // Clearing the keys when the children are no longer needed releases the child nodes.
	    setKeysInEDT( Collections.<EdgesDiffModel.EdmVertex>emptySet() );
	}

	public void propertyChange( PropertyChangeEvent evt ) {
	    String name = evt.getPropertyName();
	    // Reloads the whole key set from the vertex. Unchanged keys keep their nodes, and new keys
	    // get new ones.
	    if ( ( name == null ) || EdgesDiffModel.EdmVertex.PROP_CHILDREN.equals( name ) )
		setKeysInEDT( vertex.getChildren() );
	}

	private EdmVertexNodeChildren( EdgesDiffModel.EdmVertex vertex ) {
	    this.vertex = vertex;
	}
    }


}
