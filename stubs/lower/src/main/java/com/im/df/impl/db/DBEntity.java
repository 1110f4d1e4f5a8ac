/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import chemaxon.standardizer.Standardizer;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;

/**
 * An entity: one table of the schema's database schema with a generated integer primary key (its
 * id field). A structure entity ("STRUCTURE") also has a structure column.
 */
public final class DBEntity extends DBItem implements DFEntity {

    public static final String KIND_STANDARD = "STANDARD";
    public static final String KIND_STRUCTURE = "STRUCTURE";
    public static final String MARK_SQL = "sql";
    public static final String MARK_CARTRIDGE_STANDARD = "cartridgeStandard";
    public static final String MARK_CARTRIDGE_JCHEM = "cartridgeJChem";
    /** A pivot entity over a plain table: its table is filled by the pivot module; it can be refreshed. */
    public static final String MARK_PIVOT = "pivot";

    private final DBContainer<DFField> fields;
    private final DBContainer<DFList> lists;

    DBEntity(DBSchema schema, ItemStore.Rec rec) {
        super(schema, rec);
        this.fields = new DBContainer<>(schema, this, "fields", () -> NewTypes.fieldTypes(this), this::removeField);
        this.lists = new DBContainer<>(schema, this, "lists", () -> NewTypes.listTypes(this), (l, db, env) -> { });
        capabilities.add(new EntityCap());
        if (canDropTable()) {
            capabilities.add(new DFDataEditCapability() { });
        }
        if (KIND_STRUCTURE.equals(rec.get("kind"))) {
            capabilities.add(new JChemCap());
        }
        addMarkCapability();
    }

    /** Marks the entity as a cartridge or SQL entity (a capability without methods). */
    void setMark(String mark) {
        rec.set("mark", mark);
        save();
        addMarkCapability();
    }

