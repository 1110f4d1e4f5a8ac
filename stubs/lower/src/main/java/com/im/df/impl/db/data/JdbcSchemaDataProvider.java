/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The rows of a schema kept in a JDBC database; the schema implements {@link com.im.df.impl.db.JdbcAccess}. */
public class JdbcSchemaDataProvider implements DFSchemaDataProvider {

    private static final int CHUNK = 500;

    private final DFSchema schema;
    private final Map<DFEntity, JdbcEntityDataProvider> entities = new ConcurrentHashMap<>();
    private final Map<String, JdbcRelationDataProvider> relations = new ConcurrentHashMap<>();
    private final Map<String, Optional<Sql.Join>> joins = new ConcurrentHashMap<>();
    private final Map<DFDataTree, JdbcResultSet> defaults = new HashMap<>();
    private final Map<JdbcResultSet, Boolean> resultSets = new WeakHashMap<>();

    public JdbcSchemaDataProvider(DFSchema schema) {
        this.schema = schema;
    }

    public DFSchema getSchema() {
        return schema;
    }

    static RuntimeException fail(String what, SQLException e) {
        return new IllegalStateException(what + " failed: " + e.getMessage(), e);
    }

    Connection connect() throws SQLException {
        return Sql.connect(schema);
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean load, DFEnvironmentRO env) {
        JdbcResultSet rs;
        synchronized (defaults) {
            rs = defaults.get(dataTree);
            if (rs == null) {
                rs = new JdbcResultSet(this, dataTree);
                defaults.put(dataTree, rs);
            }
        }
        if (load) {
            rs.ensureLoaded(env instanceof DFEnvironmentRW ? (DFEnvironmentRW) env : EnvUtils.createRWFromRO(env, null));
        }
        return rs;
    }

