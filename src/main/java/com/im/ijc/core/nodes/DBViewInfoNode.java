/*
 * Represents one database view in the schema tree, linked to the entity built on it, if there is
 * one. The constructor finds that entity by comparing schema-qualified names with each entity's
 * first table info, and setEntity keeps the node and its ViewInfoChildren in step afterwards. The
 * link drives the display: unlinked views are drawn grey, and isPromoted, getEntity and getItem
 * all report the same entity. Names include the schema only when the schema has extra schemas.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsAction;
import com.im.ijc.core.api.actions.PromoteToEntityAction;
import com.im.ijc.core.api.actions.SelectEntityAction;
import com.im.ijc.core.api.cookie.EntityCookie;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class DBViewInfoNode extends AbstractNode implements PromotableToEntity, InfoCapability, EntityCookie {
    private DBTableInfo tableInfo;
    private static final String VIEW_ICON = "com/im/ijc/core/resources/nodes/view.gif";
    private DFSchema schema;
    private DFEntity entity;
    private DBViewCustomizer customizer;

    public DBViewInfoNode(DBTableInfo tableInfo, DFSchema schema) {
        super(new ViewInfoChildren(tableInfo));
        this.tableInfo = tableInfo;
        // The node puts itself into its cookie set, which is how DBViewChildren finds it through
        // node.getLookup().
        getCookieSet().add(this);
        this.schema = schema;
        // Entities without a DBEntityCapability are skipped; the first match is handed to the
        // children directly, without the display-name event that setEntity fires.
        for (DFEntity ent : schema.getEntities().getItems()) {
            DBEntityCapability c = DIFUtilities.findCapability(ent,
                    DBEntityCapability.class);
            if (c == null) {
                continue;
            }
            SchemaQualifiedName tableName = new SchemaQualifiedName(c.getTableInfos()[0]);
            if (tableName.equals(new SchemaQualifiedName(tableInfo))) {
                ((ViewInfoChildren) getChildren()).setEntity(ent);
                entity = ent;
                break;
            }
        }
    }

    public DBTableInfo getTableInfo() {
        return tableInfo;
    }

    public Component getCustomizer() {
        // Built once and cached, so later calls return the same component.
        if (customizer == null) {
            customizer = new DBViewCustomizer(this, isMultiSchema());
        }
        return customizer;
    }

    public Image getIcon(int type) {
        return ImageUtilities.loadImage(VIEW_ICON);
    }

    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }


    public Action[] getActions(boolean context) {
        return new Action[]{
            SystemAction.get(PromoteMultipleColumnsAction.class),
            SystemAction.get(PromoteToEntityAction.class),
            SystemAction.get(SelectEntityAction.class)
        };
    }

    public String getHtmlDisplayName() {
        String dn = getDisplayName();
        // A view not yet linked to an entity is greyed with an HTML font color.
        return entity != null ? dn : "<font color=\"#999999\">" + dn + "</font>";
    }

    private boolean isMultiSchema() {
        DBSchemaCapability dbSchema = DIFUtilities.findCapability(schema,
                DBSchemaCapability.class);
        // With at least one extra schema, getDisplayName uses the schema-qualified name; with
        // none, it uses the bare view name.
        return dbSchema.getExtraSchemas().length > 0;
    }

    public String getDisplayName() {
        return isMultiSchema() ? new SchemaQualifiedName(tableInfo).toString() : tableInfo.getName();
    }

    public void promoteToEntity() {
        // setEntity hands the entity to the column children and fires the display name event,
        // which makes the tree re-read the HTML name and turns the node from grey to normal.
        setEntity(NodeUtil.promoteViewOrTable(schema, tableInfo));
    }

    public boolean isPromoted() {
        return getEntity() != null;
    }

    public DFEntity getEntity() {
        return entity;
    }

    public DFSchema getSchema() {
        return schema;
    }

    public void setEntity(DFEntity entity) {
        // The reference check avoids firing events when DBViewChildren links the same entity again
        // on a schema change.
        if (this.entity != entity) {
            this.entity = entity;
            fireDisplayNameChange(null, null);
            ((ViewInfoChildren) getChildren()).setEntity(entity);
        }
    }

    public String getTooltip() {
        return NbBundle.getMessage(DBViewInfoNode.class, "DBViewInfoNode.tooltip", getDisplayName(), tableInfo.getSQL());
    }

    /**
     * EntityCookie access returns the linked entity, which is null for a view that was never
     * promoted.
     */
    public DFEntity getItem() {
        return getEntity();
    }
}
