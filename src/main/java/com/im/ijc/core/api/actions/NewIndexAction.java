package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.nodes.DatabaseCookie;
import com.im.ijc.core.nodes.NewIndexIterator;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Creates an index from a database structure node, a field node or an entity node; BLOB columns
 * are never offered as index columns.
 */
public class NewIndexAction extends AbstractToolbarCookieAction {
    @Override
    protected void performAction(Node[] activatedNodes) {
        // Sources are tried in order: structure metadata, then field, then entity. Each later one
        // runs only while schema is still null.
        Node n = activatedNodes[0];

        DatabaseCookie.Structure meta = n.getCookie(DatabaseCookie.Structure.class);
        DFSchema schema = null;
        DBTableInfo parentTable = null;
        List<String> columnNames = Collections.<String>emptyList();
        String defName = null;
        if (meta != null) {
            // A table node preselects no columns and sets no default name; a column node
            // preselects that column and names the index after it.
            if (meta.getTableInfo() != null) {
                schema = meta.getTableInfo().getSchema();
                parentTable = meta.getTableInfo().getDfTableInfo();
            } else if (meta.getColumnInfo() != null) {
                schema = meta.getColumnInfo().getSchema();
                parentTable = meta.getColumnInfo().getTableInfo().getDfTableInfo();
                columnNames = Collections.<String>singletonList(meta.getColumnInfo().getColumnInfo().getColumnName());
                defName = NbBundle.getMessage(NewIndexAction.class, "FMT_NewIndexAction_DefaultName", meta.getColumnInfo().getColumnInfo().getColumnName());
            }
        }

        FieldCookie fc = n.getCookie(FieldCookie.class);
        EntityCookie ec = n.getCookie(EntityCookie.class);

        // Field: missing DB capabilities on the field or its entity end the action silently.
        if (schema == null && fc != null) {
            DFField fld = fc.getItem();
            DBFieldCapability dbf = DIFUtilities.findCapability(fld, DBFieldCapability.class);
            DBEntityCapability dbe = DIFUtilities.findCapability(fld.getEntity(), DBEntityCapability.class);

            if (dbf == null || dbe == null) {
                return;
            }

            List<DBFieldCapability.DBColumn> cols = dbf.getColumns();
            schema = fld.getEntity().getSchema();
            // Only the entity's first table info is used.
            parentTable = dbe.getTableInfos()[0];
            columnNames = new ArrayList<String>(cols.size());
            for (DBFieldCapability.DBColumn c : cols) {
                int jdbcType = c.getJdbcType();
                // Here BLOB columns are skipped by their JDBC type; column order follows the
                // field's columns.
                if (jdbcType != Types.BLOB) {
                    columnNames.add(c.getColumnName());
                }
            }

            defName = NbBundle.getMessage(NewIndexAction.class, "FMT_NewIndexAction_DefaultName", fld.getName());
        }

        // Entity: no columns are preselected and no default name is set.
        if (schema == null && ec != null) {
            DFEntity en = ec.getItem();
            DBEntityCapability dbe = DIFUtilities.findCapability(en, DBEntityCapability.class);

            schema = en.getSchema();
            parentTable = dbe.getTableInfos()[0];
        }

        if (schema == null || parentTable == null) {
            return;
        }

        // One true flag per preselected column, so two columns give [true, true] and an empty
        // column list gives an empty flag list.
        List<Boolean> trues = Collections.nCopies(columnNames.size(), true);
        NewIndexIterator.show(schema, parentTable, columnNames, trues, defName);
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/index-new.png";
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(NewIndexAction.class, "NAME_NewIndexAction");
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx(NewIndexAction.class);
    }

    protected Class[] cookieClasses() {
        return new Class[] {
            DatabaseCookie.Structure.class,
            FieldCookie.class,
            EntityCookie.class,
        };
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        boolean retValue = super.enable(activatedNodes);
        // Enabled only when at least one non-BLOB column is available and the schema is not locked
        // forever.
        if (!retValue || activatedNodes == null || activatedNodes.length == 0) {
            return false;
        }

        Node n = activatedNodes[0];

        DatabaseCookie.Structure meta = n.getCookie(DatabaseCookie.Structure.class);
        FieldCookie fc = n.getCookie(FieldCookie.class);
        EntityCookie ec = n.getCookie(EntityCookie.class);

        boolean enable = true;
        DFSchema schema = null;
        DBTableInfo table = null;
        if (meta != null) {
            if (meta.getTableInfo() != null) {
                table = meta.getTableInfo().getDfTableInfo();
                // A table whose columns are all BLOB disables the action.
                final List<String> columnNames = getColumnNames(table.getColumns());
                enable = !columnNames.isEmpty();
                schema = meta.getTableInfo().getSchema();
            } else if (meta.getColumnInfo() != null) {
                final List<String> columnNames = getColumnNames(Collections.<DBColInfo>singletonList(meta.getColumnInfo().getColumnInfo()));
                enable = !columnNames.isEmpty();
                schema = meta.getColumnInfo().getSchema();
            } else {
                // Structure metadata with neither table nor column info disables the action.
                enable = false;
            }
        } else if (fc != null) {
            schema = fc.getItem().getEntity().getSchema();
            table = getTableInfo(fc.getItem().getEntity());
            DBFieldCapability dbField = DIFUtilities.findCapability(fc.getItem(), DBFieldCapability.class);
            if (dbField != null) {
                List<DBFieldCapability.DBColumn> columns = dbField.getColumns();
                // The first non-BLOB column decides. A field with no DB capability or only BLOB
                // columns returns false without the lock being checked.
                for (DBFieldCapability.DBColumn dBColumn : columns) {
                    if (dBColumn.getColumnType() != DBDatabaseInfo.ColumnSQLType.BLOB) {
                        return !DIFUtilities.getLockable(schema).isLockedForever();
                    }
                }
            }
            return false;

        } else if (ec != null && ec.getItem() != null) {
            table = getTableInfo(ec.getItem());
            schema = ec.getItem().getSchema();
            List<String> columnNames = getColumnNames(table.getColumns());
            enable = !columnNames.isEmpty();
        } else {
            return false;
        }

        return enable && !DIFUtilities.getLockable(schema).isLockedForever();
    }

    /**
     * Always uses the entity's first table info.
     */
    private DBTableInfo getTableInfo(DFEntity entity) {
        DBEntityCapability dbEnt = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        return dbEnt.getTableInfos()[0];
    }

    /**
     * Returns the non-BLOB column names in input order; an empty input gives an empty list.
     */
    private List<String> getColumnNames(List<DBColInfo> columns) {
        final List<String> cols = new ArrayList<String>();
        for (DBColInfo col : columns) {
            if (col.getColumnType() != DBDatabaseInfo.ColumnSQLType.BLOB) {
                cols.add(col.getColumnName());
            }
        }
        return cols;
    }
}