    @Override
    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        synchronized (defaults) {
            return defaults.containsKey(dataTree);
        }
    }

    void register(JdbcResultSet rs) {
        synchronized (resultSets) {
            resultSets.put(rs, Boolean.TRUE);
        }
    }

    /** Links of the relationship changed: the result sets reload the child rows shown through it. */
    void linksChanged(DFRelationship relationship) {
        List<JdbcResultSet> all;
        synchronized (resultSets) {
            all = new ArrayList<>(resultSets.keySet());
        }
        for (JdbcResultSet rs : all) {
            rs.linksChanged(relationship);
        }
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        return entities.computeIfAbsent(entity, e -> new JdbcEntityDataProvider(this, e));
    }

    JdbcEntityDataProvider edp(DFEntity entity) {
        return (JdbcEntityDataProvider) getEntityDataProvider(entity);
    }

    @Override
    public DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction direction) {
        return relations.computeIfAbsent(key(direction), k -> new JdbcRelationDataProvider(this, direction));
    }

    private static String key(DFRelationship.Direction d) {
        return d.getOwner().getId() + (d.isForward() ? ">" : "<");
    }

    /** The join table of a many-to-many direction, or null. */
    Sql.Join join(Connection con, DFRelationship.Direction d) throws SQLException {
        String k = key(d);
        Optional<Sql.Join> j = joins.get(k);
        if (j == null) {
            j = Optional.ofNullable(Sql.join(con, d));
            joins.put(k, j);
        }
        return j.orElse(null);
    }

    @Override
    public DFUpdateInfo insert(DFInsertDescription description, DFEnvironmentRW env) {
        DFEntity entity = description.getEntity();
        JdbcEntityDataProvider edp = edp(entity);
        List<DFUpdateInfo> infos = new ArrayList<>();
        List<Comparable<?>> ids = new ArrayList<>();
        Set<DFRelationship> linked = new LinkedHashSet<>();
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            try {
                for (DFInsertDescription.Row row : description.getRows()) {
                    Map<String, Object> values = new LinkedHashMap<>(row.getValues());
                    List<Map.Entry<DFRelationship.Direction, Comparable<?>>> later = new ArrayList<>();
                    for (Map.Entry<DFRelationship.Direction, Comparable<?>> c : row.getConnections().entrySet()) {
                        DFRelationship.Direction d = fromEntity(c.getKey(), entity);
                        linked.add(d.getOwner());
                        if (join(con, d) == null && !d.getSrcField().equals(entity.getIdField())) {
                            values.putIfAbsent(d.getSrcField().getId(), c.getValue()); // the new row holds the key
                        } else {
                            later.add(new java.util.AbstractMap.SimpleEntry<>(d, c.getValue()));
                        }
                    }
                    Comparable<?> id = edp.insertRow(con, values);
                    for (Map.Entry<DFRelationship.Direction, Comparable<?>> c : later) {
                        DFRelationship.Direction d = c.getKey();
                        if (join(con, d) != null) {
                            Object src = d.getSrcField().equals(entity.getIdField()) ? id : values.get(d.getSrcField().getId());
                            JdbcRelationDataProvider.link(this, con, d, (Comparable<?>) src,
                                    Collections.singletonList(c.getValue()), true);
                        } else {
                            // the other row holds the key: point it at the new row
                            JdbcRelationDataProvider.link(this, con, d, id, Collections.singletonList(c.getValue()), true);
                        }
                    }
                    ids.add(id);
                    infos.add(new JdbcEntityDataProvider.UpdateInfo(id));
                }
                con.commit();
            } catch (SQLException | RuntimeException e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw fail("Inserting into " + entity.getName(), e);
        }
        edp.fire(0, ids);
        for (DFRelationship r : linked) {
            linksChanged(r);
        }
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static DFRelationship.Direction fromEntity(DFRelationship.Direction d, DFEntity entity) {
        if (entity.equals(d.getSrcField().getEntity())) {
            return d;
        }
        DFRelationship.Direction other = d.isForward() ? d.getOwner().getReverse() : d.getOwner().getForward();
        return entity.equals(other.getSrcField().getEntity()) ? other : d;
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            DFSearchDomain domain, DFEnvironmentRO env) {
        return queryForIds(dataTree, query, sort, domain, env, null);
    }

    List<Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            DFSearchDomain domain, DFEnvironmentRO env, JdbcResultSet stopper) {
        DFDataTree.Vertex root = dataTree.getRootVertex();
        DFEntity entity = root.getEntity();
        try (Connection con = connect()) {
            TermSql q = new TermSql(this, con);
            String a = q.newAlias();
            String[] order = q.orderBy(sort, entity, root, a);
            List<String> where = new ArrayList<>();
            String cond = q.condition(query, entity, root, a, false);
            if (cond != null) {
                where.add(cond);
            }
            if (domain != null && domain.getValues() != null && domain.getField() != null) {
                where.add(q.inValues(domain.getField(), domain.getValues(), entity, root, a));
            }
            String sql = "SELECT " + a + "." + Sql.idColumn(entity) + " FROM " + Sql.table(entity) + " " + a + order[0]
                    + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + " ORDER BY " + order[1];
            return sortComputed(queryIds(con, entity, sql, q.params, env, stopper), sort, entity, root);
        } catch (SQLException e) {
            throw fail("Searching " + dataTree.getName(), e);
        }
    }

    /**
     * The ids in the order of a sort that takes in a computed field, which the database cannot sort
     * by: then the rows' values of all the sort's fields are read and compared here. Other sorts are
     * done by the query itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<Comparable<?>> sortComputed(List<Comparable<?>> ids, SortDirective sort, DFEntity entity, DFDataTree.Vertex vertex) {
        if (sort == null || sort.getSorts().stream().noneMatch(i -> i.getField() != null && ComputedValues.isComputed(i.getField()))) {
            return ids;
        }
        Comparator<Object> values = (x, y) -> x instanceof Number && y instanceof Number
                ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                : x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
        Comparator<Map<String, Object>> rowOrder = (x, y) -> 0;
        List<DFField> fields = new ArrayList<>();
        for (SortDirective.Item item : sort.getSorts()) {
            if (item.getField() != null) {
                String field = item.getField().getId();
                fields.add(item.getField());
                rowOrder = rowOrder.thenComparing(row -> row.get(field), Comparator.nullsLast(item.isAscending() ? values : values.reversed()));
            }
        }
        Map<Comparable<?>, Map<String, Object>> rows = readRows(entity, vertex, ids, fields);
        List<Comparable<?>> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.comparing(id -> rows.getOrDefault(id, Collections.emptyMap()), rowOrder));
        return sorted;
    }

    /** Runs a query whose first column is an id of the entity; stops when cancelled. */
    List<Comparable<?>> queryIds(Connection con, DFEntity entity, String sql, List<Object> params, DFEnvironmentRO env,
            JdbcResultSet stopper) throws SQLException {
        Set<Comparable<?>> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            Sql.bind(ps, params);
            if (stopper != null) {
                stopper.running.set(ps);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(Sql.normId(entity, rs.getObject(1)));
                    if ((ids.size() & 0xff) == 0 && stopped(env, stopper)) {
                        throw new CancelException("Query stopped");
                    }
                }
            } catch (SQLException e) {
                if (stopped(env, stopper)) {
                    throw new CancelException("Query stopped");
                }
                throw e;
            }
        } finally {
            if (stopper != null) {
                stopper.running.set(null);
            }
        }
        if (stopped(env, stopper)) {
            throw new CancelException("Query stopped");
        }
        return new ArrayList<>(ids);
    }

    private static boolean stopped(DFEnvironmentRO env, JdbcResultSet stopper) {
        return (stopper != null && stopper.isQueryCancelRequested())
                || (env != null && env.getFeedback() != null && env.getFeedback().isCancelled());
    }

    /**
     * The values of the fields for the rows of the vertex (or of the entity, when vertex is null)
     * with the given ids, in their order; fields of vertices reached through to-one links below
     * the vertex are read too, other fields are left out.
     */
    Map<Comparable<?>, Map<String, Object>> readRows(DFEntity entity, DFDataTree.Vertex vertex,
            List<?> ids, Collection<? extends DFField> fields) {
        Map<Comparable<?>, Map<String, Object>> result = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return result;
        }
        List<Comparable<?>> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(Sql.normId(entity, id));
        }
        Map<Comparable<?>, Map<String, Object>> found = new HashMap<>();
        Collection<? extends DFField> wanted = fields == null ? entity.getFields().getItems() : fields;
        Set<String> keep = new HashSet<>();
        wanted.forEach(f -> keep.add(f.getId()));
        keep.add(entity.getIdField().getId());
        try (Connection con = connect()) {
            for (int from = 0; from < keys.size(); from += CHUNK) {
                List<Comparable<?>> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
                TermSql q = new TermSql(this, con);
                String a = q.newAlias();
                StringBuilder joins = new StringBuilder();
                StringBuilder cols = new StringBuilder(a + "." + Sql.idColumn(entity));
                List<DFField> read = new ArrayList<>();
                List<DFField> computed = new ArrayList<>();
                Map<DFEntity, String> aliases = new HashMap<>();
                aliases.put(entity, a);
                for (DFField f : ComputedValues.withInputs(wanted)) { // computed fields and what they are computed from
                    boolean isComputed = ComputedValues.isComputed(f);
                    String col = isComputed ? null : Sql.column(f);
                    if (col == null && !isComputed || read.contains(f) || computed.contains(f)) {
                        continue;
                    }
                    String fa = aliases.get(f.getEntity());
                    if (fa == null) {
                        List<DFDataTree.Edge> path = TermSql.path(entity, vertex, f.getEntity());
                        if (path == null || !TermSql.toOne(path)) {
                            continue;
                        }
                        fa = q.leftJoin(path, a, joins);
                        aliases.put(f.getEntity(), fa);
                    }
                    if (isComputed) {
                        computed.add(f);
                        continue;
                    }
                    cols.append(", ").append(fa).append('.').append(col);
                    read.add(f);
                }
                String sql = "SELECT " + cols + " FROM " + Sql.table(entity) + " " + a + joins + " WHERE "
                        + q.in(a + "." + Sql.idColumn(entity), chunk, entity.getIdField());
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    Sql.bind(ps, q.params);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Comparable<?> id = Sql.normId(entity, rs.getObject(1));
                            Map<String, Object> row = new LinkedHashMap<>();
                            row.put(entity.getIdField().getId(), id);
                            for (int i = 0; i < read.size(); i++) {
                                row.put(read.get(i).getId(), Sql.read(rs, i + 2, read.get(i)));
                            }
                            ComputedValues.compute(row, computed);
                            row.keySet().retainAll(keep);
                            found.putIfAbsent(id, row);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw fail("Reading rows of " + entity.getName(), e);
        }
        for (int i = 0; i < keys.size(); i++) {
            Map<String, Object> row = found.get(keys.get(i));
            if (row != null) {
                result.put((Comparable<?>) ids.get(i), row);
            }
        }
        return result;
    }

    @Override
    public RelationalData queryForData(DFDataTree.Vertex vertex, List<? extends Comparable<?>> ids,
            List<? extends DFField> fields, DFEnvironmentRO env) {
        List<String> fieldIds = new ArrayList<>();
        for (DFField f : fields) {
            fieldIds.add(f.getId());
        }
        RelationalData data = new RelationalData(fieldIds);
        Map<Comparable<?>, Map<String, Object>> rows = readRows(vertex.getEntity(), vertex, ids, fields);
        for (Map<String, Object> row : rows.values()) {
            List<Object> values = new ArrayList<>();
            for (String id : fieldIds) {
                values.add(row.get(id));
            }
            data.addRow(values);
        }
        return data;
    }
}
