/*
 * Shows one column of a database view as a leaf node, linked to the DFField promoted from it, if
 * there is one. The entity used for promotion, and returned as the EntityCookie item, comes from
 * the DBViewInfoNode found in the parent node's lookup. While no field is linked, the column name
 * is rendered in grey. setField refreshes the displayed name and any open customizer when the link
 * changes.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.actions.PromoteColumnAction;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsFieldsAction;
import com.im.ijc.core.api.actions.SelectFieldAction;
import com.im.ijc.core.api.cookie.EntityCookie;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.SystemAction;

/**
 *
 * View column node.
 *
 */
class ViewColumnNode extends AbstractNode implements PromotableToField,
        EntityCookie {

    private DBColInfo colInfo;
    private DFField field;
    private static final String COLUMN_ICON =
            "com/im/ijc/core/resources/nodes/column.gif"; //NOI18N
    private FieldCustomizer customizer;

    /** Creates a new instance of ViewColumnNode */
    ViewColumnNode(DBColInfo key, DFField field) {
        super(Children.LEAF);
        this.colInfo = key;
        this.field = field;
        initCookies();
    }

    @Override
    public String getDisplayName() {
        return colInfo.getColumnName();
    }

    @Override
    public String getHtmlDisplayName() {
        String dn = getDisplayName();
        // An unpromoted column with no field gets a grey font wrapper; for example, column "ID"
        // renders as <font color="#999999">ID</font>, while a promoted one renders as plain "ID".
        return field != null ? dn : "<font color=\"#999999\">" + dn + "</font>";
    }

    @Override
    public Image getIcon(int type) {
        return ImageUtilities.loadImage(COLUMN_ICON);
    }

    public DBColInfo getColInfo() {
        return colInfo;
    }

    public void setField(DFField field) {
        // The comparison is by reference, so passing the same field again fires nothing.
        if (this.field != field) {
            this.field = field;
            // Null old and new values make the view re-read the display name, which picks up the
            // switch between grey and plain text.
            this.fireDisplayNameChange(null, null);
            if (customizer != null) {
                // An already open customizer has to reflect the new promotion state.
                customizer.updatePromoted();
            }
        }
    }

    /**
     *
     * Provides a component that can be used to customize the properties
     * of the objects represented by this node.
     *
     * @return customizer component.
     *
     */
    @Override
    public Component getCustomizer() {
        if (customizer == null) {
            customizer = new FieldCustomizer(this);
        }
        return customizer;
    }

    public void promoteToField() {
        if (canPromote()) {
            DBViewInfoNode viewNode = this.getParentNode().
                    getLookup().lookup(DBViewInfoNode.class);
            if (viewNode != null) {
                // The promotion runs against the parent view's entity; this node's field changes
                // only when setField is later called with the new field.
                FieldCustomizer.promoteField(viewNode.getEntity(), colInfo);
            }
        }
    }

    public Action[] getActions(boolean context) {
        return new Action[]{SystemAction.get(PromoteMultipleColumnsFieldsAction.class),
                    SystemAction.get(PromoteColumnAction.class),
                    SystemAction.get(SelectFieldAction.class)};

    }

    public boolean canPromote() {
        // getParentNode is dereferenced directly, so the node must be attached to a parent when
        // this is called.
        DBViewInfoNode viewNode = this.getParentNode().
                getLookup().lookup(DBViewInfoNode.class);
        // Promotion is allowed only when the parent view has an entity and the column is not yet
        // linked to a field.
        return (viewNode != null && viewNode.getEntity() != null && this.
                getField() == null);
    }

    public DFField getField() {
        return field;
    }

    private void initCookies() {
        // Registering the node itself lets actions find it through its lookup as PromotableToField
        // and EntityCookie.
        getCookieSet().add(this);
    }

    public DBColInfo getColumnInfo() {
        return colInfo;
    }

    public DFEntity getEntity() {
        DBViewInfoNode viewNode = this.getParentNode().
                getLookup().lookup(DBViewInfoNode.class);
        return (viewNode != null) ? viewNode.getEntity() : null;
    }

    @Override
    public DFEntity getItem() {
        return getEntity();
    }
}
