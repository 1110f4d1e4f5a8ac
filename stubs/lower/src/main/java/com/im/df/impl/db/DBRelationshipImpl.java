/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.df.impl.db.DBRelationshipNTO;
import java.util.Properties;

/**
 * A relationship between two fields. Many-to-one, one-to-many and one-to-one relationships rest on
 * a foreign key column of the "many" side (srcField for MANY_TO_ONE/ONE_TO_ONE, destField for
 * ONE_TO_MANY) referring to the other entity's id; the FK constraint is named by
 * {@link DBRelationshipCapability#getFkName}. A many-to-many relationship links the two id fields
 * through a join table with the columns SRC_ID (source id) and DST_ID (destination id)
 * ({@link DBRelationshipMtoN}).
 */
public final class DBRelationshipImpl extends DBItem implements DFRelationship {

    public static final String JOIN_SRC_COLUMN = "SRC_ID";
    public static final String JOIN_DST_COLUMN = "DST_ID";

    private final DBField src;
    private final DBField dst;
    private final Dir forward;
    private final Dir reverse;

    private DBRelationshipImpl(DBSchema schema, ItemStore.Rec rec, DBField src, DBField dst) {
        super(schema, rec);
        this.src = src;
        this.dst = dst;
        Type type = Type.valueOf(rec.get("type"));
        this.forward = new Dir(true, src, dst, type);
        this.reverse = new Dir(false, dst, src, reverseOf(type));
        capabilities.add((DBRelationshipCapability) this::getFkName);
        if (rec.get("join") != null) {
            capabilities.add(new MtoN());
        }
    }

    static Type reverseOf(Type type) {
        switch (type) {
            case MANY_TO_ONE: return Type.ONE_TO_MANY;
            case ONE_TO_MANY: return Type.MANY_TO_ONE;
            default: return type;
        }
    }

    static DBRelationshipImpl load(DBSchema schema, ItemStore.Rec rec) {
        DBField s = findField(schema, rec.get("src"));
        DBField d = findField(schema, rec.get("dst"));
        return s == null || d == null ? null : new DBRelationshipImpl(schema, rec, s, d);
    }

    private static DBField findField(DBSchema schema, String id) {
        for (DFEntity e : schema.entities().getItems()) {
            DFField f = e.getFields().findItemById(id);
            if (f != null) {
                return (DBField) f;
            }
        }
        return null;
    }

    boolean uses(DBEntity e) {
        return src.getEntity() == e || dst.getEntity() == e;
    }

    boolean uses(DBField f) {
        return src == f || dst == f;
    }

    private SchemaQualifiedName getFkName() {
        String fk = rec.get("fk") != null ? rec.get("fk") : rec.get("srcFk");
        return fk == null ? null : new SchemaQualifiedName(schema.getDBSchemaName(), fk);
    }

    /** Drops the foreign key, or the join table of a many-to-many relationship. */
    void dropDbObjects() {
        if (rec.get("join") != null) {
            schema.dropTable(schema.getDBSchemaName(), rec.get("join"), false);
        } else if (rec.get("fk") != null && schema.getMeta().hasForeignKey(rec.get("fkTable"), rec.get("fk"))) {
            schema.ddl("Dropping foreign key", schema.getDialect().dropForeignKey(schema.qualified(rec.get("fkTable")), rec.get("fk")));
        }
    }

    @Override
    public Direction getForward() {
        return forward;
    }

    @Override
    public Direction getReverse() {
        return reverse;
    }

    @Override
    public Type getRelationshipType() {
        return forward.type;
    }

    // ---- creation -------------------------------------------------------------------------------

