/*
 * Builds a tree of entity vertices from the relationships of a data tree's schema, lets a user
 * select a path of relationship directions through it, and reports how the selection differs from
 * the data tree's own edges. createFor gathers the original edges breadth-first, creates the root
 * vertex and lets TreeBuilder expand children from the relationships that EntityUsagesFinder
 * indexes by entity. Children found through an original edge start selected, and in incremental
 * mode only the root and selected vertices are expanded; select expands further vertices later,
 * drawing ids from the same shared counter. The select, deselect, reset and selectParentEntityEdge
 * methods change vertex state and fire PROP_EDGES. The edge getters then derive their lists by
 * walking the tree for selected vertices and comparing them with the original edges.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EdgesDiffModel {

    /**
     * Fired with null old and new values, which PropertyChangeSupport always delivers, so
     * listeners hear every mutation even when nothing actually changed.
     */
    public static final String PROP_EDGES = EdgesDiffModel.class.getName() + ".PROP_EDGES";

    /**
     * Public entry point always builds incrementally, expanding only the root and vertices
     * selected through original edges.
     */
    public static EdgesDiffModel createFor(DFDataTree dataTree) {
        return createFor(dataTree, true);
    }

    private static final Logger LOG = Logger.getLogger(EdgesDiffModel.class.getName());
    private final EdmVertex root;
    /**
     * Shared with every TreeBuilder this model creates, so ids stay unique when select expands
     * more vertices after construction.
     */
    private final AtomicInteger vertexCounter;
    /**
     * Unmodifiable, in the breadth-first order of the data tree; getRemovedEdges relies on that
     * order.
     */
    private final Set<? extends Direction> originalEdges;
    private final EntityUsagesFinder usagesFinder;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @VisibleForTesting
    static EdgesDiffModel createFor(DFDataTree dataTree, boolean incremental) {
        Preconditions.checkNotNull(dataTree, "dataTree");
        Set<? extends Direction> originalEdges = collectDataTreeEdges(dataTree);
        EntityUsagesFinder usagesFinder = new EntityUsagesFinder(DFSchemas.find(dataTree));
        AtomicInteger vertexCounter = new AtomicInteger(0);
        // The root takes id 0 and has no parent, which is how every walk below recognises it.
        EdmVertex root = new EdmVertex(vertexCounter.getAndIncrement(), null, dataTree.getRootVertex().getEntity());
        // walkDown reads a vertex's children only after visiting it, so children that TreeBuilder
        // adds are visited in the same pass and selected ones are expanded in turn.
        root.walkDown(new TreeBuilder(incremental, vertexCounter, originalEdges, usagesFinder));
        return new EdgesDiffModel(root, vertexCounter, originalEdges, usagesFinder);
    }

    private EdgesDiffModel(EdmVertex root, AtomicInteger vertexCounter, Set<? extends Direction> originalEdges, EntityUsagesFinder usagesFinder) {
        this.root = root;
        this.vertexCounter = vertexCounter;
        this.originalEdges = originalEdges;
        this.usagesFinder = usagesFinder;
    }

    /**
     * Breadth-first walk of the data tree that fails with IllegalStateException if a direction is
     * used twice or an edge does not start at its own vertex's entity.
     */
    private static Set<? extends Direction> collectDataTreeEdges(DFDataTree dataTree) {
        Set<Direction> set = Sets.newLinkedHashSet();
        Queue<DFDataTree.Vertex> queue = Lists.newLinkedList();
        queue.offer(dataTree.getRootVertex());
        for (DFDataTree.Vertex v = queue.poll(); v != null; v = queue.poll()) {
            for (DFDataTree.Edge edge : v.getEdges()) {
                Preconditions.checkState(!set.contains(edge.getRelationshipDir()), "Multiple use of " + edge.getRelationshipDir() + " in " + v.getDataTree());
                Preconditions.checkState(
                        v.getEntity().equals(edge.getRelationshipDir().getSrcField().getEntity()),
                        "Wrong edge relationship direction, maybe reversed: vertex=" + v + ", direction=" + edge.getRelationshipDir());
                set.add(edge.getRelationshipDir());
                queue.offer(edge.getDestination());
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * walkUp ends at the topmost ancestor, the only vertex with no parent, so the reference ends
     * up holding that vertex, or the vertex itself if it is a root.
     */
    private static EdmVertex getVertexRoot(final EdmVertex vertex) {
        final AtomicReference<EdmVertex> vertexHierarchyRoot = new AtomicReference<>(null);
        vertex.walkUp(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex vertex) {
                if (vertex.getParent() == null) {
                    vertexHierarchyRoot.set(vertex);
                }
            }
        });
        return vertexHierarchyRoot.get();
    }

    public EdmVertex getRoot() {
        return root;
    }

    /**
     * True only when no schema relationship involves the root entity, because the root has no
     * ancestors to filter relationships against.
     */
    public boolean isEmpty() {
        return root.getChildren().isEmpty();
    }

    /**
     * A new list on each call, in data-tree breadth-first order.
     */
    public List<? extends Direction> getOriginalEdges() {
        return Lists.newArrayList(originalEdges);
    }

    public List<? extends Direction> getCurrentEdges() {
        return getSelectedEdges();
    }

    /**
     * Selected edges minus original ones, in tree order; for example, originals [A→B] and
     * selection [A→B, B→C] give [B→C].
     */
    public List<? extends Direction> getAddedEdges() {
        List<Direction> selectedEdges = getSelectedEdges();
        selectedEdges.removeAll(originalEdges);
        return selectedEdges;
    }

    /**
     * Originals not currently selected. Reversing the breadth-first order puts deeper edges before
     * the edges leading to them; for example, originals [A→B, B→C] with nothing selected give
     * [B→C, A→B].
     */
    public List<? extends Direction> getRemovedEdges() {
        List<Direction> selectedEdges = getSelectedEdges();
        List<Direction> removedEdges = Lists.newArrayList(originalEdges);
        removedEdges.removeAll(selectedEdges);
        // reverse order
        Collections.reverse(removedEdges);
        return removedEdges;
    }

    /**
     * Selects the vertex and all its non-root ancestors, then deselects any other selected vertex,
     * together with its subtree, whose entity appears on that path. It finally expands the vertex
     * if needed. The vertex must belong to this model's tree and must not be the root, otherwise
     * IllegalArgumentException is thrown.
     */
    public void select(final EdmVertex vertex) {
        Preconditions.checkNotNull(vertex, "vertex");
        Preconditions.checkArgument(vertex != root, "Can't select/deselect the root vertex.");
        EdmVertex vertexHierarchyRoot = getVertexRoot(vertex);
        Preconditions.checkArgument(vertexHierarchyRoot == root, "Won't touch a foreign vertex. Root = %s; vertex's root = %s", root, vertexHierarchyRoot);

        // Collected first so the next walk can tell vertices on the new path apart from other
        // selected vertices with the same entity.
        final Set<EdmVertex> selected = Sets.newHashSet();
        vertex.walkUp(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                if (v.getParent() != null) {
                    v.setSelected(true);
                    selected.add(v);
                }
            }
        });
        final Set<DFEntity> selectedEntities = ImmutableSet.copyOf(Iterables.transform(selected, new Function<EdmVertex, DFEntity>() {
            @Override
            public DFEntity apply(EdmVertex v) {
                return v.getEntity();
            }
        }));
        final List<EdmVertex> needDeselecting = Lists.newArrayList();
        root.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                if (v.isSelected() && !selected.contains(v) && selectedEntities.contains(v.getEntity())) {
                    needDeselecting.add(v);
                }
            }
        });

        // Each deselect fires its own PROP_EDGES event before the final one below.
        for (EdmVertex v : needDeselecting) {
            deselect(v);
        }

        assert vertex.isSelected() : "Expecting vertex to be selected";
        if (!vertex.isChildrenInited()) {
            // Uses an empty original set so no new child is auto-selected; the vertex itself is
            // selected, so only its direct children are computed.
            vertex.walkDown(new TreeBuilder(true, vertexCounter, ImmutableSet.<Direction>of(), usagesFinder));
        }

        firePropertyChange(PROP_EDGES, null, null);
    }

    /**
     * Clears the vertex and every vertex below it, expanded or not, while leaving its ancestors
     * selected. The same root and ownership checks as select apply.
     */
    public void deselect(EdmVertex vertex) {
        Preconditions.checkNotNull(vertex, "vertex");
        Preconditions.checkArgument(vertex != root, "Can't select/deselect the root vertex.");
        EdmVertex vertexHierarchyRoot = getVertexRoot(vertex);
        Preconditions.checkArgument(vertexHierarchyRoot == root, "Won't touch a foreign vertex. Root = %s; vertex's root = %s", root, vertexHierarchyRoot);

        vertex.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                if (v.getParent() != null) {
                    v.setSelected(false);
                }
            }
        });

        firePropertyChange(PROP_EDGES, null, null);
    }

    /**
     * Restores the data tree's selection: a non-root vertex is selected exactly when its parent is
     * the root or selected and one of its parent edges is original, and that edge becomes its
     * selected edge. Vertices that were never
     * expanded are left as they are.
     */
    public void reset() {
        root.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                // Breadth-first order means the parent has already been reset when its child is
                // visited, so the parent test below sees the restored state.
                if (v.getParent() != null) {
                    for (Direction edge : v.getParentEntityEdges()) {
                        if (originalEdges.contains(edge) && (v.getParent().getParent() == null || v.getParent().isSelected())) {
                            v.setSelected(true);
                            v.setSelectedParentEntityEdge(edge);
                            return;
                        }
                    }
                    v.setSelected(false);
                }
            }
        });

        firePropertyChange(PROP_EDGES, null, null);
    }

    /**
     * The edge must already be one of the vertex's parent edges, or IllegalArgumentException is
     * thrown; selection state is untouched and the event fires even when the edge is unchanged.
     */
    public void selectParentEntityEdge(EdmVertex vertex, Direction edge) {
        Preconditions.checkNotNull(vertex, "vertex");
        Preconditions.checkNotNull(edge, "edge");
        vertex.setSelectedParentEntityEdge(edge);
        firePropertyChange(PROP_EDGES, null, null);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * One entry per selected non-root vertex, in breadth-first order. Each is non-null because a
     * vertex's first parent edge becomes its selected edge when that edge is added.
     */
    private List<Direction> getSelectedEdges() {
        final List<Direction> selectedEdges = Lists.newArrayList();
        root.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex vertex) {
                if (vertex.isSelected() && vertex != root) {
                    selectedEdges.add(vertex.getSelectedParentEntityEdge());
                }
            }
        });
        return selectedEdges;
    }

    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    @VisibleForTesting
    String printHierarchy(EdmVertex vertex) {
        final StringBuilder sb = new StringBuilder();
        vertex.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                sb.append(v.toString()).append('\n');
                for (EdmVertex child : v.getChildren()) {
                    sb.append("    ").append(child.toString()).append('\n');
                }
                sb.append("--------\n");
            }
        });
        return sb.toString();
    }

    @VisibleForTesting
    EdmVertex findVertexById(final int id) {
        final AtomicReference<EdmVertex> vertex = new AtomicReference<>();
        root.walkDown(new EdmVertexVisitor() {
            @Override
            public void visit(EdmVertex v) {
                if (v.id == id) {
                    vertex.set(v);
                }
            }
        });
        return vertex.get();
    }

    // -- inner datatypes


    private static interface EdmVertexVisitor {

        void visit(EdmVertex vertex);
    }


    /**
     * Visitor that computes a vertex's children from the schema relationships touching its entity
     * and auto-selects the children reached through original edges.
     */
    private static final class TreeBuilder implements EdmVertexVisitor {

        private final boolean incremental;
        private final AtomicInteger vertexCounter;
        private final Set<? extends Direction> originalEdges;
        private final EntityUsagesFinder usagesFinder;

        public TreeBuilder(boolean incremental, AtomicInteger vertexCounter, Set<? extends Direction> originalEdges, EntityUsagesFinder usagesFinder) {
            this.incremental = incremental;
            this.vertexCounter = vertexCounter;
            this.originalEdges = originalEdges;
            this.usagesFinder = usagesFinder;
        }

        @Override
        public void visit(EdmVertex vertex) {
            LOG.log(Level.FINE, "visit: {0}", vertex);
            // Unselected non-root vertices are skipped, so an incremental walk stops at the first
            // unselected level and leaves those vertices unexpanded.
            if (incremental && !vertex.isSelected() && vertex.getParent() != null) {
            // an incremental process, not a full initialization
            // visit only selected vertices (+ the root) and their children
                LOG.log(Level.FINE, "visit: {0} -- incremental, not selected", vertex);
                return;
            }

            LOG.log(Level.FINE, "visit: {0} -- calculating children", vertex);

            // Set before the children are computed, so select later sees the vertex as already
            // expanded.
            vertex.markChildrenInited();

            DFEntity entity = vertex.getEntity();
            Set<? extends DFRelationship> rels = usagesFinder.findUsagesInRelships(entity);
            // Groups relationships by target entity: two relationships from Order to Customer
            // yield one Customer child with two parent edges, the first becoming its default
            // selected edge.
            Map<DFEntity, EdmVertex> children = Maps.newHashMap();
            outer:
            for (DFRelationship r : rels) {
                // skip relationships touching the entity of any ancestor
                for (EdmVertex parent = vertex.getParent(); parent != null; parent = parent.getParent()) {
                    // Relationships touching any ancestor's entity are dropped, so a path never
                    // returns to an ancestor's entity and the tree depth stays bounded.
                    DFEntity parentEntity = parent.getEntity();
                    if (r.getForward().getSrcField().getEntity() == parentEntity
                            || r.getForward().getDestField().getEntity() == parentEntity) {
                        continue outer;
                    }
                }

                // ok.
                // move over the relationship in the forward direction or in the
                // reverse direction if needed.
                Direction edgeFromParent;
                // Orients the relationship so it starts at this vertex's entity, preferring
                // forward; for a relationship from an entity to itself the forward direction is
                // taken.
                if (r.getForward().getSrcField().getEntity() == entity) {
                    edgeFromParent = r.getForward();
                } else if (r.getReverse().getSrcField().getEntity() == entity) {
                    edgeFromParent = r.getReverse();
                } else {
                    // Reached only if the finder returned a relationship with neither end at this
                    // entity.
                    throw new IllegalStateException("Entity not involved in relationship: entity=" + entity + ", relationship=" + r);
                }

                DFEntity childEntity = edgeFromParent.getDestField().getEntity();
                EdmVertex child = children.get(childEntity);
                if (child == null) {
                    child = new EdmVertex(vertexCounter.getAndIncrement(), vertex, childEntity);
                    vertex.addChild(child);
                    children.put(childEntity, child);
                    LOG.log(Level.FINE, "visit: {0} -- adding child: {1}", new Object[]{vertex, child});
                }
                child.addParentEntityEdge(edgeFromParent);
                LOG.log(Level.FINE, "visit: {0} -- adding parent entity edge, child: {1}, edge: {2}", new Object[]{vertex, child, edgeFromParent});
                // Mirrors reset: a child starts selected only when its edge is original and the
                // path above it is selected or it hangs off the root.
                if (originalEdges.contains(edgeFromParent) && (vertex.getParent() == null || vertex.isSelected())) {
                    child.setSelected(true);
                    child.setSelectedParentEntityEdge(edgeFromParent);
                    LOG.log(Level.FINE, "visit: {0} -- selecting child: {1}", new Object[]{vertex, child});
                }
            }
        }
    }


    /**
     * Tree node holding an entity, the edges that lead to it from its parent's entity, its
     * selection state and its children, sorted by entity name. Changes are reported through its
     * own PropertyChangeSupport.
     */
    public static final class EdmVertex {

        public static final String PROP_SELECTED = EdmVertex.class.getName() + ".PROP_SELECTED";
        public static final String PROP_EDGE = EdmVertex.class.getName() + ".PROP_EDGE";
        public static final String PROP_CHILDREN = EdmVertex.class.getName() + ".PROP_CHILDREN";

        public EdmVertex getParent() {
            return parent;
        }

        public DFEntity getEntity() {
            return entity;
        }

        /**
         * Returns the vertex's own set, in the order edges were added.
         */
        public Set<? extends DFRelationship.Direction> getParentEntityEdges() {
            return fromParent;
        }

        public DFRelationship.Direction getSelectedParentEntityEdge() {
            return selectedParentEntityEdge;
        }

        public Set<? extends EdmVertex> getChildren() {
            return children;
        }

        public boolean isSelected() {
            return selected;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(EdmVertex.class)
                    .add("id", id)
                    .add("parent.id", parent != null ? parent.id : null)
                    .add("entity.name", entity.getName())
                    .add("entity.id", entity.getId())
                .toString();
        }


        /**
         * Orders children, and so walkDown's visiting order among siblings, by entity name.
         */
        private static final Comparator<EdmVertex> VERTEX_COMPARATOR = new Comparator<EdmVertex>() {
            @Override
            public int compare(EdmVertex o1, EdmVertex o2) {
                return o1.getEntity().getName().compareTo(o2.getEntity().getName());
            }
        };
        private final int id;
        private final DFEntity entity;
        /**
         * Directions from the parent's entity to this entity, in insertion order; empty for the
         * root.
         */
        private final Set<DFRelationship.Direction> fromParent;
        private final EdmVertex parent;
        private final Set<EdmVertex> children;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private boolean selected = false;
        private DFRelationship.Direction selectedParentEntityEdge = null;
        /**
         * Whether TreeBuilder has already computed this vertex's children.
         */
        private boolean childrenInited = false;

        private EdmVertex(int id, EdmVertex parent, DFEntity entity) {
            Preconditions.checkNotNull(entity);
            // parent == null is OK for root
            this.id = id;
            this.parent = parent;
            this.entity = entity;
            this.fromParent = Sets.newLinkedHashSet();
            this.children = Sets.newTreeSet(VERTEX_COMPARATOR);
        }

        /**
         * The edge must run from the parent's entity to this entity. The first edge added becomes
         * the selected one silently, with no PROP_EDGE event.
         */
        private void addParentEntityEdge(Direction fromParent) {
            Preconditions.checkNotNull(fromParent);
            Preconditions.checkState(parent != null);
            Preconditions.checkArgument(parent.getEntity() == fromParent.getSrcField().getEntity());
            Preconditions.checkArgument(entity == fromParent.getDestField().getEntity());
            this.fromParent.add(fromParent);
            if (selectedParentEntityEdge == null) {
                selectedParentEntityEdge = fromParent;
            }
        }

        /**
         * Compares by identity and fires PROP_EDGE only when the edge actually changes.
         */
        private void setSelectedParentEntityEdge(Direction edge) {
            Preconditions.checkNotNull(edge, "fromParent");
            Preconditions.checkArgument(fromParent.contains(edge), "Edge does not belong among parent entity edges: " + edge);
            if (selectedParentEntityEdge != edge) {
                Direction oldEdge = selectedParentEntityEdge;
                selectedParentEntityEdge = edge;
                firePropertyChange(PROP_EDGE, oldEdge, edge);
            }
        }

        /**
         * The child must name this vertex as parent; PROP_CHILDREN fires only if the set did not
         * already hold an equal child.
         */
        private void addChild(EdmVertex child) {
            Preconditions.checkNotNull(child);
            Preconditions.checkArgument(child.getParent() == this);
            if (children.add(child)) {
                firePropertyChange(PROP_CHILDREN, null, null);
            }
        }

        private boolean isChildrenInited() {
            return childrenInited;
        }

        private void markChildrenInited() {
            this.childrenInited = true;
        }

        /**
         * Fires PROP_SELECTED with the previous value as the negation of the new one, and only on
         * a real change.
         */
        private void setSelected(boolean selected) {
            assert this.parent != null : "The root vertex cannot be selected or deselected";
            if (this.selected != selected) {
                this.selected = selected;
                firePropertyChange(PROP_SELECTED, !this.selected, this.selected);
            }
        }

        /**
         * Breadth-first traversal starting at this vertex. Children are read after the visit, so
         * children added by the visitor are also traversed.
         */
        private void walkDown(EdmVertexVisitor visitor) {
            Queue<EdmVertex> queue = Lists.newLinkedList();
            queue.offer(this);
            for (EdmVertex v = queue.poll(); v != null; v = queue.poll()) {
                visitor.visit(v);
                for (EdmVertex child : v.getChildren()) {
                    queue.add(child);
                }
            }
        }

        /**
         * Visits this vertex and then each ancestor up to and including the root.
         */
        private void walkUp(EdmVertexVisitor visitor) {
            for (EdmVertex v = this; v != null; v = v.getParent()) {
                visitor.visit(v);
            }
        }

        private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            pcs.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Answers which schema relationships touch a given entity, using a map built lazily from the
     * schema.
     */
    private static final class EntityUsagesFinder {
        private final DFSchema schema;
        private Map<DFEntity, Set<DFRelationship>> cache;

        public EntityUsagesFinder(DFSchema schema) {
            this.schema = Preconditions.checkNotNull(schema, "schema");
        }

        /**
         * The entity's schema must be the same instance as this finder's schema. An entity in no
         * relationship gets an empty set.
         */
        public Set<? extends DFRelationship> findUsagesInRelships(DFEntity entity) {
            Preconditions.checkNotNull(entity, "entity");
            DFSchema entitySchema = DFSchemas.find(entity);
            Preconditions.checkArgument(schema == entitySchema, "Entity from a foreign schema, expected: %s ('%s' %s), but got: %s ('%s' %s)",
                schema.getId(), schema.getName(), identity(schema),
                entitySchema.getId(), entitySchema.getName(), identity(entitySchema));
            Set<? extends DFRelationship> relships = getCache().get(entity);
            return relships == null ? ImmutableSet.<DFRelationship>of() : relships;
        }

        /**
         * Built once on first use and never refreshed; each relationship is filed under both of
         * its end entities.
         */
        private Map<DFEntity, Set<DFRelationship>> getCache() {
            if (this.cache == null) {
                this.cache = Maps.newHashMap();
                for (DFRelationship relship : schema.getRelationships().getItems()) {
                    // Duplicates collapse, so a relationship from an entity to itself is filed
                    // once for that entity.
                    Set<? extends DFEntity> entities = ImmutableSet.of(
                        relship.getForward().getSrcField().getEntity(),
                        relship.getForward().getDestField().getEntity());
                    for (DFEntity entity : entities) {
                        Set<DFRelationship> set = cache.get(entity);
                        if (set == null) {
                            set = Sets.newLinkedHashSet();
                            cache.put(entity, set);
                        }
                        set.add(relship);
                    }
                }
            }
            return cache;
        }

        private static String identity(Object o) {
            // Class name plus identity hash, which tells apart two schema instances that have the
            // same id and name in the error message.
            return o == null ? "null" : o.getClass().getSimpleName() + "@" + System.identityHashCode(o);
        }
    }
}
