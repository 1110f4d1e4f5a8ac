/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The data types of fields: type key, capability, column type and value conversion. */
public enum FieldType {
    INTEGER("Integer", DFFieldIntegerCapability.class, DBDatabaseInfo.ColumnSQLType.INTEGER, Types.INTEGER),
    FLOAT("Decimal number", DFFieldFloatCapability.class, DBDatabaseInfo.ColumnSQLType.FLOAT, Types.DOUBLE),
    TEXT("Text", DFFieldTextCapability.class, DBDatabaseInfo.ColumnSQLType.TEXT, Types.VARCHAR),
    BOOLEAN("Boolean", DFFieldBooleanCapability.class, DBDatabaseInfo.ColumnSQLType.BOOLEAN, Types.BOOLEAN),
    DATE("Date", DFFieldDateCapability.class, DBDatabaseInfo.ColumnSQLType.TIMESTAMP, Types.TIMESTAMP),
    URL("URL", DFFieldURLCapability.class, DBDatabaseInfo.ColumnSQLType.TEXT, Types.VARCHAR),
    STRUCTURE("Structure", DFFieldStructureCapability.class, DBDatabaseInfo.ColumnSQLType.CLOB, Types.CLOB),
    BINARY("Binary", DFFieldBinaryCapability.class, DBDatabaseInfo.ColumnSQLType.BLOB, Types.BLOB);

    public static final String KEY_PREFIX = "IJC_Default_Implementation_v1_DBField";

    private final String displayName;
    private final Class<? extends DFCapability> capability;
    private final DBDatabaseInfo.ColumnSQLType columnType;
    private final int jdbcType;

    FieldType(String displayName, Class<? extends DFCapability> capability, DBDatabaseInfo.ColumnSQLType columnType, int jdbcType) {
        this.displayName = displayName;
        this.capability = capability;
        this.columnType = columnType;
        this.jdbcType = jdbcType;
    }

    /** The type key of fields of this type (DFField.getType, DFNewType.getType). */
    public String getKey() {
        return KEY_PREFIX + name().charAt(0) + name().substring(1).toLowerCase();
    }

    public String getDisplayName() {
        return displayName;
    }

    public Class<? extends DFCapability> getCapabilityType() {
        return capability;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    /** A new capability object of this type (the data type capabilities have no methods). */
    public DFCapability createCapability() {
        switch (this) {
            case INTEGER: return new DFFieldIntegerCapability() { };
            case FLOAT: return new DFFieldFloatCapability() { };
            case TEXT: return new DFFieldTextCapability() { };
            case BOOLEAN: return new DFFieldBooleanCapability() { };
            case DATE: return new DFFieldDateCapability() { };
            case URL: return new DFFieldURLCapability() { };
            case STRUCTURE: return new DFFieldStructureCapability() { };
            default: return new DFFieldBinaryCapability() { };
        }
    }

    /** The default native column type in the database. */
    public DBDatabaseInfo.NativeType nativeType(Dialect d) {
        switch (this) {
            case INTEGER: return new DBDatabaseInfo.NativeType(columnType, "INTEGER", 0, 0);
            case FLOAT: return new DBDatabaseInfo.NativeType(columnType, d.doubleType(), 0, 0);
            case TEXT: return new DBDatabaseInfo.NativeType(columnType, "VARCHAR", 255, 0);
            case BOOLEAN: return new DBDatabaseInfo.NativeType(columnType, d.booleanType(), 0, 0);
            case DATE: return new DBDatabaseInfo.NativeType(columnType, d.timestampType(), 0, 0);
            case URL: return new DBDatabaseInfo.NativeType(columnType, "VARCHAR", 2000, 0);
            case STRUCTURE: return new DBDatabaseInfo.NativeType(columnType, d.clobType(), 0, 0);
            default: return new DBDatabaseInfo.NativeType(columnType, d.blobType(), 0, 0);
        }
    }

    /** The native types a column of this type may have. */
    public DBDatabaseInfo.NativeType[] nativeTypes(Dialect d) {
        if (this == TEXT) {
            return new DBDatabaseInfo.NativeType[]{nativeType(d),
                new DBDatabaseInfo.NativeType(columnType, "VARCHAR", 4000, 0),
                new DBDatabaseInfo.NativeType(DBDatabaseInfo.ColumnSQLType.CLOB, d.clobType(), 0, 0)};
        }
        return new DBDatabaseInfo.NativeType[]{nativeType(d)};
    }

    /** The type of a field over an existing column of that JDBC type; null when none fits. */
    public static FieldType forJdbcType(int jdbcType, int scale) {
        switch (jdbcType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
                return INTEGER;
            case Types.NUMERIC: case Types.DECIMAL:
                return scale == 0 ? INTEGER : FLOAT;
            case Types.FLOAT: case Types.DOUBLE: case Types.REAL:
                return FLOAT;
            case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.NVARCHAR: case Types.NCHAR:
            case Types.CLOB: case Types.NCLOB: case Types.LONGNVARCHAR:
                return TEXT;
            case Types.BOOLEAN: case Types.BIT:
                return BOOLEAN;
            case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATE;
            case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return BINARY;
            default:
                return null;
        }
    }

    /** How well a field of this type fits the column: 0 not at all, 1 best. */
    public float scoreColumn(DBColInfo column) {
        FieldType natural = forJdbcType(column.getJdbcType(), column.getNativeType().getScale());
        if (natural == this) {
            return 1f;
        }
        if ((this == URL || this == STRUCTURE) && natural == TEXT) {
            return 0.5f;
        }
        if (this == TEXT && natural != null && natural != BINARY) {
            return 0.2f;
        }
        return 0f;
    }

    public DFDataConvertor getConvertor() {
        return convertor;
    }

    private final DFDataConvertor convertor = new DFDataConvertor() {
        @Override
        public Object createOptions() {
            return null;
        }

        @Override
        public boolean checkDataAcceptance(Object value, Object options) {
            try {
                convert(value, options);
                return true;
            } catch (RuntimeException ex) {
                return false;
            }
        }

        @Override
        public Object convert(Object value, Object options) {
            return FieldType.this.convert(value);
        }
    };

    /** The value converted to this type's Java type (Integer, Double, String, Boolean, Date, byte[]). */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (this) {
            case INTEGER:
                if (value instanceof Number) {
                    Number n = (Number) value;
                    if (n.doubleValue() != Math.rint(n.doubleValue())) {
                        throw new IllegalArgumentException("Not an integer: " + value);
                    }
                    return n.intValue();
                }
                return new BigDecimal(value.toString().trim()).intValueExact();
            case FLOAT:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case BOOLEAN:
                return DIFUtilities.findConvertorFor(DFFieldBooleanCapability.class).convert(value, null);
            case DATE:
                if (value instanceof Date) {
                    return new Date(((Date) value).getTime());
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return parseDate(value.toString().trim());
            case BINARY:
                if (value instanceof byte[]) {
                    return value;
                }
                throw new IllegalArgumentException("Not binary data: " + value.getClass().getName());
            default:
                return value.toString();
        }
    }

    private static Date parseDate(String s) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ex) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
