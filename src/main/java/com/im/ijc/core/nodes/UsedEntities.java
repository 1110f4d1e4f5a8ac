package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 *
 * Keeps track of the entities used in the data trees of a schema.
 *
 */
public final class UsedEntities {

    /**
     * This property is fired when there is a change in entities collection of
     * data trees.
     */
    public static final String PROP_ENTITIES_IN_SCHEMA = "UsedEntities.PROP_ENTITIES_IN_SCHEMA"; //NOI18N
    private final DFSchema schema;

    /**
     * Creates a new instance of UsedEntities
     * @param schema
     */
    public UsedEntities(DFSchema schema) {
        this.schema = schema;
        // refresh runs before the schema listener is attached. On this first pass every vertex
        // found counts as added and gets the weak listener. No PROP_ENTITIES_IN_SCHEMA event is
        // fired, since no one can be listening yet.
        refresh();
        this.schema.addPropertyChangeListener(weakListener);
    }

    /**
     * Returns set of entites that are used in data trees.
     * @return <code>Collection</code> of entities used in data tree.
     */
    public Collection<? extends DFEntity> getEntitiesUsedInSchema() {
        Set e;
        // refresh never changes a set after publishing it; it swaps in a new one. The returned set
        // is therefore a snapshot that later refreshes leave untouched.
        synchronized (lock) {
            e = entities;
        }
        return e;
    }

    /**
     * Add property change listener.
     * @param l listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    /**
     * Remove property change listener.
     * @param l listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PropertyChangeListener listener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if (name == null
                    || "dataTrees".equals(name)
                    || "edges".equals(name) //NOI18N
                    || "valid".equals(name)) { //NOI18N
                // Any of these schema or vertex events schedules one refresh 321 ms later.
                // Rescheduling a task that has not run yet moves it, so a burst of events leads to
                // a single refresh.
                refreshTask.schedule(321);
            }
        }
    };
    /**
     * One wrapper is shared by the schema and all vertices, so it has no single source. The strong
     * listener field keeps it alive as long as this object is.
     */
    private final PropertyChangeListener weakListener =
            WeakListeners.propertyChange(listener, null);
    // is used for scheduling refresh method of this class
    private static final RequestProcessor RP = new RequestProcessor("UsedUtilities.refresh"); //NOI18N
    private final RequestProcessor.Task refreshTask = RP.create(new Runnable() {

        public void run() {
            // The event carries null old and new values, so listeners must call
            // getEntitiesUsedInSchema again.
            boolean changed = refresh();
            if (changed) {
                pcs.firePropertyChange(PROP_ENTITIES_IN_SCHEMA, null, null);
            }
        }
    });
    private final Object lock = new Object();
    private Set<? extends DFDataTree.Vertex> vertices = Collections.emptySet();
    private Set<? extends DFEntity> entities = Collections.emptySet();

    /**
     * Returns:
     * <ul>
     *      <li> <code>true</code> if some data tree has new or removed
     *      vertice(s) since last refresh,</li>
     *      <li> <code>false</code> if data trees has no changes since last
     *      refresh.</li>
     * </ul>
     */
    private boolean refresh() {
        Set<DFDataTree.Vertex> newVertices = new HashSet<DFDataTree.Vertex>();
        Set<DFEntity> newEntities = new HashSet<DFEntity>(vertices.size());
        Iterator<DFDataTree> treesIterator = schema.getDataTrees().getItems().iterator();
        while (treesIterator.hasNext()) {
            DFDataTree dft = treesIterator.next();
            collect(newVertices, newEntities, dft.getRootVertex());
        }
        //Old - new: removed
        Set<DFDataTree.Vertex> removedVertices = new HashSet<DFDataTree.Vertex>(vertices);
        removedVertices.removeAll(newVertices);
        //New - old: added
        Set<DFDataTree.Vertex> addedVertices = new HashSet<DFDataTree.Vertex>(newVertices);
        addedVertices.removeAll(vertices);
        //removed vertices
        Iterator<DFDataTree.Vertex> vi = removedVertices.iterator();
        while (vi.hasNext()) {
            DFDataTree.Vertex vertex = vi.next();
            // Removed vertices are detached and added ones attached. Vertices kept between
            // refreshes are not listened to twice.
            vertex.removePropertyChangeListener(weakListener);
        }
        synchronized (lock) {
            this.vertices = newVertices;
            this.entities = newEntities;
        }
        vi = addedVertices.iterator();
        while (vi.hasNext()) {
            DFDataTree.Vertex vertex = vi.next();
            vertex.addPropertyChangeListener(weakListener);
        }
        // Only vertex changes count. A refresh that finds the same vertices reports no change.
        return !removedVertices.isEmpty() || !addedVertices.isEmpty();
    }

    private static void collect(
            Set<DFDataTree.Vertex> vertices,
            Set<DFEntity> entities, DFDataTree.Vertex vertex) {
        // An invalid vertex, or one whose entity is null or invalid, is skipped along with its
        // whole subtree. Its descendants are not reached through it.
        if (vertex != null && vertex.isValid()) {
            DFEntity entity = vertex.getEntity();
            if (entity != null && entity.isValid()) {
                vertices.add(vertex);
                entities.add(vertex.getEntity());
                for (DFDataTree.Edge e : vertex.getEdges()) {
                    collect(vertices, entities, e.getDestination());
                }
            }
        }
    }
}
