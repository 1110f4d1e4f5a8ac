/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.df.impl.db.DBRelationshipNTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

/** The kinds of new items each container offers, and the code that makes the items. */
public final class NewTypes {

    public static final String ENTITY_STANDARD = "IJC_Default_Implementation_v1_DBEntityStandard";
    public static final String ENTITY_STRUCTURE = "IJC_Default_Implementation_v1_DBEntityJChemBase";
    public static final String ENTITY_SQL = "IJC_Default_Implementation_v1_DBEntitySQL";
    public static final String ENTITY_CARTRIDGE_STANDARD = "IJC_Default_Implementation_v1_DBEntityStandardCartridge";
    public static final String ENTITY_CARTRIDGE_JCHEM = "IJC_Default_Implementation_v1_DBEntityJChemCartridge";
    public static final String ENTITY_WEB_SERVICE = "IJC_Default_Implementation_v1_WebServiceEntity";
    public static final String ENTITY_PIVOT = "IJC_Default_Implementation_v1_PivotEntity";
    public static final String RELATIONSHIP = "IJC_Default_Implementation_v2_DBStandardRelationship";
    public static final String DATA_TREE = "IJC_Default_Implementation_v1_DataTree";
    public static final String FORM_VIEW = "IJC_Default_Implementation_v1_FormView";
    public static final String GRID_VIEW = "IJC_Default_Implementation_v1_GridView";
    public static final String QUERY = "IJC_Default_Implementation_v1_Query";
    public static final String LIST = "IJC_Default_Implementation_v1_List";
    public static final String SCRIPT = "IJC_Default_Implementation_v1_GroovyScript";

    private static final FieldType[] FIELD_ORDER = {FieldType.TEXT, FieldType.INTEGER, FieldType.FLOAT, FieldType.BOOLEAN,
        FieldType.DATE, FieldType.URL, FieldType.STRUCTURE, FieldType.BINARY};

    private NewTypes() {
    }

    /** One new type: its options are filled in, then {@link #create} makes the item. */
    @SuppressWarnings("rawtypes")
    static final class NT<T> implements DFNewType<T> {

        private final DBSchema schema;
        private final String name;
        private final String type;
        private final List<Class> capabilityTypes;
        private final DFNewTypeOptions options;
        private final boolean existing;
        private final Function<DFEnvironmentRW, T> creator;

