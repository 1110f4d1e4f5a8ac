/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data tree: a root vertex (an entity) and edges along relationship directions to child
 * vertices. The tree's shape is kept in its record ("v.N.*" keys, N numbering vertices depth first).
 */
public final class DBDataTree extends DBItem implements DFDataTree {

    private final VertexImpl root;
    private final DBContainer<DFView> views;
    private final DBContainer<DFQuery> queries;
    private final DBContainer<DFScript> scripts;

    private DBDataTree(DBSchema schema, ItemStore.Rec rec, DBEntity rootEntity) {
        super(schema, rec);
        this.root = new VertexImpl(rootEntity, null);
        this.views = new DBContainer<>(schema, this, "views", () -> NewTypes.viewTypes(this), (v, db, env) -> { });
        this.queries = new DBContainer<>(schema, this, "queries", () -> NewTypes.queryTypes(this), (q, db, env) -> { });
        this.scripts = new DBContainer<>(schema, this, "scripts", () -> NewTypes.scriptTypes(schema, this), (s, db, env) -> { });
    }

    static DBDataTree load(DBSchema schema, ItemStore.Rec rec) {
        DFEntity rootEntity = schema.entities().findItemById(rec.get("v.0.entity"));
        if (rootEntity == null) {
            return null;
        }
        DBDataTree dt = new DBDataTree(schema, rec, (DBEntity) rootEntity);
        List<VertexImpl> vertices = new ArrayList<>();
        vertices.add(dt.root);
        for (int i = 1; rec.get("v." + i + ".entity") != null; i++) {
            int parent = Integer.parseInt(rec.get("v." + i + ".parent"));
            DFRelationship rel = schema.relationships().findItemById(rec.get("v." + i + ".rel"));
            VertexImpl parentVertex = parent < vertices.size() ? vertices.get(parent) : null;
            if (rel == null || parentVertex == null) {
                vertices.add(null);
                continue;
            }
            DFRelationship.Direction dir = Boolean.parseBoolean(rec.get("v." + i + ".fwd")) ? rel.getForward() : rel.getReverse();
            vertices.add(parentVertex.attach(dir));
        }
        return dt;
    }