    private void addMarkCapability() {
        String mark = rec.get("mark");
        if (MARK_SQL.equals(mark)) {
            capabilities.add(new SqlEntityCapability() { });
        } else if (MARK_CARTRIDGE_STANDARD.equals(mark)) {
            capabilities.add(new JChemCartridgeStandardCapability() { });
        } else if (MARK_CARTRIDGE_JCHEM.equals(mark)) {
            capabilities.add(new JChemCartridgeJChemBaseCapability() { });
        } else if (MARK_PIVOT.equals(mark)) {
            // every action of a standard table applies, and the pivot refresh on top
            capabilities.add((com.im.df.api.capabilities.EnabledItemActionCapability) action -> true);
        }
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DFContainer<DFField> getFields() {
        return fields;
    }

    @Override
    public DFField getIdField() {
        return fields.findItemById(rec.get("idField"));
    }

    @Override
    public DFContainer<DFList> getLists() {
        return lists;
    }

    DBContainer<DFField> fields() {
        return fields;
    }

    DBContainer<DFList> lists() {
        return lists;
    }

    public String getTableName() {
        return rec.get("table");
    }

    boolean canDropTable() {
        return !"false".equals(rec.get("canDrop"));
    }

    void loadField(DBField field) {
        fields.load(field);
    }

    void fieldsLoaded() {
        // nothing to resolve yet
    }

    void loadList(DBList list) {
        lists.load(list);
    }

    /**
     * Makes a field of the entity over a column.
     *
     * @param createColumn whether the column is added to the table (ALTER TABLE)
     * @param silent whether the field is only stored, not announced (the entity is being made)
     */
    DBField addField(String name, FieldType type, String column, DBDatabaseInfo.NativeType nativeType, boolean createColumn,
            String formula, DFField.Required required, boolean silent) {
        if (createColumn) {
            DBDatabaseInfo.NativeType nt = nativeType != null ? nativeType : type.nativeType(schema.getDialect());
            schema.ddl("Adding column " + column, "ALTER TABLE " + schema.qualified(getTableName()) + " ADD COLUMN " + column
                    + " " + nt.getDefinition());
        }
        ItemStore.Rec r = new ItemStore.Rec(ItemStore.newId(), rec.id, "FIELD", fields.getItems().size(), new java.util.Properties());
        r.set("name", name);
        r.set("type", type.name());
        r.set("column", column);
        r.set("formula", formula);
        r.set("required", required == null ? null : required.name());
        DBField field = new DBField(this, r);
        if (silent) {
            schema.getStore().insert(r);
            fields.load(field);
        } else {
            fields.addNew(field);
        }
        return field;
    }

    /** Makes a calculated field of the entity: no column; the expression is kept with it (none: an extension field). */
    DBField addCalculatedField(String name, FieldType type, String expression) {
        ItemStore.Rec r = new ItemStore.Rec(ItemStore.newId(), rec.id, "FIELD", fields.getItems().size(), new java.util.Properties());
        r.set("name", name);
        r.set("type", type.name());
        r.set("expression", expression);
        r.set("extension", expression == null ? "true" : null);
        DBField field = new DBCalculatedField(this, r);
        fields.addNew(field);
        return field;
    }

    /** A column name for a new field: made from the name, unique in the table. */
    String newColumnName(String fieldName) {
        String base = schema.getDialect().identifierFrom(fieldName, 28);
        String candidate = base;
        DBTableInfo table = schema.getMeta().getTableInfo(schema.getDBSchemaName(), getTableName());
        for (int i = 2; table != null && hasColumn(table, candidate); i++) {
            candidate = base + "_" + i;
        }
        return candidate;
    }

    private static boolean hasColumn(DBTableInfo table, String column) {
        return table.getColumns().stream().anyMatch(c -> c.getColumnName().equalsIgnoreCase(column));
    }

    private void removeField(DFField f, boolean db, DFEnvironmentRW env) {
        DBField field = (DBField) f;
        if (field == getIdField()) {
            throw new IllegalArgumentException("The id field of " + getName() + " cannot be removed");
        }
        for (DFRelationship rel : schema.relationships().getItems()) {
            if (((DBRelationshipImpl) rel).uses(field)) {
                schema.relationships().remove(rel, db, env);
            }
        }
        for (DFList list : lists.getItems()) {
            if (list.getField() == field) {
                lists.remove(list, false, env);
            }
        }
        if (db && field.getColumnName() != null && !field.isStructureColumnOfEntity()) {
            schema.ddl("Dropping column " + field.getColumnName(), "ALTER TABLE " + schema.qualified(getTableName())
                    + " DROP COLUMN " + field.getColumnName());
        }
    }

    /** Removes the stored fields and lists (the entity itself is being removed). */
    void deleteChildren() {
        for (DFField f : fields.getItems()) {
            schema.getStore().delete(f.getId());
        }
        for (DFList l : lists.getItems()) {
            schema.getStore().delete(l.getId());
        }
        invalidateAll();
    }

    void invalidateAll() {
        fields.invalidateAll();
        lists.invalidateAll();
    }

    DFField getStructureField() {
        return fields.findItemById(rec.get("structureField"));
    }

    private final class EntityCap implements DBEntityCapability {

        @Override
        public DBTableInfo[] getTableInfos() {
            DBTableInfo info = schema.getMeta().getTableInfo(schema.getDBSchemaName(), getTableName());
            return info == null ? new DBTableInfo[0] : new DBTableInfo[]{info};
        }

        @Override
        public String getTableName() {
            return DBEntity.this.getTableName();
        }

        @Override
        public boolean canDrop() {
            return canDropTable();
        }
    }

    private final class JChemCap implements JChemEntityCapability {

        private boolean flag(String key) {
            return Boolean.parseBoolean(rec.get(key));
        }

        private int number(String key) {
            String v = rec.get(key);
            return v == null ? 0 : Integer.parseInt(v);
        }

        @Override
        public boolean isAbsoluteStereo() {
            return flag("absoluteStereo");
        }

        @Override
        public boolean isDuplicateFiltering() {
            return flag("duplicateFiltering");
        }

        @Override
        public boolean isTautomerDuplicateChecking() {
            return flag("tautomerDuplicateChecking");
        }

        @Override
        public boolean isEmptyStructuresAllowed() {
            return !"false".equals(rec.get("emptyStructuresAllowed"));
        }

        @Override
        public int getNumberOfEdges() {
            return number("numberOfEdges");
        }

        @Override
        public int getNumberOfInts() {
            return number("numberOfInts");
        }

        @Override
        public int getNumberOfOnes() {
            return number("numberOfOnes");
        }

        @Override
        public String getStandardizerConfig() {
            return rec.get("standardizerConfig");
        }

        @Override
        public Standardizer getStandardizer() {
            return new Standardizer(getStandardizerConfig());
        }

        @Override
        public int getJchemTableType() {
            return number("jchemTableType");
        }

        @Override
        public DFField getStructureField() {
            return DBEntity.this.getStructureField();
        }
    }
}