        NT(DBSchema schema, String name, String type, List<Class> capabilityTypes, DFNewTypeOptions options, boolean existing,
                Function<DFEnvironmentRW, T> creator) {
            this.schema = schema;
            this.name = name;
            this.type = type;
            this.capabilityTypes = capabilityTypes;
            this.options = options;
            this.existing = existing;
            this.creator = creator;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public List<Class> getCapabilityTypes() {
            return new ArrayList<>(capabilityTypes);
        }

        @Override
        public DFNewTypeOptions getOptions() {
            return options;
        }

        @Override
        public boolean isForAddingExistingItem() {
            return existing;
        }

        @Override
        public boolean isForCreatingSingleItem() {
            return true;
        }

        @Override
        public Collection<T> create(DFEnvironmentRW env) {
            schema.checkOpen();
            if (!options.isValid()) {
                throw new IllegalArgumentException(options.getErrorMessage());
            }
            return Collections.singletonList(creator.apply(env));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @SuppressWarnings("rawtypes")
    private static List<Class> caps(Class... types) {
        return Arrays.asList(types);
    }

    private static String name(DFNewTypeWellKnownOptions.SingleDFItem o) {
        return o.getNewDFItemName().trim();
    }

    // ---- entities -------------------------------------------------------------------------------

    static List<DFNewType<DFEntity>> entityTypes(DBSchema s) {
        Supplier<List<String>> taken = s.entities()::getNames;
        List<DFNewType<DFEntity>> list = new ArrayList<>();
        DFNewTypeWellKnownOptions.NewDBEntity std = new DFNewTypeWellKnownOptions.NewDBEntity(taken);
        std.deriveTableNames(s.getMeta()::uniqueTableName);
        list.add(new NT<>(s, "Standard table", ENTITY_STANDARD, caps(DBEntityCapability.class, DFDataEditCapability.class), std, false,
                env -> createEntity(s, name(std), std.getTableName(), null)));
        DFNewTypeWellKnownOptions.NewJChemBaseEntity jc = new DFNewTypeWellKnownOptions.NewJChemBaseEntity(taken, 0, 1, 2);
        jc.deriveTableNames(s.getMeta()::uniqueTableName);
        list.add(new NT<>(s, "Structure table", ENTITY_STRUCTURE,
                caps(DBEntityCapability.class, DFDataEditCapability.class, JChemEntityCapability.class), jc, false,
                env -> createEntity(s, name(jc), jc.getTableName(), jc)));
        SqlEntityOptions sql = new SqlEntityOptions(taken);
        list.add(new NT<>(s, "SQL entity", ENTITY_SQL, caps(DBEntityCapability.class, SqlEntityCapability.class), sql, false,
                env -> createSqlEntity(s, name(sql), sql.getSql())));
        DFNewTypeWellKnownOptions.NewDBEntity cs = new DFNewTypeWellKnownOptions.NewDBEntity(taken);
        cs.deriveTableNames(s.getMeta()::uniqueTableName);
        list.add(new NT<>(s, "Standard table (cartridge)", ENTITY_CARTRIDGE_STANDARD,
                caps(DFDataEditCapability.class, JChemCartridgeStandardCapability.class), cs, false,
                env -> marked(createEntity(s, name(cs), cs.getTableName(), null), DBEntity.MARK_CARTRIDGE_STANDARD)));
        DFNewTypeWellKnownOptions.NewJChemBaseEntity cj = new DFNewTypeWellKnownOptions.NewJChemBaseEntity(taken, 0, 1, 2);
        list.add(new NT<>(s, "Structure table (cartridge)", ENTITY_CARTRIDGE_JCHEM, caps(DFDataEditCapability.class,
                JChemCartridgeJChemBaseCapability.class), cj, false,
                env -> marked(createEntity(s, name(cj), cj.getTableName(), cj), DBEntity.MARK_CARTRIDGE_JCHEM)));
        DFNewTypeWellKnownOptions.NewDBEntity ws = new DFNewTypeWellKnownOptions.NewDBEntity(taken);
        list.add(new NT<>(s, "Web service entity", ENTITY_WEB_SERVICE, caps(DFDataEditCapability.class), ws, false,
                env -> createEntity(s, name(ws), ws.getTableName(), null)));
        DFNewTypeWellKnownOptions.NewDBEntity pv = new DFNewTypeWellKnownOptions.NewDBEntity(taken);
        list.add(new NT<>(s, "Pivot entity", ENTITY_PIVOT, caps(DFDataEditCapability.class), pv, false,
                env -> marked(createEntity(s, name(pv), pv.getTableName(), null), DBEntity.MARK_PIVOT)));
        DFNewTypeWellKnownOptions.ExistingDBEntity ex = new DFNewTypeWellKnownOptions.ExistingDBEntity(taken) {
            @Override
            public boolean acceptsTable(DBTableInfo table) {
                return idColumnOf(s, table) != null;
            }
        };
        list.add(new NT<>(s, "Existing table or view", ENTITY_STANDARD, caps(DBEntityCapability.class, DFDataEditCapability.class),
                ex, true, env -> promoteEntity(s, name(ex), ex.getTableName())));
        return list;
    }

    /** Creates an entity with a new table (ID column; a structure table also CD_STRUCTURE). */
    public static DBEntity createEntity(DBSchema s, String name, SchemaQualifiedName table,
            DFNewTypeWellKnownOptions.NewJChemBaseEntity jchem) {
        Dialect d = s.getDialect();
        String t = table != null ? d.norm(table.getTable()) : s.getMeta().uniqueTableName(name);
        String structureColumn = d.norm("CD_STRUCTURE");
        s.ddl("Creating table " + t, "CREATE TABLE " + s.qualified(t) + " (" + d.idColumn(d.norm("ID"))
                + (jchem != null ? ", " + structureColumn + " " + d.clobType() : "") + ")");
        s.tableCreated(t);
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), s.getId(), "ENTITY", 0, new Properties());
        rec.set("name", name);
        rec.set("table", t);
        rec.set("kind", jchem != null ? DBEntity.KIND_STRUCTURE : DBEntity.KIND_STANDARD);
        if (jchem != null) {
            rec.set("jchemTableType", String.valueOf(jchem.getJchemTableType()));
            rec.set("absoluteStereo", String.valueOf(jchem.isAbsoluteStereo()));
            rec.set("duplicateFiltering", String.valueOf(jchem.isDuplicateFiltering()));
            rec.set("tautomerDuplicateChecking", String.valueOf(jchem.isTautomerDuplicateChecking()));
            rec.set("emptyStructuresAllowed", String.valueOf(jchem.isEmptyStructuresAllowed()));
            rec.set("numberOfEdges", String.valueOf(jchem.getNumberOfEdges()));
            rec.set("numberOfInts", String.valueOf(jchem.getNumberOfInts()));
            rec.set("numberOfOnes", String.valueOf(jchem.getNumberOfOnes()));
            rec.set("standardizerConfig", jchem.getStandardizerConfig());
            rec.set("propertyTable", jchem.getJChemPropertyTable() == null ? null : jchem.getJChemPropertyTable().getTable());
        }
        DBEntity e = new DBEntity(s, rec);
        DBField id = e.addField("ID", FieldType.INTEGER, d.norm("ID"), null, false, null, DFField.Required.AUTO, true);
        rec.set("idField", id.getId());
        if (jchem != null) {
            DBField st = e.addField("Structure", FieldType.STRUCTURE, structureColumn, null, false, null, DFField.Required.FALSE, true);
            rec.set("structureField", st.getId());
        }
        s.entities().addNew(e);
        return e;
    }

