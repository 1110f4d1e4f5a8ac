/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.impl.db.DBLockable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The links of one relationship direction. A row a of the source entity is linked to a row b of
 * the destination entity when a.srcField = b.destField, or, for many-to-many, when the join table
 * holds (a.srcField, b.destField). For many-to-many the ids given are those field values; for a
 * foreign key they are row ids, and the foreign key column of one side is set or cleared.
 */
public final class JdbcRelationDataProvider implements DFRelationDataProvider {

    private final JdbcSchemaDataProvider owner;
    private final DFRelationship.Direction direction;
    private final DBLockable lockable;

    JdbcRelationDataProvider(JdbcSchemaDataProvider owner, DFRelationship.Direction direction) {
        this.owner = owner;
        this.direction = direction;
        this.lockable = new DBLockable("links of " + direction.getOwner().getName());
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public void addRelation(Comparable<?> srcId, Set<? extends Comparable<?>> destIds, DFEnvironmentRW env) {
        try (Connection con = owner.connect()) {
            link(owner, con, direction, srcId, new ArrayList<>(destIds), true);
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Linking rows of " + direction.getOwner().getName(), e);
        }
        owner.linksChanged(direction.getOwner());
    }

    @Override
    public void removeRelation(Comparable<?> srcId, Set<? extends Comparable<?>> destIds, DFEnvironmentRW env) {
        try (Connection con = owner.connect()) {
            link(owner, con, direction, srcId, new ArrayList<>(destIds), false);
        } catch (SQLException e) {
            throw JdbcSchemaDataProvider.fail("Unlinking rows of " + direction.getOwner().getName(), e);
        }
        owner.linksChanged(direction.getOwner());
    }

    /** Adds or removes links; srcId may be null when removing (from any source row). */
    static void link(JdbcSchemaDataProvider owner, Connection con, DFRelationship.Direction d, Comparable<?> srcId,
            List<? extends Comparable<?>> destIds, boolean add) throws SQLException {
        Sql.Join j = owner.join(con, d);
        if (j != null) {
            for (Comparable<?> dest : destIds) {
                if (add) {
                    if (exists(con, j, srcId, dest)) {
                        continue;
                    }
                    update(con, "INSERT INTO " + j.table + " (" + j.srcColumn + ", " + j.destColumn + ") VALUES (?, ?)",
                            srcId, dest);
                } else if (srcId == null) {
                    update(con, "DELETE FROM " + j.table + " WHERE " + j.destColumn + " = ?", dest);
                } else {
                    update(con, "DELETE FROM " + j.table + " WHERE " + j.srcColumn + " = ? AND " + j.destColumn + " = ?",
                            srcId, dest);
                }
            }
            return;
        }
        DFEntity src = d.getSrcField().getEntity();
        DFEntity dest = d.getDestField().getEntity();
        if (!d.getDestField().equals(dest.getIdField())) {
            // the destination rows hold the key: set it to the source row's value
            Object value = null;
            if (add) {
                value = srcId == null ? null : srcValue(con, d, srcId);
            }
            for (Comparable<?> id : destIds) {
                String sql = "UPDATE " + Sql.table(dest) + " SET " + Sql.requireColumn(d.getDestField()) + " = ? WHERE "
                        + Sql.idColumn(dest) + " = ?";
                update(con, sql, value, Sql.normId(dest, id));
            }
        } else if (srcId != null) {
            // the source row holds the key
            Object value = add && !destIds.isEmpty() ? Sql.normId(dest, destIds.get(0)) : null;
            update(con, "UPDATE " + Sql.table(src) + " SET " + Sql.requireColumn(d.getSrcField()) + " = ? WHERE "
                    + Sql.idColumn(src) + " = ?", value, Sql.normId(src, srcId));
        } else {
            for (Comparable<?> id : destIds) {
                update(con, "UPDATE " + Sql.table(src) + " SET " + Sql.requireColumn(d.getSrcField()) + " = NULL WHERE "
                        + Sql.requireColumn(d.getSrcField()) + " = ?", Sql.normId(dest, id));
            }
        }
    }

    private static Object srcValue(Connection con, DFRelationship.Direction d, Comparable<?> srcId) throws SQLException {
        DFEntity src = d.getSrcField().getEntity();
        if (d.getSrcField().equals(src.getIdField())) {
            return Sql.normId(src, srcId);
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT " + Sql.requireColumn(d.getSrcField()) + " FROM "
                + Sql.table(src) + " WHERE " + Sql.idColumn(src) + " = ?")) {
            Sql.bind(ps, Arrays.asList(Sql.normId(src, srcId)));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static boolean exists(Connection con, Sql.Join j, Object src, Object dest) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + j.table + " WHERE " + j.srcColumn
                + " = ? AND " + j.destColumn + " = ?")) {
            Sql.bind(ps, Arrays.asList(src, dest));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    static void update(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            Sql.bind(ps, Arrays.asList(params));
            ps.executeUpdate();
        }
    }
}
