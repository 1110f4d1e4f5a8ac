/*
 * Leaf node for a single index that carries its IndexInfo and exposes it through the
 * DatabaseCookie metadata and structure interfaces. It does this by adding itself to its own
 * cookie set. The node is named after the index, the delete key maps to DeleteIndexAction, and the
 * context menu offers new, delete and rebuild. The customizer and table info are created on first
 * request and cached.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteIndexAction;
import com.im.ijc.core.api.actions.NewIndexAction;
import com.im.ijc.core.api.actions.RebuildIndexAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.api.ui.IndexInfo;

import java.awt.Component;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.actions.SystemAction;

public final class IndexNode extends AbstractNode implements DatabaseCookie.Metadata,
        DatabaseCookie.Structure, DFItemOperationProvider {

    private IndexInfo info;
    private TableChildren.TableInfo tableInfo;
    private Component customizer;

    public IndexNode(IndexInfo info) {
        super(Children.LEAF);

        this.info = info;

        setIconBaseWithExtension("/com/im/ijc/core/resources/nodes/index.gif");
        setName(info.getIndexInfo().getIndexName());

        getCookieSet().add(this);

    }
    
    @Override
	public Component getCustomizer(){

        // Created once and reused, so every later call returns the same component bound to this
        // node's info.
        if (customizer == null) {
            IndexCustomizer custom = new IndexCustomizer();
            custom.setObject(info);
            customizer = custom;
        }

        return customizer;

    }

    @Override
    public DatabaseCookie.Type getNodeType() {//NOPMD
        return DatabaseCookie.Type.INDEX;
    }

    @Override
    public IndexInfo getIndex() {
        return info;
    }

    @Override
    public FKInfo getForeignKey() {
        return null;
    }

    @Override
    public FKInfo getReverseForeignKey() {
        return null;
    }

    @Override
    public DFRelationship getRelationship() {
        return null;
    }

    @Override
    public boolean canDestroy() {
        return super.canDestroy();
    }

    @Override
    public Action getAction(String actionKey) {
        // Only the "delete" key maps to an action; any other key returns null.
        if ("delete".equals(actionKey)) {
            return SystemAction.get(DeleteIndexAction.class);
        }
        return null;
    }

    @Override
    public Action[] getActions(boolean context) {
        return new Action[]{SystemAction.get(NewIndexAction.class),
                    SystemAction.get(DeleteIndexAction.class),
                    SystemAction.get(RebuildIndexAction.class)
                };
    }

    @Override
    public TableChildren.TableInfo getTableInfo() {
        // Built lazily from the index's own schema and table name, then reused.
        if (tableInfo == null) {
            DBSchemaCapability dbSchema = DIFUtilities.findCapability(info.getSchema(), DBSchemaCapability.class);
            tableInfo = new TableChildren.TableInfo(info.getSchema(), info.getTableName());
        }
        return tableInfo;
    }

    @Override
    public ColumnChildren.ColumnInfo getColumnInfo() {
        return null;
    }
}