    private static DBEntity marked(DBEntity e, String mark) {
        e.setMark(mark);
        return e;
    }

    /** Creates a database view of the SELECT (which must have an integer ID column) and an entity over it. */
    public static DBEntity createSqlEntity(DBSchema s, String name, String select) {
        String view = s.getMeta().uniqueTableName(name);
        s.ddl("Creating view " + view, "CREATE VIEW " + s.qualified(view) + " AS " + select.trim());
        s.tableCreated(view);
        try {
            DBEntity e = promoteEntity(s, name, new SchemaQualifiedName(s.getDBSchemaName(), view));
            e.setMark(DBEntity.MARK_SQL);
            return e;
        } catch (IllegalArgumentException ex) {
            s.dropTable(s.getDBSchemaName(), view, true);
            throw new IllegalArgumentException("The SELECT must give an integer ID column: " + ex.getMessage(), ex);
        }
    }

    /** The integer primary key column of a table (or the integer ID column of a view), or null. */
    static String idColumnOf(DBSchema s, DBTableInfo t) {
        if (t == null) {
            return null;
        }
        List<String> candidates = t.getType() == DBTableInfo.Type.TABLE
                ? s.getMeta().primaryKeyColumns(t.getSchema(), t.getName()) : Collections.singletonList("ID");
        if (candidates.size() != 1) {
            return null;
        }
        for (DBColInfo c : t.getColumns()) {
            if (c.getColumnName().equalsIgnoreCase(candidates.get(0))
                    && FieldType.forJdbcType(c.getJdbcType(), c.getNativeType().getScale()) == FieldType.INTEGER) {
                return c.getColumnName();
            }
        }
        return null;
    }

