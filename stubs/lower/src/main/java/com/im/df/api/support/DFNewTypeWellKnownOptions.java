/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTermExpression;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * The well-known kinds of {@link DFNewTypeOptions}: beans that the wizards and actions fill in
 * before {@link DFNewType#create} makes the item. Each setter fires a property change named after
 * the property; validity is computed from the current values.
 */
public final class DFNewTypeWellKnownOptions {

    private DFNewTypeWellKnownOptions() {
    }

    /** Options of a new type that creates one named item. */
    public static class SingleDFItem implements DFNewTypeOptions {

        public static final String PROP_NEW_DF_ITEM_NAME = "newDFItemName";

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private final Supplier<? extends Collection<String>> takenNames;
        private String newDFItemName;

        public SingleDFItem() {
            this(Collections::<String>emptySet);
        }

        /** @param takenNames the names of the items already in the container (a new name must differ) */
        public SingleDFItem(Supplier<? extends Collection<String>> takenNames) {
            this.takenNames = takenNames;
        }

        public String getNewDFItemName() {
            return newDFItemName;
        }

        /** Sets the name; the change is fired even when the name is the same, so listeners re-validate. */
        public void setNewDFItemName(String name) {
            String old = newDFItemName;
            newDFItemName = name;
            firePropertyChange(PROP_NEW_DF_ITEM_NAME, Objects.equals(old, name) ? null : old, name);
        }

        /** Sets the name, trimmed, adding " 2", " 3"... when an item of that name already exists. */
        public void setNewDFItemNameSafe(String name) {
            if (name == null) {
                setNewDFItemName(null);
                return;
            }
            String base = name.trim();
            String candidate = base;
            for (int i = 2; isNameTaken(candidate); i++) {
                candidate = base + " " + i;
            }
            setNewDFItemName(candidate);
        }

        protected boolean isNameTaken(String name) {
            for (String taken : takenNames.get()) {
                if (taken != null && taken.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        /** Why the current values cannot be used, or null when they can. */
        protected String validate() {
            String name = newDFItemName == null ? "" : newDFItemName.trim();
            if (name.isEmpty()) {
                return "The name cannot be empty.";
            }
            if (isNameTaken(name)) {
                return "An item named \"" + name + "\" already exists.";
            }
            return null;
        }

        @Override
        public boolean isValid() {
            return validate() == null;
        }

        @Override
        public String getErrorMessage() {
            return validate();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        /** Fires the change, then "errorMessage" and "valid" (the wizards re-validate on those). */
        protected void firePropertyChange(String property, Object oldValue, Object newValue) {
            pcs.firePropertyChange(property, oldValue, newValue);
            pcs.firePropertyChange("errorMessage", null, getErrorMessage());
            pcs.firePropertyChange("valid", null, isValid());
        }
    }

    /**
     * The customizer of all these options (found by the bean naming convention, also for
     * subclasses: see {@link com.im.commons.ui.beans.BeanUtils}).
     */
    public static class SingleDFItemCustomizer extends com.im.df.impl.db.ui.NewItemCustomizer {
    }

    public static class NewList extends SingleDFItem {

        private DFField field;
        private List<?> values = Collections.emptyList();

        public NewList() {
        }

        public NewList(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        public DFField getField() {
            return field;
        }

        public void setField(DFField field) {
            DFField old = this.field;
            this.field = field;
            firePropertyChange("field", old, field);
        }

        public List<?> getValues() {
            return values;
        }

        public void setValues(List<?> values) {
            List<?> old = this.values;
            this.values = values == null ? Collections.emptyList() : values;
            firePropertyChange("values", old, this.values);
        }
    }

    /** Options of a new type that copies an existing list. */
    public static class ClonedList extends SingleDFItem {

        public ClonedList() {
        }

        public ClonedList(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }
    }

    public static class NewQuery extends SingleDFItem {

        private DFTermExpression expression;

        public NewQuery() {
        }

        public NewQuery(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        public DFTermExpression getExpression() {
            return expression;
        }

        public void setExpression(DFTermExpression expression) {
            DFTermExpression old = this.expression;
            this.expression = expression;
            firePropertyChange("expression", old, expression);
        }
    }

    /** Options of a new type that copies an existing query. */
    public static class ClonedQuery extends SingleDFItem {

        public ClonedQuery() {
        }

        public ClonedQuery(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }
    }

    public static class NewView extends SingleDFItem {

        public NewView() {
        }

        public NewView(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }
    }

    public static class NewDataTree extends SingleDFItem {

        private DFEntity rootEntity;

        public NewDataTree() {
        }

        public NewDataTree(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        public DFEntity getRootEntity() {
            return rootEntity;
        }

        public void setRootEntity(DFEntity rootEntity) {
            DFEntity old = this.rootEntity;
            this.rootEntity = rootEntity;
            firePropertyChange("rootEntity", old, rootEntity);
        }

        @Override
        protected String validate() {
            String msg = super.validate();
            return msg != null ? msg : rootEntity == null ? "No root entity is chosen." : null;
        }
    }

    /** Options of a new type that creates an entity with a new database table. */
    public static class NewDBEntity extends SingleDFItem {

        private SchemaQualifiedName tableName;

        public NewDBEntity() {
        }

        public NewDBEntity(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        private java.util.function.UnaryOperator<String> tableNamer;
        private SchemaQualifiedName derivedTableName;

        /** Makes the table name follow the item name (through the namer) until it is set otherwise. */
        public void deriveTableNames(java.util.function.UnaryOperator<String> namer) {
            this.tableNamer = namer;
        }

        @Override
        public void setNewDFItemName(String name) {
            super.setNewDFItemName(name);
            if (tableNamer != null && (tableName == null || derivedTableName != null && tableName.getTable().equals(derivedTableName.getTable()))) {
                String table = name == null || name.trim().isEmpty() ? "" : tableNamer.apply(name.trim());
                derivedTableName = new SchemaQualifiedName(tableName == null ? null : tableName.getSchema(), table);
                setTableName(derivedTableName);
            }
        }

        public SchemaQualifiedName getTableName() {
            return tableName;
        }

        public void setTableName(SchemaQualifiedName tableName) {
            SchemaQualifiedName old = this.tableName;
            this.tableName = tableName;
            firePropertyChange("tableName", old, tableName);
        }
    }

    /** Options of a new type that creates a structure entity with a new structure table. */
    public static class NewJChemBaseEntity extends NewDBEntity {

        private final int[] validJchemTableTypes;
        private int jchemTableType;
        private SchemaQualifiedName jChemPropertyTable;
        private boolean absoluteStereo;
        private boolean duplicateFiltering;
        private boolean emptyStructuresAllowed = true;
        private int numberOfEdges;
        private int numberOfInts;
        private int numberOfOnes;
        private String standardizerConfig;
        private boolean tautomerDuplicateChecking;

        /**
         * @param validJchemTableTypes the structure table types this new type can create; the
         * first is the default
         */
        public NewJChemBaseEntity(Supplier<? extends Collection<String>> takenNames, int... validJchemTableTypes) {
            super(takenNames);
            this.validJchemTableTypes = validJchemTableTypes.clone();
            this.jchemTableType = validJchemTableTypes.length > 0 ? validJchemTableTypes[0] : 0;
        }

        public int[] getValidJchemTableTypes() {
            return validJchemTableTypes.clone();
        }

        public int getJchemTableType() {
            return jchemTableType;
        }

        public void setJchemTableType(int jchemTableType) {
            int old = this.jchemTableType;
            this.jchemTableType = jchemTableType;
            firePropertyChange("jchemTableType", old, jchemTableType);
        }

        public SchemaQualifiedName getJChemPropertyTable() {
            return jChemPropertyTable;
        }

        public void setJChemPropertyTable(SchemaQualifiedName table) {
            SchemaQualifiedName old = this.jChemPropertyTable;
            this.jChemPropertyTable = table;
            firePropertyChange("JChemPropertyTable", old, table);
        }

        public boolean isAbsoluteStereo() {
            return absoluteStereo;
        }

        public void setAbsoluteStereo(boolean absoluteStereo) {
            boolean old = this.absoluteStereo;
            this.absoluteStereo = absoluteStereo;
            firePropertyChange("absoluteStereo", old, absoluteStereo);
        }

        public boolean isDuplicateFiltering() {
            return duplicateFiltering;
        }

        public void setDuplicateFiltering(boolean duplicateFiltering) {
            boolean old = this.duplicateFiltering;
            this.duplicateFiltering = duplicateFiltering;
            firePropertyChange("duplicateFiltering", old, duplicateFiltering);
        }

        public boolean isEmptyStructuresAllowed() {
            return emptyStructuresAllowed;
        }

        public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
            boolean old = this.emptyStructuresAllowed;
            this.emptyStructuresAllowed = emptyStructuresAllowed;
            firePropertyChange("emptyStructuresAllowed", old, emptyStructuresAllowed);
        }

        public int getNumberOfEdges() {
            return numberOfEdges;
        }

        /** @throws IllegalArgumentException for a negative value */
        public void setNumberOfEdges(int numberOfEdges) {
            checkFingerprintParameter("numberOfEdges", numberOfEdges);
            int old = this.numberOfEdges;
            this.numberOfEdges = numberOfEdges;
            firePropertyChange("numberOfEdges", old, numberOfEdges);
        }

        public int getNumberOfInts() {
            return numberOfInts;
        }

        /** @throws IllegalArgumentException for a negative value */
        public void setNumberOfInts(int numberOfInts) {
            checkFingerprintParameter("numberOfInts", numberOfInts);
            int old = this.numberOfInts;
            this.numberOfInts = numberOfInts;
            firePropertyChange("numberOfInts", old, numberOfInts);
        }

        public int getNumberOfOnes() {
            return numberOfOnes;
        }

        /** @throws IllegalArgumentException for a negative value */
        public void setNumberOfOnes(int numberOfOnes) {
            checkFingerprintParameter("numberOfOnes", numberOfOnes);
            int old = this.numberOfOnes;
            this.numberOfOnes = numberOfOnes;
            firePropertyChange("numberOfOnes", old, numberOfOnes);
        }

        private static void checkFingerprintParameter(String name, int value) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " cannot be negative: " + value);
            }
        }

        public String getStandardizerConfig() {
            return standardizerConfig;
        }

        public void setStandardizerConfig(String standardizerConfig) {
            String old = this.standardizerConfig;
            this.standardizerConfig = standardizerConfig;
            firePropertyChange("standardizerConfig", old, standardizerConfig);
        }

        public boolean isTautomerDuplicateChecking() {
            return tautomerDuplicateChecking;
        }

        public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
            boolean old = this.tautomerDuplicateChecking;
            this.tautomerDuplicateChecking = tautomerDuplicateChecking;
            firePropertyChange("tautomerDuplicateChecking", old, tautomerDuplicateChecking);
        }
    }

    /** Options of a new type that makes an entity over an existing table or view. */
    public abstract static class ExistingDBEntity extends SingleDFItem {

        private SchemaQualifiedName tableName;

        protected ExistingDBEntity() {
        }

        protected ExistingDBEntity(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        /** Whether this new type can make an entity over the table. */
        public abstract boolean acceptsTable(DBTableInfo table);

        public SchemaQualifiedName getTableName() {
            return tableName;
        }

        public void setTableName(SchemaQualifiedName tableName) {
            SchemaQualifiedName old = this.tableName;
            this.tableName = tableName;
            firePropertyChange("tableName", old, tableName);
        }

        @Override
        protected String validate() {
            String msg = super.validate();
            return msg != null ? msg : tableName == null ? "No table is chosen." : null;
        }
    }

    /** Options of a new type that creates a field with new database column(s). */
    public static class NewDBField extends SingleDFItem {

        private final DBColumnInfo[] columns;

        public NewDBField(Supplier<? extends Collection<String>> takenNames, DBColumnInfo... columns) {
            super(takenNames);
            this.columns = columns.clone();
        }

        /** The columns the field will have (their definitions can be changed). */
        public DBColumnInfo[] getColumns() {
            return columns.clone();
        }
    }

    /** Options of a new type that creates a chemical terms field. */
    public static class NewCTField extends NewDBField {

        private GenericColumnType genericType;
        private String formula;

        public NewCTField(Supplier<? extends Collection<String>> takenNames, DBColumnInfo... columns) {
            super(takenNames, columns);
        }

        public GenericColumnType getGenericType() {
            return genericType;
        }

        public void setGenericTypeSync(GenericColumnType genericType) {
            GenericColumnType old = this.genericType;
            this.genericType = genericType;
            firePropertyChange("genericType", old, genericType);
        }

        public String getFormula() {
            return formula;
        }

        public void setFormulaSync(String formula) {
            String old = this.formula;
            this.formula = formula;
            firePropertyChange("formula", old, formula);
        }

        @Override
        protected String validate() {
            String msg = super.validate();
            return msg != null ? msg : formula == null || formula.trim().isEmpty() ? "The expression cannot be empty." : null;
        }
    }

    /** Options of a new type that makes a field over existing column(s). */
    public abstract static class ExistingDBField extends SingleDFItem {

        private String[] columnNames = new String[0];
        private boolean fixedColumn;

        protected ExistingDBField() {
        }

        protected ExistingDBField(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        /** How well the new type fits the columns: 0 or less means not at all, higher is better. */
        public abstract float supportsColumn(DBColInfo[] columns);

        public boolean acceptsColumn(DBColInfo column) {
            return supportsColumn(new DBColInfo[]{column}) > 0f;
        }

        public String[] getColumnNames() {
            return columnNames.clone();
        }

        public void setColumnNames(String[] columnNames) {
            String[] old = this.columnNames;
            this.columnNames = columnNames == null ? new String[0] : columnNames.clone();
            firePropertyChange("columnNames", old, this.columnNames.clone());
            // the name follows the column (as the promote panel shows it) until the user gives another one
            String name = getNewDFItemName();
            if (this.columnNames.length == 1 && (name == null || name.trim().isEmpty() || (old.length == 1 && name.equals(old[0])))) {
                setNewDFItemName(this.columnNames[0]);
            }
        }

        public boolean isFixedColumn() {
            return fixedColumn;
        }

        /** True when the customizer must not offer another column. */
        public void setFixedColumn(boolean fixedColumn) {
            boolean old = this.fixedColumn;
            this.fixedColumn = fixedColumn;
            firePropertyChange("fixedColumn", old, fixedColumn);
        }

        /** A short text of the settings beyond name and column; empty when the type has none. */
        public String getExtraOptionsText() {
            return "";
        }

        @Override
        protected String validate() {
            String msg = super.validate();
            return msg != null ? msg : columnNames.length == 0 ? "No column is chosen." : null;
        }
    }

    /** One database column of a new field: its native type can be chosen from the allowed ones. */
    public abstract static class DBColumnInfo {

        private final String columnName;
        private final DBDatabaseInfo.NativeType[] allNativeTypeDefinitions;
        private DBDatabaseInfo.NativeType nativeTypeDefinition;

        protected DBColumnInfo(String columnName, DBDatabaseInfo.NativeType[] allNativeTypeDefinitions,
                DBDatabaseInfo.NativeType nativeTypeDefinition) {
            this.columnName = columnName;
            this.allNativeTypeDefinitions = allNativeTypeDefinitions.clone();
            this.nativeTypeDefinition = nativeTypeDefinition;
        }

        public String getColumnName() {
            return columnName;
        }

        /** The native type of the database for a JDBC type, native type name, length and scale. */
        public abstract DBDatabaseInfo.NativeType createNativeTypeDefinition(int jdbcType, String nativeType, int length, int scale);

        public DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions() {
            return allNativeTypeDefinitions.clone();
        }

        public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
            return nativeTypeDefinition;
        }

        public void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeTypeDefinition) {
            this.nativeTypeDefinition = nativeTypeDefinition;
        }
    }

    /** Options of a new type that creates a relationship. */
    public static class NewRelationship extends SingleDFItem {

        private DFRelationship.Type relType;
        private DFField srcField;
        private DFField dstField;

        public NewRelationship(Supplier<? extends Collection<String>> takenNames, DFRelationship.Type relType) {
            super(takenNames);
            this.relType = relType;
        }

        public DFRelationship.Type getRelType() {
            return relType;
        }

        public void setRelType(DFRelationship.Type relType) {
            DFRelationship.Type old = this.relType;
            this.relType = relType;
            firePropertyChange("relType", old, relType);
        }

        public DFField getSrcField() {
            return srcField;
        }

        public void setSrcField(DFField srcField) {
            DFField old = this.srcField;
            this.srcField = srcField;
            firePropertyChange("srcField", old, srcField);
        }

        public DFField getDstField() {
            return dstField;
        }

        public void setDstField(DFField dstField) {
            DFField old = this.dstField;
            this.dstField = dstField;
            firePropertyChange("dstField", old, dstField);
        }
    }

    /** Relationship options with one foreign key (many to one, one to one). */
    public static class NewRelationshipSimple extends NewRelationship {

        private final NewRelationshipFK foreignKey = new NewRelationshipFK();

        public NewRelationshipSimple(Supplier<? extends Collection<String>> takenNames, DFRelationship.Type relType) {
            super(takenNames, relType);
        }

        /** The foreign key constraint to create. */
        public NewRelationshipFK getForeignKey() {
            return foreignKey;
        }

        @Override
        public void setSrcField(DFField srcField) {
            super.setSrcField(srcField);
            proposeForeignKeys();
        }

        @Override
        public void setDstField(DFField dstField) {
            super.setDstField(dstField);
            proposeForeignKeys();
        }

        /** Proposes constraint names from the fields, as long as none was set otherwise. */
        protected void proposeForeignKeys() {
            DFField fk = getRelType() == DFRelationship.Type.ONE_TO_MANY ? getDstField() : getSrcField();
            foreignKey.propose(fk == null ? null : "FK_" + fk.getEntity().getName() + "_" + fk.getName());
        }
    }

    /**
     * Relationship options with a join table of two foreign keys (many to many). It extends the
     * simple options so that one options object can describe any relationship type.
     */
    public static class NewRelationshipMN extends NewRelationshipSimple {

        private final NewRelationshipFK sourceFK = new NewRelationshipFK();
        private final NewRelationshipFK destFK = new NewRelationshipFK();

        public NewRelationshipMN(Supplier<? extends Collection<String>> takenNames, DFRelationship.Type relType) {
            super(takenNames, relType);
        }

        public NewRelationshipFK getSourceFK() {
            return sourceFK;
        }

        public NewRelationshipFK getDestFK() {
            return destFK;
        }

        @Override
        protected void proposeForeignKeys() {
            super.proposeForeignKeys();
            if (getSrcField() != null && getDstField() != null) {
                String join = getSrcField().getEntity().getName() + "_" + getDstField().getEntity().getName();
                sourceFK.propose("FK_" + join + "_S");
                destFK.propose("FK_" + join + "_D");
            }
        }
    }

    /** Options of a new type that makes a relationship over an existing foreign key. */
    public static class ExistingRelationship extends SingleDFItem {

        private SchemaQualifiedName fkName;

        public ExistingRelationship(Supplier<? extends Collection<String>> takenNames) {
            super(takenNames);
        }

        public SchemaQualifiedName getFkName() {
            return fkName;
        }

        public void setFkName(SchemaQualifiedName fkName) {
            SchemaQualifiedName old = this.fkName;
            this.fkName = fkName;
            firePropertyChange("fkName", old, fkName);
        }

        @Override
        protected String validate() {
            String msg = super.validate();
            return msg != null ? msg : fkName == null ? "No foreign key is chosen." : null;
        }
    }

    /** The name of a foreign key constraint that a new relationship creates. */
    public static final class NewRelationshipFK {

        private SchemaQualifiedName name;

        public SchemaQualifiedName getName() {
            return name;
        }

        public void setName(SchemaQualifiedName name) {
            this.name = name;
        }

        private SchemaQualifiedName proposed;

        /** Whether the name is the one proposed from the fields (not chosen or checked). */
        public boolean isProposed() {
            return name != null && name == proposed;
        }

        void propose(String text) {
            if (name == null || name == proposed) {
                String id = text == null ? null : text.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
                proposed = id == null ? null : new SchemaQualifiedName(null, id.length() > DBNameUtils.MAX_DB_IDENTIFIER_LENGTH ? id.substring(0, DBNameUtils.MAX_DB_IDENTIFIER_LENGTH) : id);
                name = proposed;
            }
        }

        /** Sets a name already checked against the existing constraint names. */
        public void setNameSafe(SchemaQualifiedName name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        /** Sets the constraint name, keeping the schema of the current name. */
        public void setNameSafe(String constraintName) {
            setNameSafe(new SchemaQualifiedName(name == null ? null : name.getSchema(), constraintName));
        }
    }
}
