/*
 * Represents one database column under a table in the schema tree and reflects whether the column
 * has been promoted to an entity field. The column info and its table info hold the state. The
 * node caches the column's owner field, listens to "owner" changes on both infos, and re-fires
 * cookie, property and display name events when they change. FieldCookie and EntityCookie are not
 * stored but built on each request from the current owners, so their presence follows promotion
 * and entity binding. Promotion itself is delegated to FieldCustomizer.promoteField and happens
 * only when the table belongs to an entity.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.PromoteColumnAction;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsFieldsAction;
import com.im.ijc.core.api.actions.SelectFieldAction;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Node for column which can have three different representation:
 * 
 * - not promoted and not used in entity (no field and no entity)
 * - not promoted but used in an entity (no field but entity)
 * - promoted and therefore implicitly used (a field has been created out of it)
 */
public class SchemaFieldNode extends AbstractNode implements DatabaseCookie.Structure,
        InfoCapability, PropertyChangeListener, PromotableToField {

    /**
     * Icon resource path, given with its extension to setIconBaseWithExtension.
     */
    private static final String ICON_COLUMN = "com/im/ijc/core/resources/nodes/column.gif";

    /** Info about a column.*/
    private ColumnChildren.ColumnInfo columnInfo;

    /**
     * Field which is owner to this column. Can be null.
     */
    private DFField ownerField;
    /**
     * Table of this column, taken once from the column info in the constructor.
     */
    private TableChildren.TableInfo tableInfo;
    /** Custom component.*/
    private JComponent customizer;
    /**
     * A reference to Schema.
     */
    private DFSchema schema;

    public SchemaFieldNode(ColumnChildren.ColumnInfo columnInfo, DFSchema schema) {
        super(Children.LEAF);

        this.columnInfo = columnInfo;
        this.tableInfo = columnInfo.getTableInfo();
        this.schema = schema;

        setName( columnInfo.getColumnInfo().getColumnName() );

        // The node registers itself so that its own cookie interfaces are found through the cookie
        // set.
        getCookieSet().add( this );
        getCookieSet().add( (Cookie) DIFUtilities.findCapability(schema, SchemaProviderCookie.class));

        // Set before the listeners are added, so the initial owner is copied in without waiting
        // for an event.
        setOwnerField( (DFField) columnInfo.getOwner() );
        
        // Weak wrappers let the node be collected while the infos live on. The same handler serves
        // both infos, and propertyChange tells them apart by source.
        columnInfo.addPropertyChangeListener( WeakListeners.propertyChange(this, columnInfo) );
        tableInfo.addPropertyChangeListener( WeakListeners.propertyChange(this, tableInfo) );
        
        this.setIconBaseWithExtension(ICON_COLUMN);
    }

    @Override
    public <T extends Cookie> T getCookie(Class<T> clazz) {
        // A FieldCookie is built around the cached owner field at call time. With no field the
        // answer is null, not the super lookup.
        if( FieldCookie.class.isAssignableFrom( clazz ) ) {
            final DFField en = ownerField;
            if( en != null ) {
                return (T) new FieldCookie() {

                    public DFField getItem() {
                        return en;
                    }                    
                };
            }
            return null;
        }
        
        // The entity comes from the table's owner, so this cookie exists only when the table is
        // bound to an entity. fireCookieChange on table owner changes tells callers to ask again.
        if( EntityCookie.class.isAssignableFrom( clazz ) ) {
            final DFEntity en = (DFEntity)tableInfo.getOwner();
            if( en != null ) {
                return (T) new EntityCookie() {

                    public DFEntity getItem() {
                        return en;
                    }                    
                };
            }
            return null;
        }

        return super.getCookie(clazz);
    }

    @Override
    public Component getCustomizer() {
        // Built lazily on first request and reused afterwards.
        if( customizer == null ) {
            customizer = new FieldCustomizer(this);
        }
        return customizer;
    }

    public TableChildren.TableInfo getTableInfo() {
        return null;
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

    public ColumnChildren.ColumnInfo getColumnInfo() {
        return columnInfo;
    }

    /**
     * Read straight from the column info, unlike ownerField, which follows it through the "owner"
     * events.
     */
    public DFField getField() {
        return (DFField)columnInfo.getOwner();
    }

    public boolean isPromoted() {
        return getField() != null;
    }

    public DFEntity getEntity() {
        return (DFEntity)columnInfo.getTableInfo().getOwner();
    }

    public String getHtmlDisplayName() {
        String dn = getDisplayName();
        // Columns without an owner field are wrapped in a font colour tag so they render greyed.
        // For an unpromoted column named ID, the result is ID inside that tag.
        dn = ownerField != null ? dn : "<font color=\"#999999\">" + dn + "</font>";

        return dn;
    }

    public void promoteToField(){
        // Does nothing when the table's owner is not an entity.
        DFItem owner = tableInfo.getOwner();
        if(owner instanceof DFEntity){
            FieldCustomizer.promoteField((DFEntity)owner,columnInfo.getColumnInfo());
        }
    }
    
    public boolean canPromote(){
        // True only when the table belongs to an entity and the column has no field yet.
        return (tableInfo.getOwner() instanceof DFEntity) && (getField() == null);
    }
    
    @Override
    public Action[] getActions(boolean context){
        // The same three actions are returned whatever the context flag.
        return new Action[]{
            SystemAction.get(PromoteMultipleColumnsFieldsAction.class),
            SystemAction.get(PromoteColumnAction.class),
            SystemAction.get(SelectFieldAction.class),
                };
    }
    
    /**
     * Sets new value to ownerField.
     *
     * PROPERTY: owner, PROP_PROMOTED
     *
     * @param field new value.
     */
    void setOwnerField(DFField field) {
        DFField old = ownerField;
        ownerField = field;
 
        // True when field presence flips, for example from null to a field or back. Swapping one
        // field for another leaves it false.
        boolean change = (old != null ? 1 : 0) != (field != null ? 1 : 0);

        // Cookie presence depends on whether a field exists, so listeners are told to re-query
        // only when that flips.
        if ((old == null) != (field == null)) {
            fireCookieChange();
        }
        if (old != field) {
            firePropertyChange("owner", old, field);
        }
        if (change) {
            // The old and new values are the promoted state before and after; going from null to a
            // field fires FALSE then TRUE. The display name event makes the HTML name redraw,
            // since its grey styling depends on promotion.
            firePropertyChange("PROP_PROMOTED", (field == null) ? Boolean.TRUE
                    : Boolean.FALSE, (field != null) ? Boolean.TRUE
                    : Boolean.FALSE);
            fireDisplayNameChange(null,null);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if( evt.getSource() == columnInfo && "owner".equals(evt.getPropertyName())) {
            setOwnerField((DFField)evt.getNewValue());
        } else if( evt.getSource() == tableInfo && "owner".equals(evt.getPropertyName()) ) {
            // A table owner change affects only the EntityCookie, so only cookie listeners are
            // notified.
            fireCookieChange();
        }
    }
    //<editor-fold defaultstate="collapsed" desc="Database interface implementation">
    public DatabaseCookie.Type getNodeType() {
        return DatabaseCookie.Type.FIELD;
    }
    //</editor-fold>

    public String getTooltip() {
        DFField field = (DFField) columnInfo.getOwner();
        String name = columnInfo.getColumnInfo().
                getColumnName();
        DBDatabaseInfo.ColumnSQLType type = columnInfo.getColumnInfo().getColumnType ();
        // A column without a SQL type shows empty type text.
        String columnType = type != null ? type.toString()
                : "";
        // The not-promoted message gets the column name and type. The promoted one gets the column
        // name, field name and type, in that order.
        String desc = field == null ? NbBundle.getMessage(SchemaFieldNode.class,
                "SchemaFieldNode.shortDesc.NotPromoted",
                name, columnType)
                : NbBundle.getMessage(
                SchemaFieldNode.class,
                "SchemaFieldNode.shortDesc.Promoted",
                name,
                field.getName(),
                columnType);

        return desc;

    }

    public DBColInfo getColInfo() {
        return getColumnInfo ().getColumnInfo ();
    }

    
}
