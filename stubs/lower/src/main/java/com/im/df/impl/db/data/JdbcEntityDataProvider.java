/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBLockable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rows of one entity's table. Rows are maps from field id to value. */
public final class JdbcEntityDataProvider implements DFEntityDataProvider {

    private static final int CHUNK = 500;

    private final JdbcSchemaDataProvider owner;
    private final DFEntity entity;
    private final DBLockable lockable;
    private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<>();

    JdbcEntityDataProvider(JdbcSchemaDataProvider owner, DFEntity entity) {
        this.owner = owner;
        this.entity = entity;
        this.lockable = new DBLockable("rows of " + entity.getName());
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public int getRowCount(DFEnvironmentRO env) {
        try (Connection con = owner.connect();
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + Sql.table(entity));
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Counting rows of " + entity.getName(), e);
        }
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        try (Connection con = owner.connect()) {
            TermSql q = new TermSql(owner, con);
            String a = q.newAlias();
            String[] order = q.orderBy(sort, entity, null, a);
            String cond = q.condition(query, entity, null, a, false);
            String sql = "SELECT " + a + "." + Sql.idColumn(entity) + " FROM " + Sql.table(entity) + " " + a + order[0]
                    + (cond == null ? "" : " WHERE " + cond) + " ORDER BY " + order[1];
            return owner.sortComputed(owner.queryIds(con, entity, sql, q.params, env, null), sort, entity, null);
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Searching " + entity.getName(), e);
        }
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return getData(ids, null, env);
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids,
            Set<? extends DFField> fields, DFEnvironmentRO env) {
        return owner.readRows(entity, null, ids, fields);
    }

    @Override
    public DFUpdateInfo insert(Map<String, Object> row, DFUndoManager undoManager, DFEnvironmentRW env) {
        return insert(Collections.singletonList(row), undoManager, env).get(0);
    }

    @Override
    public List<DFUpdateInfo> insert(List<Map<String, Object>> rows, DFUndoManager undoManager, DFEnvironmentRW env) {
        List<DFUpdateInfo> result = new ArrayList<>();
        List<Comparable<?>> ids = new ArrayList<>();
        try (Connection con = owner.connect()) {
            for (Map<String, Object> row : rows) {
                Comparable<?> id = insertRow(con, row);
                ids.add(id);
                result.add(new UpdateInfo(id));
                if (env != null && env.getFeedback().isCancelled()) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Inserting into " + entity.getName(), e);
        } finally {
            if (!ids.isEmpty()) {
                fire(0, ids);
            }
        }
        if (undoManager instanceof DataUndoManager && !ids.isEmpty()) {
            final List<Map<String, Object>> inserted = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                Map<String, Object> r = new LinkedHashMap<>(rows.get(i));
                r.put(entity.getIdField().getId(), ids.get(i));
                inserted.add(r);
            }
            ((DataUndoManager) undoManager).addEdit("Insert", lockable, new DataUndoManager.Edit() {
                @Override
                public void undo(DFEnvironmentRO e) {
                    List<Comparable<?>> l = new ArrayList<>();
                    for (Map<String, Object> r : inserted) {
                        l.add((Comparable<?>) r.get(entity.getIdField().getId()));
                    }
                    deleteIds(l, null);
                }

                @Override
                public void redo(DFEnvironmentRO e) {
                    insert(inserted, null, null);
                }
            });
        }
        return result;
    }

