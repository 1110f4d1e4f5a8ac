/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBLockable;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The rows of a data tree: the root rows come from the last query (or applied list) in the search
 * domain; the rows of a child vertex are those linked to the selected rows of its parent (to all
 * its rows when the query asks to load all child rows), filtered by the query's terms on the
 * child when the query asks to filter child data.
 */
public final class JdbcResultSet implements DFResultSet {

    private static final Logger LOG = Logger.getLogger(JdbcResultSet.class.getName());

    private final JdbcSchemaDataProvider owner;
    private final DFDataTree dataTree;
    private final DBLockable lockable;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Map<DFDataTree.Vertex, VertexStateImpl> states = new LinkedHashMap<>();
    private final Set<DFEntity> listened = new HashSet<>();
    private final DFEntityDataListener rowsListener = new RowsListener();
    final AtomicReference<Statement> running = new AtomicReference<>();

    private volatile DFTermExpression workingQuery = DFTermExpression.ALL_DATA;
    private volatile DFTermExpression lastExecutedQuery = DFTermExpression.ALL_DATA;
    private volatile DFSearchDomain domain = DFSearchDomain.DEFAULT;
    private volatile List<Comparable<?>> appliedList;
    private volatile boolean loaded;
    private volatile boolean queryRunning;
    private volatile boolean cancelRequested;

    JdbcResultSet(JdbcSchemaDataProvider owner, DFDataTree dataTree) {
        this.owner = owner;
        this.dataTree = dataTree;
        this.lockable = new DBLockable("result set of " + dataTree.getName());
        owner.register(this);
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        return vs(vertex);
    }

