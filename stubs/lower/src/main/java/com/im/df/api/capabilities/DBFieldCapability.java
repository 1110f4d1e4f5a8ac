/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFCapability;
import java.beans.PropertyChangeListener;
import java.util.List;

/** A field stored in one or more database columns. */
public interface DBFieldCapability extends DFCapability {

    DBTableInfo getTableInfo();

    List<DBColumn> getColumns();

    /** A column of a field. Fires "columnValid" when the column appears or disappears in the database. */
    interface DBColumn {

        String getColumnName();

        int getJdbcType();

        String getNativeType();

        DBDatabaseInfo.ColumnSQLType getColumnType();

        int getLength();

        int getScale();

        boolean isColumnValid();

        boolean canDrop();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }
}