    /** Makes an entity over an existing table (or view) of the default database schema. */
    public static DBEntity promoteEntity(DBSchema s, String name, SchemaQualifiedName table) {
        DBTableInfo info = s.getMeta().getTableInfo(table);
        if (info == null) {
            throw new IllegalArgumentException("No table " + table);
        }
        if (info.getSchema() != null && !info.getSchema().equalsIgnoreCase(s.getDBSchemaName())) {
            throw new IllegalArgumentException("Only tables of the database schema " + s.getDBSchemaName() + " can become entities");
        }
        String idColumn = idColumnOf(s, info);
        if (idColumn == null) {
            throw new IllegalArgumentException("The table " + table + " has no integer primary key");
        }
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), s.getId(), "ENTITY", 0, new Properties());
        rec.set("name", name);
        rec.set("table", info.getName());
        rec.set("kind", DBEntity.KIND_STANDARD);
        rec.set("canDrop", String.valueOf(info.getType() == DBTableInfo.Type.TABLE));
        DBEntity e = new DBEntity(s, rec);
        DBField id = e.addField("ID", FieldType.INTEGER, idColumn, null, false, null, DFField.Required.AUTO, true);
        rec.set("idField", id.getId());
        s.entities().addNew(e);
        return e;
    }

    /**
     * Brings a pivot entity up to date with its plain table after the pivot module has rebuilt it:
     * every column of the table that no field shows yet becomes a field.
     */
    public static void refreshPivotEntity(DFEntity entity) {
        DBEntity e = (DBEntity) entity;
        DBSchema s = e.getDBSchema();
        s.checkOpen();
        s.getMeta().clearCache();
        DBTableInfo t = s.getMeta().getTableInfo(s.getDBSchemaName(), e.getTableName());
        if (t == null) {
            throw new IllegalStateException("The table " + e.getTableName() + " of " + e.getName() + " is missing");
        }
        List<String> shown = new ArrayList<>();
        for (DFField f : e.getFields().getItems()) {
            shown.add(String.valueOf(((DBField) f).getColumnName()).toUpperCase());
        }
        for (DBColInfo c : t.getColumns()) {
            FieldType ft = FieldType.forJdbcType(c.getJdbcType(), c.getNativeType().getScale());
            if (ft != null && !shown.contains(c.getColumnName().toUpperCase())) {
                String name = c.getColumnName();
                for (int i = 2; e.fields().getNames().contains(name); i++) {
                    name = c.getColumnName() + "_" + i;
                }
                e.addField(name, ft, c.getColumnName(), null, false, null, DFField.Required.FALSE, false);
            }
        }
    }

    // ---- fields ---------------------------------------------------------------------------------

    static List<DFNewType<DFField>> fieldTypes(DBEntity e) {
        DBSchema s = e.getDBSchema();
        Supplier<List<String>> taken = e.fields()::getNames;
        List<DFNewType<DFField>> list = new ArrayList<>();
        for (FieldType ft : FIELD_ORDER) {
            DFNewTypeWellKnownOptions.NewDBField o = new DFNewTypeWellKnownOptions.NewDBField(taken, columnInfo(s, ft));
            list.add(new NT<>(s, ft.getDisplayName(), ft.getKey(), caps(DBFieldCapability.class, ft.getCapabilityType()), o, false,
                    env -> {
                        String n = name(o);
                        return e.addField(n, ft, e.newColumnName(n), o.getColumns()[0].getNativeTypeDefinition(), true, null,
                                DFField.Required.FALSE, false);
                    }));
        }
        for (FieldType ft : FIELD_ORDER) {
            DFNewTypeWellKnownOptions.ExistingDBField o = new DFNewTypeWellKnownOptions.ExistingDBField(taken) {
                @Override
                public float supportsColumn(DBColInfo[] columns) {
                    return columns.length == 1 ? ft.scoreColumn(columns[0]) : 0f;
                }
            };
            list.add(new NT<>(s, ft.getDisplayName() + " (existing column)", ft.getKey(),
                    caps(DBFieldCapability.class, ft.getCapabilityType()), o, true,
                    env -> e.addField(name(o), ft, existingColumn(e, o.getColumnNames()[0]), null, false, null,
                            DFField.Required.FALSE, false)));
        }
        DFNewTypeWellKnownOptions.NewCTField ct = new DFNewTypeWellKnownOptions.NewCTField(taken, columnInfo(s, FieldType.FLOAT));
        list.add(new NT<>(s, "Chemical Terms", DBField.CT_TYPE_KEY, caps(DBFieldCapability.class, DFFieldChemicalTermsCapability.class),
                ct, false, env -> {
                    String n = name(ct);
                    FieldType ft = fieldType(ct.getGenericType());
                    return e.addField(n, ft, e.newColumnName(n), null, true, ct.getFormula().trim(), DFField.Required.FALSE, false);
                }));
        // a calculated field has the options of a Chemical Terms one (expression, result type) but no column
        DFNewTypeWellKnownOptions.NewCTField calc = new DFNewTypeWellKnownOptions.NewCTField(taken);
        list.add(new NT<>(s, "Calculated", DBCalculatedField.TYPE_KEY, caps(DFFieldCalculatedCapability.class), calc, false,
                env -> e.addCalculatedField(name(calc), fieldType(calc.getGenericType()), calc.getFormula().trim())));
        // the plainest extension field (see DBCalculatedField): a name only; its values would come from the absent plug-in
        DFNewTypeWellKnownOptions.SingleDFItem ext = new DFNewTypeWellKnownOptions.SingleDFItem(taken);
        list.add(new NT<>(s, "Extension field", DBCalculatedField.EXTENSION_TYPE_KEY, caps(DFFieldExtensionCapability.class), ext, false,
                env -> e.addCalculatedField(name(ext), FieldType.TEXT, null)));
        return list;
    }

    private static FieldType fieldType(GenericColumnType t) {
        return t == GenericColumnType.BOOLEAN ? FieldType.BOOLEAN : t == GenericColumnType.INTEGER ? FieldType.INTEGER
                : t == GenericColumnType.TEXT ? FieldType.TEXT : FieldType.FLOAT;
    }

    private static String existingColumn(DBEntity e, String column) {
        DBTableInfo t = e.getDBSchema().getMeta().getTableInfo(e.getDBSchema().getDBSchemaName(), e.getTableName());
        if (t != null) {
            for (DBColInfo c : t.getColumns()) {
                if (c.getColumnName().equalsIgnoreCase(column)) {
                    return c.getColumnName();
                }
            }
        }
        throw new IllegalArgumentException("The table " + e.getTableName() + " has no column " + column);
    }

    private static DFNewTypeWellKnownOptions.DBColumnInfo columnInfo(DBSchema s, FieldType ft) {
        DBDatabaseInfo.NativeType[] all = ft.nativeTypes(s.getDialect());
        return new DFNewTypeWellKnownOptions.DBColumnInfo(null, all, all[0]) {
            @Override
            public DBDatabaseInfo.NativeType createNativeTypeDefinition(int jdbcType, String nativeType, int length, int scale) {
                FieldType t = FieldType.forJdbcType(jdbcType, scale);
                DBDatabaseInfo.ColumnSQLType ct = t == null ? DBDatabaseInfo.ColumnSQLType.OTHER : t.nativeType(s.getDialect()).getColumnType();
                return new DBDatabaseInfo.NativeType(ct, nativeType, length, scale);
            }
        };
    }

    /** Creates a field with a new column in the entity. */
    public static DFField createField(DFEntity entity, String name, FieldType type, String columnName, int length) {
        DBEntity e = (DBEntity) entity;
        DBDatabaseInfo.NativeType nt = type == FieldType.TEXT && length > 0
                ? new DBDatabaseInfo.NativeType(DBDatabaseInfo.ColumnSQLType.TEXT, "VARCHAR", length, 0) : null;
        String column = columnName != null ? e.getDBSchema().getDialect().norm(columnName) : e.newColumnName(name);
        return e.addField(name, type, column, nt, true, null, DFField.Required.FALSE, false);
    }

    // ---- relationships --------------------------------------------------------------------------

    static List<DFNewType<DFRelationship>> relationshipTypes(DBSchema s) {
        Supplier<List<String>> taken = s.relationships()::getNames;
        List<DFNewType<DFRelationship>> list = new ArrayList<>();
        for (DFRelationship.Type type : new DFRelationship.Type[]{DFRelationship.Type.MANY_TO_ONE, DFRelationship.Type.ONE_TO_ONE,
            DFRelationship.Type.MANY_TO_MANY, DFRelationship.Type.ONE_TO_MANY}) {
            DBRelationshipNTO o = new DBRelationshipNTO(taken, type);
            o.setCreateConstraints(true);
            list.add(new NT<>(s, "Relationship", RELATIONSHIP, type == DFRelationship.Type.MANY_TO_MANY
                    ? caps(DBRelationshipCapability.class, DBRelationshipMtoN.class) : caps(DBRelationshipCapability.class), o, false,
                    env -> DBRelationshipImpl.create(s, o)));
        }
        DFNewTypeWellKnownOptions.ExistingRelationship ex = new DFNewTypeWellKnownOptions.ExistingRelationship(taken);
        list.add(new NT<>(s, "Relationship from a foreign key", RELATIONSHIP, caps(DBRelationshipCapability.class), ex, true,
                env -> DBRelationshipImpl.createFromForeignKey(s, name(ex), ex.getFkName())));
        return list;
    }

    // ---- data trees, views, queries, lists, scripts ---------------------------------------------

    static List<DFNewType<DFDataTree>> dataTreeTypes(DBSchema s) {
        DFNewTypeWellKnownOptions.NewDataTree o = new DataTreeOptions(s);
        return new ArrayList<>(Collections.singletonList(new NT<DFDataTree>(s, "Data tree", DATA_TREE, caps(), o, false,
                env -> DBDataTree.create(s, o.getRootEntity(), name(o)))));
    }

    /** Creates a data tree whose root vertex shows the entity. */
    public static DFDataTree createDataTree(DFEntity rootEntity, String name) {
        DBSchema s = ((DBEntity) rootEntity).getDBSchema();
        s.checkOpen();
        return DBDataTree.create(s, rootEntity, name);
    }

    static List<DFNewType<DFView>> viewTypes(DBDataTree dt) {
        List<DFNewType<DFView>> list = new ArrayList<>();
        DBSchema s = dt.getDBSchema();
        for (String[] t : new String[][]{{"Form view", FORM_VIEW}, {"Grid view", GRID_VIEW}}) {
            DFNewTypeWellKnownOptions.NewView o = new DFNewTypeWellKnownOptions.NewView(dt.views()::getNames);
            list.add(new NT<>(s, t[0], t[1], caps(), o, false, env -> DBView.create(dt, name(o), t[1])));
        }
        return list;
    }

    static List<DFNewType<DFQuery>> queryTypes(DBDataTree dt) {
        DFNewTypeWellKnownOptions.NewQuery o = new DFNewTypeWellKnownOptions.NewQuery(dt.queries()::getNames);
        List<DFNewType<DFQuery>> list = new ArrayList<>(Collections.singletonList(new NT<DFQuery>(dt.getDBSchema(), "Query", QUERY, caps(), o, false,
                env -> DBQuery.create(dt, name(o), o.getExpression()))));
        // One clone type per saved query: the copy gets the source's terms (a fresh copy of them).
        for (DFQuery source : dt.queries().getItems()) {
            DFNewTypeWellKnownOptions.ClonedQuery c = new DFNewTypeWellKnownOptions.ClonedQuery(dt.queries()::getNames);
            c.setNewDFItemNameSafe(source.getName());
            list.add(new NT<>(dt.getDBSchema(), "Clone of " + source.getName(), QUERY, caps(), c, false,
                    env -> DBQuery.create(dt, name(c), QueryCodec.decode(QueryCodec.encode(source.getExpression()), dt.getDBSchema()))));
        }
        return list;
    }

    static List<DFNewType<DFList>> listTypes(DBEntity e) {
        DFNewTypeWellKnownOptions.NewList o = new DFNewTypeWellKnownOptions.NewList(e.lists()::getNames);
        List<DFNewType<DFList>> list = new ArrayList<>(Collections.singletonList(new NT<DFList>(e.getDBSchema(), "List", LIST, caps(), o, false,
                env -> DBList.create(e, name(o), Objects.requireNonNull(o.getField(), "The new list has no field"), o.getValues()))));
        // One clone type per saved list: the copy gets the source's field and values.
        for (DFList source : e.lists().getItems()) {
            DFNewTypeWellKnownOptions.ClonedList c = new DFNewTypeWellKnownOptions.ClonedList(e.lists()::getNames);
            c.setNewDFItemNameSafe(source.getName());
            list.add(new NT<>(e.getDBSchema(), "Clone of " + source.getName(), LIST, caps(), c, false,
                    env -> DBList.create(e, name(c), source.getField(), source.getValues())));
        }
        return list;
    }

    static List<DFNewType<DFScript>> scriptTypes(DBSchema s, DFScriptParent parent) {
        DBContainer<DFScript> container = parent instanceof DBDataTree ? ((DBDataTree) parent).scripts() : s.scripts();
        DFNewTypeWellKnownOptions.SingleDFItem o = new DFNewTypeWellKnownOptions.SingleDFItem(container::getNames);
        return new ArrayList<>(Collections.singletonList(new NT<DFScript>(s, "Groovy script", SCRIPT, caps(), o, false,
                env -> DBScript.create(s, parent, name(o), container))));
    }
}