    private VertexStateImpl vs(DFDataTree.Vertex vertex) {
        VertexStateImpl vs;
        boolean created = false;
        synchronized (this) {
            vs = states.get(vertex);
            if (vs == null) {
                vs = new VertexStateImpl(vertex);
                states.put(vertex, vs);
                created = true;
            }
        }
        if (created) {
            DFEntity e = vertex.getEntity();
            boolean listen;
            synchronized (this) {
                listen = listened.add(e);
            }
            if (listen) {
                JdbcEntityDataProvider edp = owner.edp(e);
                edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(rowsListener, edp));
            }
            if (vertex.getIncomingEdge() != null && loaded) {
                try {
                    vs.reloadChildIds(null);
                } catch (RuntimeException ex) {
                    LOG.log(Level.INFO, "Reading child rows of " + e.getName() + " failed", ex);
                }
            }
        }
        return vs;
    }

    @Override
    public VertexState getRootVertexState() {
        return vs(dataTree.getRootVertex());
    }

    @Override
    public DFTermExpression getWorkingQuery() {
        return workingQuery;
    }

    @Override
    public void setWorkingQuery(DFTermExpression query, DFEnvironmentRW env) {
        DFTermExpression old = workingQuery;
        workingQuery = query == null ? DFTermExpression.ALL_DATA : query;
        pcs.firePropertyChange("workingQuery", old, workingQuery); // NOI18N
    }

    @Override
    public void applyWorkingQuery(DFEnvironmentRW env) {
        runQuery(workingQuery, env);
    }

    @Override
    public void applyQuery(DFTermExpression query, DFEnvironmentRW env) {
        runQuery(query, env);
    }

    private void runQuery(DFTermExpression query, DFEnvironmentRW env) {
        DFTermExpression q = query == null ? DFTermExpression.ALL_DATA : query;
        setRunning(true);
        try {
            List<Comparable<?>> ids = owner.queryForIds(dataTree, q, vs(dataTree.getRootVertex()).sort, domain, env, this);
            appliedList = null;
            lastExecutedQuery = q;
            loaded = true;
            pcs.firePropertyChange("lastExecutedQuery", null, q); // NOI18N: also when run again
            vs(dataTree.getRootVertex()).setIds(ids, env);
        } finally {
            setRunning(false);
        }
    }

    private void setRunning(boolean value) {
        queryRunning = value;
        if (!value) {
            cancelRequested = false;
        }
        pcs.firePropertyChange("queryIsRunning", !value, value); // NOI18N
    }

    @Override
    public void applyList(List<?> ids, DFEnvironmentRW env) {
        DFEntity entity = dataTree.getRootVertex().getEntity();
        List<Comparable<?>> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(Sql.normId(entity, id));
        }
        appliedList = list;
        loaded = true;
        VertexStateImpl root = vs(dataTree.getRootVertex());
        root.setIds(root.existing(list, env, true), env);
        pcs.firePropertyChange("lastExecutedQuery", null, lastExecutedQuery); // NOI18N: new rows shown
    }

    @Override
    public DFTermExpression getLastExecutedQuery() {
        return lastExecutedQuery;
    }

    @Override
    public DFSearchDomain getSearchDomain() {
        return domain;
    }

    @Override
    public void setSearchDomain(DFSearchDomain domain, DFEnvironmentRW env) {
        DFSearchDomain old = this.domain;
        this.domain = domain == null ? DFSearchDomain.DEFAULT : domain;
        pcs.firePropertyChange("searchDomain", old, this.domain); // NOI18N
    }

    @Override
    public boolean isQueryRunning() {
        return queryRunning;
    }

    @Override
    public boolean isQueryCancelRequested() {
        return cancelRequested;
    }

    @Override
    public void requestStopQuery() {
        if (!queryRunning) {
            return;
        }
        cancelRequested = true;
        Statement s = running.get();
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException | RuntimeException e) {
                // not every driver can cancel; the query then stops at the next rows it reads
            }
        }
    }

    @Override
    public void reload(DFEnvironmentRW env) {
        List<Comparable<?>> list = appliedList;
        if (list != null) {
            applyList(list, env);
        } else {
            runQuery(lastExecutedQuery, env);
        }
    }

    @Override
    public void ensureLoaded(DFEnvironmentRW env) {
        if (!loaded) {
            reload(env);
        }
    }

    @Override
    public DFResultSet createCopy() {
        JdbcResultSet copy = new JdbcResultSet(owner, dataTree);
        copy.workingQuery = workingQuery;
        copy.lastExecutedQuery = lastExecutedQuery;
        copy.domain = domain;
        copy.appliedList = appliedList;
        VertexStateImpl root = vs(dataTree.getRootVertex());
        VertexStateImpl copyRoot = copy.vs(dataTree.getRootVertex());
        synchronized (this) {
            copyRoot.ids = new ArrayList<>(root.ids);
            copyRoot.selection = root.selection;
            copyRoot.sort = root.sort;
        }
        copy.loaded = loaded;
        return copy;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /** The links of the relationship changed: child rows shown through it are read again. */
    void linksChanged(DFRelationship relationship) {
        List<VertexStateImpl> all;
        synchronized (this) {
            all = new ArrayList<>(states.values());
        }
        for (VertexStateImpl vs : all) {
            DFDataTree.Edge e = vs.vertex.getIncomingEdge();
            if (e != null && relationship.equals(e.getRelationshipDir().getOwner())) {
                try {
                    vs.reloadChildIds(null);
                } catch (RuntimeException ex) {
                    LOG.log(Level.INFO, "Reading child rows failed", ex);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "JdbcResultSet[" + dataTree.getName() + "]";
    }

    private final class RowsListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            DFEntity entity = ((JdbcEntityDataProvider) evt.getSource()).getEntity();
            List<VertexStateImpl> all;
            synchronized (JdbcResultSet.this) {
                all = new ArrayList<>(states.values());
            }
            for (VertexStateImpl vs : all) {
                if (entity.equals(vs.vertex.getEntity())) {
                    vs.removeIds(evt.getIds(), null);
                }
            }
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
        }
    }

    /** The rows of one vertex. */
    private final class VertexStateImpl implements VertexState {

        private final DFDataTree.Vertex vertex;
        private final PropertyChangeSupport vpcs = new PropertyChangeSupport(this);
        private List<Comparable<?>> ids = new ArrayList<>();
        private SelectionDescription selection = SelectionDescription.EMPTY;
        private SortDirective sort = SortDirective.EMPTY;

        VertexStateImpl(DFDataTree.Vertex vertex) {
            this.vertex = vertex;
        }

        @Override
        public DFResultSet getResultSet() {
            return JdbcResultSet.this;
        }

        @Override
        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        @Override
        public int getSize() {
            synchronized (JdbcResultSet.this) {
                return ids.size();
            }
        }

        @Override
        public List<? extends Comparable<?>> getIds() {
            synchronized (JdbcResultSet.this) {
                return Collections.unmodifiableList(new ArrayList<>(ids));
            }
        }

        @Override
        public Comparable<?> getIdAt(int index) {
            synchronized (JdbcResultSet.this) {
                return ids.get(index);
            }
        }

        @Override
        public int indexOfId(Comparable<?> id) {
            synchronized (JdbcResultSet.this) {
                return ids.indexOf(Sql.normId(vertex.getEntity(), id));
            }
        }

        @Override
        public SelectionDescription getSelection() {
            synchronized (JdbcResultSet.this) {
                return selection;
            }
        }

        @Override
        public void setSelection(SelectionDescription sel, DFEnvironmentRO env) {
            SelectionDescription old;
            synchronized (JdbcResultSet.this) {
                old = selection;
                selection = clip(sel == null ? SelectionDescription.EMPTY : sel, ids.size());
                if (old.equals(selection)) {
                    return;
                }
            }
            vpcs.firePropertyChange("selection", old, selection); // NOI18N
            reloadChildren(env);
        }

        @Override
        public List<? extends Comparable<?>> getSelectedRowsIds() {
            synchronized (JdbcResultSet.this) {
                List<Comparable<?>> l = new ArrayList<>();
                for (int i : selection) {
                    l.add(ids.get(i));
                }
                return l;
            }
        }

        @Override
        public SortDirective getSort() {
            synchronized (JdbcResultSet.this) {
                return sort;
            }
        }

        @Override
        public void setSort(SortDirective newSort, DFEnvironmentRW env) {
            SortDirective old;
            synchronized (JdbcResultSet.this) {
                old = sort;
                sort = newSort == null ? SortDirective.EMPTY : newSort;
            }
            vpcs.firePropertyChange("sort", old, newSort); // NOI18N
            if (vertex.getIncomingEdge() != null) {
                reloadChildIds(env);
                return;
            }
            List<Comparable<?>> current;
            synchronized (JdbcResultSet.this) {
                current = new ArrayList<>(ids);
            }
            List<Comparable<?>> list = appliedList;
            if (sort.isEmpty() && list != null) {
                // back to the order of the applied list (rows inserted since at the end)
                Set<Comparable<?>> shown = new HashSet<>(current);
                List<Comparable<?>> result = new ArrayList<>();
                for (Comparable<?> id : list) {
                    if (shown.remove(id)) {
                        result.add(id);
                    }
                }
                for (Comparable<?> id : current) {
                    if (shown.contains(id)) {
                        result.add(id);
                    }
                }
                setIds(result, env);
            } else {
                setIds(existing(current, env, false), env); // the same rows by the sort (or by id)
            }
        }

        /** The ids (in their order, or by the sort when there is one) of rows that exist. */
        List<Comparable<?>> existing(List<Comparable<?>> list, DFEnvironmentRO env, boolean keepOrder) {
            DFEntity entity = vertex.getEntity();
            if (list.isEmpty()) {
                return new ArrayList<>();
            }
            try (Connection con = owner.connect()) {
                TermSql q = new TermSql(owner, con);
                String a = q.newAlias();
                String[] order = q.orderBy(getSort(), entity, vertex, a);
                String sql = "SELECT " + a + "." + Sql.idColumn(entity) + " FROM " + Sql.table(entity) + " " + a
                        + order[0] + " WHERE " + q.in(a + "." + Sql.idColumn(entity), list, entity.getIdField())
                        + " ORDER BY " + order[1];
                List<Comparable<?>> found = owner.sortComputed(owner.queryIds(con, entity, sql, q.params, env, JdbcResultSet.this),
                        getSort(), entity, vertex);
                if (!keepOrder || !getSort().isEmpty()) {
                    return found;
                }
                Set<Comparable<?>> set = new HashSet<>(found);
                List<Comparable<?>> result = new ArrayList<>();
                Set<Comparable<?>> seen = new HashSet<>();
                for (Comparable<?> id : list) {
                    if (set.contains(id) && seen.add(id)) {
                        result.add(id);
                    }
                }
                return result;
            } catch (SQLException e) {
                throw JdbcSchemaDataProvider.fail("Reading rows of " + entity.getName(), e);
            }
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<?> rowIds, DFEnvironmentRO env) {
            return owner.readRows(vertex.getEntity(), vertex, rowIds, DFFields.forVertex(vertex, true));
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<?> rowIds, Set<? extends DFField> fields,
                DFEnvironmentRO env) {
            return owner.readRows(vertex.getEntity(), vertex, rowIds, fields);
        }

        @Override
        public void insertId(Comparable<?> id, boolean select, DFEnvironmentRW env) {
            Comparable<?> key = Sql.normId(vertex.getEntity(), id);
            int index;
            synchronized (JdbcResultSet.this) {
                index = ids.indexOf(key);
                if (index < 0) {
                    ids = new ArrayList<>(ids);
                    ids.add(key);
                    index = ids.size() - 1;
                }
            }
            if (vertex.getIncomingEdge() == null && appliedList != null && !appliedList.contains(key)) {
                List<Comparable<?>> l = new ArrayList<>(appliedList);
                l.add(key);
                appliedList = l;
            }
            fireIds();
            if (select) {
                setSelection(SelectionDescription.create(index), env);
            } else {
                reloadChildren(env);
            }
        }

        @Override
        public void removeIds(List<? extends Comparable<?>> remove, DFEnvironmentRW env) {
            Set<Comparable<?>> gone = new HashSet<>();
            for (Comparable<?> id : remove) {
                gone.add(Sql.normId(vertex.getEntity(), id));
            }
            List<Comparable<?>> left = new ArrayList<>();
            synchronized (JdbcResultSet.this) {
                for (Comparable<?> id : ids) {
                    if (!gone.contains(id)) {
                        left.add(id);
                    }
                }
                if (left.size() == ids.size()) {
                    return;
                }
            }
            if (vertex.getIncomingEdge() == null && appliedList != null) {
                List<Comparable<?>> l = new ArrayList<>(appliedList);
                l.removeAll(gone);
                appliedList = l;
            }
            setIds(left, env);
        }

        /** Replaces the rows, keeping the selected rows that stay (else selecting the first row). */
        void setIds(List<Comparable<?>> newIds, DFEnvironmentRO env) {
            SelectionDescription newSel;
            synchronized (JdbcResultSet.this) {
                Set<Comparable<?>> selected = new HashSet<>();
                for (int i : selection) {
                    if (i < ids.size()) {
                        selected.add(ids.get(i));
                    }
                }
                ids = new ArrayList<>(newIds);
                List<Integer> kept = new ArrayList<>();
                for (int i = 0; i < ids.size() && !selected.isEmpty(); i++) {
                    if (selected.contains(ids.get(i))) {
                        kept.add(i);
                    }
                }
                newSel = of(kept);
                if (newSel.isEmpty() && !ids.isEmpty()) {
                    newSel = SelectionDescription.create(0);
                }
                selection = newSel;
            }
            fireIds();
            vpcs.firePropertyChange("selection", null, newSel); // NOI18N
            reloadChildren(env);
        }

        private void fireIds() {
            vpcs.firePropertyChange("ids", null, getIds()); // NOI18N
            if (vertex.getIncomingEdge() == null) {
                pcs.firePropertyChange("ids", null, getIds()); // NOI18N
            }
        }

        /** Reads the rows of the child vertices again. */
        void reloadChildren(DFEnvironmentRO env) {
            List<VertexStateImpl> children = new ArrayList<>();
            synchronized (JdbcResultSet.this) {
                for (DFDataTree.Edge e : vertex.getEdges()) {
                    VertexStateImpl c = states.get(e.getDestination());
                    if (c != null) {
                        children.add(c);
                    }
                }
            }
            for (VertexStateImpl c : children) {
                c.reloadChildIds(env);
            }
        }

        /** For a child vertex: its rows linked to the (selected) rows of the parent vertex. */
        void reloadChildIds(DFEnvironmentRO env) {
            DFDataTree.Edge edge = vertex.getIncomingEdge();
            if (edge == null) {
                return;
            }
            VertexStateImpl parent = vs(edge.getOrigin());
            DFTermExpression q = lastExecutedQuery;
            List<? extends Comparable<?>> parentIds = DFTermExpressions.isLoadAllConvergentData(q, dataTree)
                    ? parent.getIds() : parent.getSelectedRowsIds();
            List<Comparable<?>> result = new ArrayList<>();
            if (!parentIds.isEmpty()) {
                DFEntity entity = vertex.getEntity();
                DFEntity parentEntity = edge.getOrigin().getEntity();
                try (Connection con = owner.connect()) {
                    TermSql t = new TermSql(owner, con);
                    String a = t.newAlias();
                    String pa = t.newAlias();
                    String[] order = t.orderBy(getSort(), entity, vertex, a);
                    StringBuilder sql = new StringBuilder("SELECT ").append(a).append('.').append(Sql.idColumn(entity))
                            .append(" FROM ").append(Sql.table(entity)).append(' ').append(a).append(order[0])
                            .append(" WHERE EXISTS (SELECT 1 FROM ").append(Sql.table(parentEntity)).append(' ').append(pa)
                            .append(" WHERE ").append(t.link(edge, pa, a)).append(" AND ")
                            .append(t.in(pa + "." + Sql.idColumn(parentEntity), parentIds, parentEntity.getIdField()))
                            .append(')');
                    if (DFTermExpressions.isFilterChildData(q, dataTree)) {
                        String cond = t.condition(q, entity, vertex, a, true);
                        if (cond != null) {
                            sql.append(" AND ").append(cond);
                        }
                    }
                    sql.append(" ORDER BY ").append(order[1]);
                    result = owner.sortComputed(owner.queryIds(con, entity, sql.toString(), t.params, env, null), getSort(), entity, vertex);
                } catch (SQLException e) {
                    throw JdbcSchemaDataProvider.fail("Reading child rows of " + entity.getName(), e);
                }
            }
            setIds(result, env);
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
            return "VertexState[" + vertex.getEntity().getName() + ", " + getSize() + " rows]";
        }
    }

    private static SelectionDescription clip(SelectionDescription sel, int size) {
        if (sel.isEmpty() || sel.getMaxSelectionIndex() < size) {
            return sel;
        }
        List<Integer> kept = new ArrayList<>();
        for (int i : sel) {
            if (i < size) {
                kept.add(i);
            }
        }
        return of(kept);
    }

    private static SelectionDescription of(List<Integer> indexes) {
        if (indexes.isEmpty()) {
            return SelectionDescription.EMPTY;
        }
        javax.swing.DefaultListSelectionModel m = new javax.swing.DefaultListSelectionModel();
        int from = indexes.get(0);
        int to = from;
        for (int i : indexes.subList(1, indexes.size())) {
            if (i == to + 1) {
                to = i;
            } else {
                m.addSelectionInterval(from, to);
                from = i;
                to = i;
            }
        }
        m.addSelectionInterval(from, to);
        return SelectionDescription.create(m);
    }
}