    /** Creates and stores a data tree with the entity as its root. */
    static DBDataTree create(DBSchema schema, DFEntity rootEntity, String name) {
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), schema.getId(), "DATATREE", 0, new Properties());
        rec.set("name", name);
        DBDataTree dt = new DBDataTree(schema, rec, (DBEntity) rootEntity);
        dt.writeShape();
        schema.dataTrees().addNew(dt);
        return dt;
    }

    private void writeShape() {
        for (String key : rec.props.stringPropertyNames()) {
            if (key.startsWith("v.")) {
                rec.props.remove(key);
            }
        }
        List<VertexImpl> order = new ArrayList<>();
        collect(root, order);
        for (int i = 0; i < order.size(); i++) {
            VertexImpl v = order.get(i);
            rec.set("v." + i + ".entity", v.entity.getId());
            if (v.incoming != null) {
                rec.set("v." + i + ".parent", String.valueOf(order.indexOf(v.incoming.origin)));
                rec.set("v." + i + ".rel", v.incoming.direction.getOwner().getId());
                rec.set("v." + i + ".fwd", String.valueOf(v.incoming.direction.isForward()));
            }
        }
    }

    private static void collect(VertexImpl v, List<VertexImpl> out) {
        out.add(v);
        for (EdgeImpl e : v.edges) {
            collect(e.destination, out);
        }
    }

    private List<VertexImpl> allVertices() {
        List<VertexImpl> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    void loadView(DBView view) {
        views.load(view);
    }

    void loadQuery(DBQuery query) {
        queries.load(query);
    }

    void loadScript(DBScript script) {
        scripts.load(script);
    }

    DBContainer<DFView> views() {
        return views;
    }

    DBContainer<DFQuery> queries() {
        return queries;
    }

    DBContainer<DFScript> scripts() {
        return scripts;
    }

    /** Removes the vertices (with their subtrees) showing the entity. */
    void removeVerticesOf(DBEntity entity, DFEnvironmentRW env) {
        for (VertexImpl v : allVertices()) {
            if (v.entity == entity && v.incoming != null && v.valid) {
                v.incoming.origin.removeEdge(v.incoming, env);
            }
        }
    }

    /** Removes the edges (with their subtrees) along the relationship. */
    void removeEdgesOf(DBRelationshipImpl rel, DFEnvironmentRW env) {
        for (VertexImpl v : allVertices()) {
            if (v.incoming != null && v.valid && v.incoming.direction.getOwner() == rel) {
                v.incoming.origin.removeEdge(v.incoming, env);
            }
        }
    }

    void deleteChildren() {
        for (DFView v : views.getItems()) {
            schema.getStore().delete(v.getId());
        }
        for (DFQuery q : queries.getItems()) {
            schema.getStore().delete(q.getId());
        }
        for (DFScript s : scripts.getItems()) {
            schema.getStore().delete(s.getId());
        }
        invalidateAll();
    }

    void invalidateAll() {
        views.invalidateAll();
        queries.invalidateAll();
        scripts.invalidateAll();
        for (VertexImpl v : allVertices()) {
            v.invalidate();
        }
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public Vertex getRootVertex() {
        return root;
    }

    @Override
    public DFContainer<DFView> getViews() {
        return views;
    }

    @Override
    public DFContainer<DFQuery> getQueries() {
        return queries;
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    @Override
    public DFResultSet getDefaultResultSet(boolean create, DFEnvironmentRO env) {
        return schema.getDataProvider().getDefaultResultSet(this, create, env);
    }

    private final class VertexImpl implements Vertex {

        private final DBEntity entity;
        private final EdgeImpl incoming;
        private final List<EdgeImpl> edges = new CopyOnWriteArrayList<>();
        private final PropertyChangeSupport vpcs = new PropertyChangeSupport(this);
        private volatile boolean valid = true;

        VertexImpl(DBEntity entity, EdgeImpl incoming) {
            this.entity = entity;
            this.incoming = incoming;
        }

        /** Adds a child along the direction without storing or firing. */
        VertexImpl attach(DFRelationship.Direction direction) {
            EdgeImpl edge = new EdgeImpl(this, direction);
            edges.add(edge);
            return edge.destination;
        }

        @Override
        public DFDataTree getDataTree() {
            return DBDataTree.this;
        }

        @Override
        public DFEntity getEntity() {
            return entity;
        }

        @Override
        public List<Edge> getEdges() {
            return new ArrayList<>(edges);
        }

        @Override
        public Edge getIncomingEdge() {
            return incoming;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        void invalidate() {
            if (valid) {
                valid = false;
                vpcs.firePropertyChange("valid", true, false);
            }
        }

        @Override
        public Edge addEdge(DFRelationship.Direction direction, DFEnvironmentRW env) {
            if (direction.getSrcField().getEntity() != entity) {
                throw new IllegalArgumentException("The relationship " + direction.getOwner().getName() + " does not start at "
                        + entity.getName());
            }
            List<Edge> old = getEdges();
            EdgeImpl edge = new EdgeImpl(this, direction);
            edges.add(edge);
            writeShape();
            save();
            vpcs.firePropertyChange("edges", old, getEdges());
            return edge;
        }

        @Override
        public void removeEdge(Edge edge, DFEnvironmentRW env) {
            if (!edges.contains(edge)) {
                return;
            }
            List<Edge> old = getEdges();
            edges.remove(edge);
            List<VertexImpl> removed = new ArrayList<>();
            collect(((EdgeImpl) edge).destination, removed);
            writeShape();
            save();
            for (VertexImpl v : removed) {
                v.invalidate();
            }
            vpcs.firePropertyChange("edges", old, getEdges());
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            vpcs.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            vpcs.removePropertyChangeListener(listener);
        }

        @Override
        public String toString() {
            return "Vertex[" + entity.getName() + "]";
        }
    }

    private final class EdgeImpl implements Edge {

        private final VertexImpl origin;
        private final VertexImpl destination;
        private final DFRelationship.Direction direction;

        EdgeImpl(VertexImpl origin, DFRelationship.Direction direction) {
            this.origin = origin;
            this.direction = direction;
            this.destination = new VertexImpl((DBEntity) direction.getDestField().getEntity(), this);
        }

        @Override
        public Vertex getOrigin() {
            return origin;
        }

        @Override
        public Vertex getDestination() {
            return destination;
        }

        @Override
        public DFRelationship.Direction getRelationshipDir() {
            return direction;
        }
    }
}
