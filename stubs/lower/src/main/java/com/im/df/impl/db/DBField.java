/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A field: one column of its entity's table, of one {@link FieldType} (a calculated field has none: {@link DBCalculatedField}). */
public class DBField extends DBItem implements DFField {

    /** Type key of fields computed by a Chemical Terms expression; a field's own key adds its result type after '#'. */
    public static final String CT_TYPE_KEY = "IJC_Default_Implementation_v1_DBChemicalTermsField";

    /** The result type part of a Chemical Terms field's type key, per result type. */
    private static final Map<FieldType, String> CT_RESULT_KEYS = Map.of(FieldType.FLOAT, "DBFloatField",
            FieldType.INTEGER, "DBIntegerImpl", FieldType.TEXT, "DBTextImpl", FieldType.BOOLEAN, "DBBooleanImpl");

    private final DBEntity entity;
    private final Column column = new Column();

    DBField(DBEntity entity, ItemStore.Rec rec) {
        super(entity.getDBSchema(), rec);
        this.entity = entity;
        if (getColumnName() != null) {
            capabilities.add(new FieldCap());
        }
        capabilities.add(getFieldType().createCapability());
        if (getFieldType() == FieldType.URL || getFieldType() == FieldType.BINARY) {
            capabilities.add(new DFFieldMimeTypeCapability() {
                @Override
                public String getMimeType() {
                    return rec.get("mimeType");
                }

                @Override
                public void setMimeType(String mimeType, DFEnvironmentRW env) {
                    String old = getMimeType();
                    rec.set("mimeType", mimeType);
                    save();
                    pcs.firePropertyChange("mimeType", old, mimeType);
                }
            });
        }
        if (rec.get("formula") != null) {
            capabilities.add((DFFieldChemicalTermsCapability) () -> rec.get("formula"));
        }
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(rec.get("type"));
    }

    public String getColumnName() {
        return rec.get("column");
    }

    /** The ids of the fields a calculated field is computed from (none for stored fields). */
    public List<String> getDependencies() {
        String d = rec.get("dependsOn");
        return d == null || d.isEmpty() ? Collections.emptyList() : java.util.Arrays.asList(d.split(","));
    }

    boolean isStructureColumnOfEntity() {
        return getId().equals(entity.getRec().get("structureField"));
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public String getType() {
        return rec.get("formula") != null ? CT_TYPE_KEY + "#IJC_Default_Implementation_v1_" + CT_RESULT_KEYS.get(getFieldType())
                : getFieldType().getKey();
    }

    @Override
    public DFDataConvertor getConvertor() {
        return getFieldType().getConvertor();
    }

    @Override
    public Required getRequired() {
        String r = rec.get("required");
        return r == null ? Required.FALSE : Required.valueOf(r);
    }

    @Override
    public DefaultValue getDefaultValue() {
        return new DefaultValue(null);
    }

    @Override
    public Map<String, String> getXAttributes() {
        return xattrs.asMap();
    }

    @Override
    public void putXAttribute(String name, String value, DFEnvironmentRW env) {
        xattrs.putXAttribute(name, value, env);
    }

    @Override
    public boolean isQueryable() {
        return getFieldType() != FieldType.BINARY;
    }

    @Override
    public boolean isSortable() {
        FieldType t = getFieldType();
        return t != FieldType.BINARY && t != FieldType.STRUCTURE;
    }

    private DBTableInfo tableInfo() {
        return schema.getMeta().lastTableInfo(schema.getDBSchemaName(), entity.getTableName());
    }

    private DBColInfo colInfo() {
        DBTableInfo t = tableInfo();
        if (t != null) {
            for (DBColInfo c : t.getColumns()) {
                if (c.getColumnName().equalsIgnoreCase(getColumnName())) {
                    return c;
                }
            }
        }
        return null;
    }

    private final class FieldCap implements DBFieldCapability {

        @Override
        public DBTableInfo getTableInfo() {
            return tableInfo();
        }

        @Override
        public List<DBColumn> getColumns() {
            return Collections.singletonList(column);
        }
    }

    private final class Column implements DBFieldCapability.DBColumn {

        private final PropertyChangeSupport colPcs = new PropertyChangeSupport(this);

        @Override
        public String getColumnName() {
            return DBField.this.getColumnName();
        }

        private DBDatabaseInfo.NativeType nativeType() {
            DBColInfo c = colInfo();
            return c != null ? c.getNativeType() : getFieldType().nativeType(schema.getDialect());
        }

        @Override
        public int getJdbcType() {
            DBColInfo c = colInfo();
            return c != null ? c.getJdbcType() : getFieldType().getJdbcType();
        }

        @Override
        public String getNativeType() {
            return nativeType().getNativeType();
        }

        @Override
        public DBDatabaseInfo.ColumnSQLType getColumnType() {
            return nativeType().getColumnType();
        }

        @Override
        public int getLength() {
            return nativeType().getLength();
        }

        @Override
        public int getScale() {
            return nativeType().getScale();
        }

        @Override
        public boolean isColumnValid() {
            return colInfo() != null;
        }

        @Override
        public boolean canDrop() {
            return DBField.this != entity.getIdField() && !isStructureColumnOfEntity();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            colPcs.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            colPcs.removePropertyChangeListener(listener);
        }
    }
}