    /** Creates a relationship (and its foreign key or join table) from new relationship options. */
    static DBRelationshipImpl create(DBSchema schema, DFNewTypeWellKnownOptions.NewRelationship o) {
        Type type = o.getRelType();
        DBField s = (DBField) o.getSrcField();
        DBField d = (DBField) o.getDstField();
        if (type == null || s == null || d == null) {
            throw new IllegalArgumentException("The relationship needs a type, a source field and a destination field");
        }
        boolean constraints = !(o instanceof DBRelationshipNTO) || ((DBRelationshipNTO) o).isCreateConstraints();
        Properties p = new Properties();
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), schema.getId(), "REL", 0, p);
        rec.set("name", o.getNewDFItemName().trim());
        rec.set("type", type.name());
        if (type == Type.MANY_TO_MANY) {
            DBEntity se = (DBEntity) s.getEntity();
            DBEntity de = (DBEntity) d.getEntity();
            s = (DBField) se.getIdField();
            d = (DBField) de.getIdField();
            String join = schema.getMeta().uniqueTableName(se.getTableName() + "_" + de.getTableName());
            DFNewTypeWellKnownOptions.NewRelationshipMN mn = o instanceof DFNewTypeWellKnownOptions.NewRelationshipMN
                    ? (DFNewTypeWellKnownOptions.NewRelationshipMN) o : null;
            String srcFk = fkName(schema, mn == null ? null : mn.getSourceFK(), "FK_" + join + "_S");
            String dstFk = fkName(schema, mn == null ? null : mn.getDestFK(), "FK_" + join + "_D");
            if (srcFk.equalsIgnoreCase(dstFk)) {
                dstFk = schema.getMeta().uniqueConstraintName(dstFk + "_D");
            }
            String create = "CREATE TABLE " + schema.qualified(join) + " (" + JOIN_SRC_COLUMN + " INTEGER NOT NULL, "
                    + JOIN_DST_COLUMN + " INTEGER NOT NULL, PRIMARY KEY (" + JOIN_SRC_COLUMN + ", " + JOIN_DST_COLUMN + "))";
            if (constraints) {
                schema.ddl("Creating join table " + join, create,
                        "ALTER TABLE " + schema.qualified(join) + " ADD CONSTRAINT " + srcFk + " FOREIGN KEY (" + JOIN_SRC_COLUMN
                        + ") REFERENCES " + schema.qualified(se.getTableName()) + " (" + s.getColumnName() + ") ON DELETE CASCADE",
                        "ALTER TABLE " + schema.qualified(join) + " ADD CONSTRAINT " + dstFk + " FOREIGN KEY (" + JOIN_DST_COLUMN
                        + ") REFERENCES " + schema.qualified(de.getTableName()) + " (" + d.getColumnName() + ") ON DELETE CASCADE");
                rec.set("srcFk", srcFk);
                rec.set("dstFk", dstFk);
            } else {
                schema.ddl("Creating join table " + join, create);
            }
            rec.set("join", join);
            schema.tableCreated(join);
        } else {
            boolean fkIsSrc = type != Type.ONE_TO_MANY;
            DBField fkField = fkIsSrc ? s : d;
            DBField pkField = fkIsSrc ? d : s;
            DBEntity fkEntity = (DBEntity) fkField.getEntity();
            DBEntity pkEntity = (DBEntity) pkField.getEntity();
            if (fkField == fkEntity.getIdField() && fkEntity != pkEntity) {
                // the id cannot refer to another row: a new foreign key field is made
                String name = pkEntity.getName() + " ID";
                for (int i = 2; fkEntity.getFields().findItemByName(name) != null; i++) {
                    name = pkEntity.getName() + " ID " + i;
                }
                fkField = fkEntity.addField(name, FieldType.INTEGER, fkEntity.newColumnName(name), null, true, null,
                        DFField.Required.FALSE, false);
                if (fkIsSrc) {
                    s = fkField;
                } else {
                    d = fkField;
                }
            }
            rec.set("fkTable", fkEntity.getTableName());
            if (constraints && pkField == pkEntity.getIdField()) {
                String fk = fkName(schema, o instanceof DFNewTypeWellKnownOptions.NewRelationshipSimple
                        ? ((DFNewTypeWellKnownOptions.NewRelationshipSimple) o).getForeignKey() : null,
                        "FK_" + fkEntity.getTableName() + "_" + fkField.getColumnName());
                schema.ddl("Creating foreign key " + fk, "ALTER TABLE " + schema.qualified(fkEntity.getTableName())
                        + " ADD CONSTRAINT " + fk + " FOREIGN KEY (" + fkField.getColumnName() + ") REFERENCES "
                        + schema.qualified(pkEntity.getTableName()) + " (" + pkField.getColumnName() + ")");
                rec.set("fk", fk);
            }
        }
        rec.set("src", s.getId());
        rec.set("dst", d.getId());
        DBRelationshipImpl rel = new DBRelationshipImpl(schema, rec, s, d);
        schema.relationships().addNew(rel);
        return rel;
    }

    private static String fkName(DBSchema schema, DFNewTypeWellKnownOptions.NewRelationshipFK fk, String derived) {
        if (fk != null && fk.getName() != null && !fk.isProposed()) {
            return schema.getDialect().norm(fk.getName().getTable());
        }
        return schema.getMeta().uniqueConstraintName(schema.getDialect().identifierFrom(derived, DBNameUtils.MAX_DB_IDENTIFIER_LENGTH));
    }

    /** Makes a many-to-one relationship over an existing foreign key between two entity tables. */
    static DBRelationshipImpl createFromForeignKey(DBSchema schema, String name, SchemaQualifiedName fkName) {
        for (DFEntity e : schema.entities().getItems()) {
            DBTableInfo t = schema.getMeta().getTableInfo(schema.getDBSchemaName(), ((DBEntity) e).getTableName());
            if (t == null) {
                continue;
            }
            for (DBForeignKeyInfo fk : t.getImportedFKInfo()) {
                if (fk.getFkName().equalsIgnoreCase(fkName.getTable()) && fk.getFkColumnNames().length == 1) {
                    DBField src = findByColumn((DBEntity) e, fk.getFkColumnNames()[0]);
                    DBEntity target = null;
                    for (DFEntity e2 : schema.entities().getItems()) {
                        if (((DBEntity) e2).getTableName().equalsIgnoreCase(fk.getPkTableName())) {
                            target = (DBEntity) e2;
                        }
                    }
                    DBField dst = target == null ? null : findByColumn(target, fk.getPkColumnNames()[0]);
                    if (src == null || dst == null) {
                        throw new IllegalArgumentException("The columns of foreign key " + fkName + " are not fields of entities");
                    }
                    ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), schema.getId(), "REL", 0, new Properties());
                    rec.set("name", name);
                    rec.set("type", Type.MANY_TO_ONE.name());
                    rec.set("src", src.getId());
                    rec.set("dst", dst.getId());
                    rec.set("fk", fk.getFkName());
                    rec.set("fkTable", t.getName());
                    DBRelationshipImpl rel = new DBRelationshipImpl(schema, rec, src, dst);
                    schema.relationships().addNew(rel);
                    return rel;
                }
            }
        }
        throw new IllegalArgumentException("No foreign key " + fkName + " between entity tables");
    }

    private static DBField findByColumn(DBEntity e, String column) {
        for (DFField f : e.getFields().getItems()) {
            if (column.equalsIgnoreCase(((DBField) f).getColumnName())) {
                return (DBField) f;
            }
        }
        return null;
    }

    private final class Dir implements Direction {

        private final boolean isForward;
        private final DBField from;
        private final DBField to;
        private final Type type;

        Dir(boolean isForward, DBField from, DBField to, Type type) {
            this.isForward = isForward;
            this.from = from;
            this.to = to;
            this.type = type;
        }

        @Override
        public DFRelationship getOwner() {
            return DBRelationshipImpl.this;
        }

        @Override
        public DFField getSrcField() {
            return from;
        }

        @Override
        public DFField getDestField() {
            return to;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public boolean isForward() {
            return isForward;
        }

        @Override
        public String toString() {
            return getName() + (isForward ? " (forward)" : " (reverse)");
        }
    }

    private final class MtoN implements DBRelationshipMtoN {

        @Override
        public String getJoinTableName() {
            return rec.get("join");
        }

        @Override
        public SchemaQualifiedName getSourceFKName() {
            String fk = rec.get("srcFk");
            return fk == null ? null : new SchemaQualifiedName(schema.getDBSchemaName(), fk);
        }

        @Override
        public SchemaQualifiedName getDestFKName() {
            String fk = rec.get("dstFk");
            return fk == null ? null : new SchemaQualifiedName(schema.getDBSchemaName(), fk);
        }
    }
}
