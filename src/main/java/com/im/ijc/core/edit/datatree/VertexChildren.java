/*
 * Supplies the child nodes of a data tree vertex: its edges come first, each shown as a VertexNode
 * for the edge's destination, followed by its fields as FieldNodes. Both groups are sorted
 * alphabetically only when the schema's sort setting asks for it, otherwise they keep the vertex's
 * own order. addNotify computes the keys and attaches weak listeners to the vertex, its entity and
 * the sort setting, and any edges, fields or sortType change recomputes them. removeNotify
 * detaches those listeners and clears the keys.
 */
package com.im.ijc.core.edit.datatree;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.util.ui.DFComparators;
import com.im.ijc.core.ds.FieldNode;
import com.im.ijc.core.nodes.SchemaItemSort;
import com.im.ijc.core.nodes.VertexNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public final class VertexChildren extends ChildrenKeys<Object> {

    private final DFDataTree.Vertex vertex;
    private final SchemaItemSort sort;
    /**
     * Held strongly in a field so the weak wrappers stay alive as long as this object does; a null
     * property name is taken as any change.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String name = evt.getPropertyName();
            if (name == null || "edges".equals(name) || "fields".equals(name) || "sortType".equals(name))
                updateKeys();
        }
    };
    private PropertyChangeListener weakVertexListener;
    private PropertyChangeListener weakEntityListener;
    private PropertyChangeListener weakSortListener;

    public VertexChildren(DFDataTree.Vertex v) {
        this.vertex = v;
        this.sort = SchemaItemSort.getSchemaItemSort(v.getEntity().getSchema());
    }

    @Override
    protected Node[] createNodes(Object key) {
        // Keys are only edges or fields; any other key yields no node.
        if (key instanceof DFDataTree.Edge)
            return new Node[]{new VertexNode(((DFDataTree.Edge) key).getDestination(), true)};
        else if (key instanceof DFField)
            return new Node[]{new FieldNode((DFField) key)};
        else
            return null;
    }

    private void updateKeys() {
        // Sorting works on a copy so the vertex's own edge list is never reordered.
        final List<DFDataTree.Edge> edges = new ArrayList<DFDataTree.Edge>(vertex.getEdges());

        if (sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY)
            Collections.sort(edges, DFComparators.EDGE_DESTINATION_ASCENDING);

        final List<DFField> fields = new ArrayList<DFField>(DFFields.forVertex(vertex));

        if (sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY)
            SchemaItemSort.sortDFItems(fields);

        // Edges are added before fields, so child vertices always appear above the vertex's
        // fields.
        final List<Object> keys = new LinkedList<Object>();
        keys.addAll(edges);
        keys.addAll(fields);
        setKeysInEDT(keys);
    }

    @Override
    protected void removeNotify() {
        vertex.removePropertyChangeListener(weakVertexListener);
        vertex.getEntity().removePropertyChangeListener(weakEntityListener);
        sort.removePropertyChangeListener(weakSortListener);
        // Clearing the keys drops the child nodes while the parent is not displayed.
        setKeysInEDT(Collections.emptySet());
    }

    @Override
    protected void addNotify() {
        // Keys are computed before listening starts, so the first list does not depend on an event
        // arriving.
        updateKeys();
        // The wrappers are kept in fields because removeNotify must remove these exact instances.
        weakVertexListener = WeakListeners.propertyChange(listener, vertex);
        weakEntityListener = WeakListeners.propertyChange(listener, vertex.getEntity());
        weakSortListener = WeakListeners.propertyChange(listener, sort);
        vertex.addPropertyChangeListener(weakVertexListener);
        vertex.getEntity().addPropertyChangeListener(weakEntityListener);
        sort.addPropertyChangeListener(weakSortListener);
    }
}