    /** Inserts the row (fields without a value are left to the database) and returns its id. */
    Comparable<?> insertRow(Connection con, Map<String, ?> row) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Comparable<?> givenId = null;
        for (DFField f : entity.getFields().getItems()) {
            String col = Sql.column(f);
            Object v = row.get(f.getId());
            if (col == null || v == null || !row.containsKey(f.getId())) {
                continue;
            }
            if (f.equals(entity.getIdField())) {
                givenId = Sql.normId(entity, v);
                v = givenId;
            }
            cols.add(col);
            values.add(v);
        }
        String sql = cols.isEmpty()
                ? "INSERT INTO " + Sql.table(entity) + " (" + Sql.idColumn(entity) + ") VALUES (DEFAULT)"
                : "INSERT INTO " + Sql.table(entity) + " (" + String.join(", ", cols) + ") VALUES (" + Sql.marks(cols.size()) + ")";
        try (PreparedStatement ps = givenId != null ? con.prepareStatement(sql)
                : con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Sql.bind(ps, values);
            ps.executeUpdate();
            if (givenId != null) {
                return givenId;
            }
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("The database returned no id for the new row of " + entity.getName());
                }
                ResultSetMetaData md = keys.getMetaData();
                int col = 1;
                String idCol = Sql.idColumn(entity).replace("\"", "");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (idCol.equalsIgnoreCase(md.getColumnLabel(i))) {
                        col = i;
                    }
                }
                return Sql.normId(entity, keys.getObject(col));
            }
        }
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFUndoManager undoManager,
            String undoName, DFEnvironmentRW env) {
        Map<DFUpdateDescription, DFUpdateResult> result = new LinkedHashMap<>();
        final List<Object[]> done = new ArrayList<>(); // {update, old rows}
        Set<Comparable<?>> changed = new LinkedHashSet<>();
        boolean all = false;
        try (Connection con = owner.connect()) {
            for (DFUpdateDescription u : updates) {
                try {
                    Map<Comparable<?>, Map<String, Object>> old = null;
                    if (undoManager instanceof DataUndoManager) {
                        old = oldValues(u, env);
                    }
                    write(con, u.getValues(), u.isForAllIds() ? null : Sql.normId(entity, u.getId()));
                    done.add(new Object[]{u, old});
                    if (u.isForAllIds()) {
                        all = true;
                    } else {
                        changed.add(Sql.normId(entity, u.getId()));
                    }
                    result.put(u, new UpdateResult(null));
                } catch (SQLException | RuntimeException e) {
                    result.put(u, new UpdateResult(e));
                }
            }
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Updating " + entity.getName(), e);
        }
        if (!done.isEmpty()) {
            fire(2, all ? Collections.<Comparable<?>>emptyList() : new ArrayList<>(changed));
        }
        if (undoManager instanceof DataUndoManager && !done.isEmpty()) {
            ((DataUndoManager) undoManager).addEdit(undoName, lockable, new DataUndoManager.Edit() {
                @Override
                @SuppressWarnings("unchecked")
                public void undo(DFEnvironmentRO e) {
                    List<DFUpdateDescription> back = new ArrayList<>();
                    for (int i = done.size() - 1; i >= 0; i--) {
                        for (Map.Entry<Comparable<?>, Map<String, Object>> r
                                : ((Map<Comparable<?>, Map<String, Object>>) done.get(i)[1]).entrySet()) {
                            back.add(DFUpdateDescription.create(entity, r.getKey(), r.getValue()));
                        }
                    }
                    check(update(back, null, null, null));
                }

                @Override
                public void redo(DFEnvironmentRO e) {
                    List<DFUpdateDescription> again = new ArrayList<>();
                    for (Object[] d : done) {
                        again.add((DFUpdateDescription) d[0]);
                    }
                    check(update(again, null, null, null));
                }
            });
        }
        return result;
    }

    private static void check(Map<DFUpdateDescription, DFUpdateResult> results) {
        for (DFUpdateResult r : results.values()) {
            if (!r.isSuccessful()) {
                throw new IllegalStateException("Undoing or redoing an edit failed", r.getException());
            }
        }
    }

    private Map<Comparable<?>, Map<String, Object>> oldValues(DFUpdateDescription u, DFEnvironmentRO env) {
        Set<DFField> fields = new LinkedHashSet<>();
        for (DFField f : entity.getFields().getItems()) {
            if (u.getValues().containsKey(f.getId())) {
                fields.add(f);
            }
        }
        List<? extends Comparable<?>> ids = u.isForAllIds() ? queryForIds(null, null, env)
                : Collections.singletonList(Sql.normId(entity, u.getId()));
        Map<Comparable<?>, Map<String, Object>> old = new LinkedHashMap<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> r : getData(ids, fields, env).entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>(r.getValue());
            values.keySet().retainAll(u.getValues().keySet());
            old.put(r.getKey(), values);
        }
        return old;
    }

    private void write(Connection con, Map<String, Object> values, Comparable<?> id) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DFField f : entity.getFields().getItems()) {
            if (values.containsKey(f.getId()) && !f.equals(entity.getIdField())) {
                sets.add(Sql.requireColumn(f) + " = ?");
                params.add(values.get(f.getId()));
            }
        }
        if (sets.isEmpty()) {
            return;
        }
        String sql = "UPDATE " + Sql.table(entity) + " SET " + String.join(", ", sets);
        if (id != null) {
            sql += " WHERE " + Sql.idColumn(entity) + " = ?";
            params.add(id);
        }
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            Sql.bind(ps, params);
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        if (ids.isEmpty()) {
            return;
        }
        List<Comparable<?>> keys = new ArrayList<>();
        for (Comparable<?> id : ids) {
            keys.add(Sql.normId(entity, id));
        }
        try (Connection con = owner.connect()) {
            con.setAutoCommit(false);
            try {
                // links of many-to-many relationships go with the rows
                for (DFRelationship rel : DIFUtilities.findUsagesInRelationships(entity)) {
                    for (DFRelationship.Direction d : new DFRelationship.Direction[]{rel.getForward(), rel.getReverse()}) {
                        Sql.Join j = entity.equals(d.getSrcField().getEntity()) ? owner.join(con, d) : null;
                        if (j != null) {
                            deleteIn(con, "DELETE FROM " + j.table + " WHERE " + j.srcColumn + " IN (",
                                    values(keys, d.getSrcField()));
                        }
                    }
                }
                deleteIn(con, "DELETE FROM " + Sql.table(entity) + " WHERE " + Sql.idColumn(entity) + " IN (", keys);
                con.commit();
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Deleting rows of " + entity.getName(), e);
        }
        fire(1, keys);
    }

    /** The values of the field in the rows with the ids. */
    private List<Comparable<?>> values(List<Comparable<?>> ids, DFField field) {
        if (field.equals(entity.getIdField())) {
            return ids;
        }
        List<Comparable<?>> result = new ArrayList<>();
        for (Map<String, Object> row : getData(ids, Collections.singleton(field), null).values()) {
            Object v = row.get(field.getId());
            if (v != null) {
                result.add((Comparable<?>) v);
            }
        }
        return result;
    }

    private static void deleteIn(Connection con, String sqlStart, List<Comparable<?>> keys) throws SQLException {
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Comparable<?>> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            try (PreparedStatement ps = con.prepareStatement(sqlStart + Sql.marks(chunk.size()) + ")")) {
                Sql.bind(ps, chunk);
                ps.executeUpdate();
            }
        }
    }

    /** Tells the listeners: 0 added, 1 deleted, 2 updated. */
    void fire(int kind, Collection<? extends Comparable<?>> ids) {
        DFEntityDataEvent evt = new DFEntityDataEvent(this, new ArrayList<>(ids));
        for (DFEntityDataListener l : listeners) {
            switch (kind) {
                case 0:
                    l.rowsAdded(evt);
                    break;
                case 1:
                    l.rowsDeleted(evt);
                    break;
                default:
                    l.rowsUpdated(evt);
            }
        }
    }

    @Override
    public void addDFEntityDataListener(DFEntityDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDFEntityDataListener(DFEntityDataListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return "JdbcEntityDataProvider[" + entity.getName() + "]";
    }

    static final class UpdateInfo implements DFUpdateInfo {

        private final Comparable<?> id;

        UpdateInfo(Comparable<?> id) {
            this.id = id;
        }

        @Override
        public Comparable<?> getId() {
            return id;
        }

        @Override
        public boolean isDuplicate() {
            return false;
        }
    }

    private static final class UpdateResult implements DFUpdateResult {

        private final Exception exception;

        UpdateResult(Exception exception) {
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
