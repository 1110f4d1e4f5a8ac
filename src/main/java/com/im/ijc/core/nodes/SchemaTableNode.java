package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DropSchemaTableAction;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsAction;
import com.im.ijc.core.api.actions.PromoteToEntityAction;
import com.im.ijc.core.api.actions.SelectEntityAction;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Node representing a table.
 */
public final class SchemaTableNode extends AbstractNode implements DatabaseCookie.Structure, PropertyChangeListener, PromotableToEntity, InfoCapability {

	/** Propery name used for promoted indicator. */
	public final static String PROP_IS_ENTITY = "promoted";
	/**
	 * Fired from setOwnerEntity with the previous and the new owner entity, either of which may be
	 * null.
	 */
	public final static String PROP_ENTITY = "entity";

	/** Child structure. */
	private static final class SchemaTableChildren extends ChildrenKeys<Node> {
		private final TableChildren.TableInfo info;
		public SchemaTableChildren(TableChildren.TableInfo info) {
			this.info = info;
		}
		@Override
		protected void addNotify() {
			// The columns node is always the first child. Foreign keys and indexes are added only
			// when database table info is available.
			List<Node> keys = new ArrayList<>();
			keys.add(new ColumnsNode(info));
			DBTableInfo dfTable = info.getDfTableInfo();
			if(dfTable!=null) {
				List<DBForeignKeyInfo> importedFKs = dfTable.getImportedFKInfo();
				List<DBForeignKeyInfo> exportedFKs = dfTable.getExportedFKInfo();
				// The foreign keys folder appears only when the table has at least one imported or
				// exported key.
				if(!importedFKs.isEmpty() || !exportedFKs.isEmpty()){
					keys.add(new ForeignKeysParent(info.getSchema(), dfTable, importedFKs, exportedFKs));
				}
				keys.add(new IndexChildren.Parent(info.getSchema(),info.getTable()));
			}
			setKeysInEDT(keys);
		}
		@Override
		protected Node[] createNodes(Node node) {
			// Keys are already nodes, so each key maps to itself.
			return new Node[]{node};
		}
	}

	/**
	 * Icon for base table.
	 */
	private static final String ICON_BASE_TABLE = "com/im/ijc/core/resources/nodes/table.gif";

	/**
	 * Owner schema that is the parent for this table
	 */
	private final DFSchema parent;

	/**
	 * Table information that underlies this node.
	 */
	private final TableChildren.TableInfo info;

	/**
	 * Table qualified name.
	 */
	private final SchemaQualifiedName qName;

	/** Table (schema+table) display name usage indicator. */
	private final boolean bSchemaPlusTable;

	/**
	 * Current entity owner of the table, or null if not promoted.
	 */
	private DFEntity ownerEntity;

	/**
	 * Visual customizer for node.
	 */
	private TableCustomizer customizer;

	/**
	 * Crate a new instance of the node given the schema and table.
	 * @param info table information that underlies this node.
	 */
	public SchemaTableNode(TableChildren.TableInfo info) {
		super(new SchemaTableChildren(info));

		// get parent information
		this.parent = info.getSchema();
		this.info = info;

		// get table name
		qName = info.getTable();
		DBSchemaCapability dbCapability = DIFUtilities.findCapability(parent, DBSchemaCapability.class);
		// Names are schema-qualified only when the schema capability lists extra schemas.
		// Otherwise the bare table name is used.
		bSchemaPlusTable = dbCapability!=null && dbCapability.getExtraSchemas().length>0;
		setName(bSchemaPlusTable ? qName.toString() : qName.getTable());
		setIconBaseWithExtension(ICON_BASE_TABLE);

		// add default cookie set
		getCookieSet().add(this);

		// add DDL info provider for the schema
		getCookieSet().add(DIFUtilities.findCapability(parent, SchemaProviderCookie.class));

		// The owner must be a DFEntity or null, or this cast fails. It is read before the listener
		// is attached, so the initial state is set without relying on an event.
		setOwnerEntity((DFEntity) info.getOwner());

		// listen to table info changes
		info.addPropertyChangeListener(WeakListeners.propertyChange(this, info));
	}

	/*********************************************************************
	 * Promotion status methods.
	 *********************************************************************/

	/**
	 * Set the promotion status.
	 * @param entity promoted entity or null if not yet promoted.
	 */
	private void setOwnerEntity(DFEntity entity) {
		// no change?
		if (this.ownerEntity==entity)
			return;

		// The previous owner is kept so both property events can report old and new values.
		DFEntity oldEntity = this.ownerEntity;

		// set entity owner
		this.ownerEntity = entity;

		// set/clear entity cookie
		if(this.ownerEntity!=null) {
			// assign replaces any earlier entity cookie. The empty array below removes it when the
			// table is demoted.
			getCookieSet().assign(EntityCookie.class, new EntityCookieImpl(this.ownerEntity));
		} else {
			getCookieSet().assign(EntityCookie.class, new EntityCookie[0]);
		}

		// notify listeners
		firePropertyChange(PROP_ENTITY, oldEntity, this.ownerEntity);
		// This reports only the promoted flag, derived from whether each owner is null.
		firePropertyChange(PROP_IS_ENTITY, oldEntity!=null, this.ownerEntity!=null);

		// update HTML name (depends on promotion status)
		fireDisplayNameChange(null, null);
	}

	@Override
	public String getHtmlDisplayName() {
		String displayName = getDisplayName();
		// Promoted tables show plain text. Unpromoted ones are rendered grey.
		return ownerEntity!=null ? displayName : "<font color=\"#999999\">"+displayName+"</font>";
	}

	@Override
	public ColumnChildren.ColumnInfo getColumnInfo() {
		// A table node has no column info of its own.
		return null;
	}

	@Override
	public TableChildren.TableInfo getTableInfo() {
		return info;
	}

	@Override
	public Action[] getActions(boolean context) {
		// The null entry is a menu separator.
		return new Action[] {
				SystemAction.get(PromoteMultipleColumnsAction.class),
				SystemAction.get(PromoteToEntityAction.class),
				SystemAction.get(SelectEntityAction.class),
				null,
				SystemAction.get(DropSchemaTableAction.class)
		};
	}

	@Override
	public Action getPreferredAction() {
		return SystemAction.get(PromoteToEntityAction.class);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		// check property name
		if (name==null || "owner".equals(name)) {
			setOwnerEntity((DFEntity) info.getOwner());
		}
	}


	/*********************************************************************
	 * Extension (DatabaseCookie.Structure) interface methods.
	 *********************************************************************/

	@Override
	public boolean isPromoted() {
		return getEntity()!= null;
	}

	@Override
	public DFEntity getEntity() {
		return ownerEntity;
	}

	@Override
	public DFSchema getSchema() {
		return parent;
	}

	@Override
	public Component getCustomizer() {
		// The customizer is created on first request and reused afterwards.
		if (customizer==null)
			customizer = new TableCustomizer(this);
		return customizer;
	}

	/**
	 * Utility method to promote the table associated with this node.
	 */
	@Override
	public void promoteToEntity() {
		DBTableInfo dfTableInfo = getTableInfo().getDfTableInfo();
		// Without database table info, promotion does nothing.
		if(dfTableInfo!=null) {
			NodeUtil.promoteViewOrTable(getSchema(), dfTableInfo);
		}
	}

	@Override
	public DatabaseCookie.Type getNodeType() {
    	return DatabaseCookie.Type.TABLE;
	}

	@Override
	public String getTooltip() {
		DFItem owner = info.getOwner();
		DBTableInfo dfTableInfo = info.getDfTableInfo();
		// With no database table info, the message is built with an empty table name.
		String tableName = dfTableInfo==null ? "" : dfTableInfo.getName();
		String desc = owner==null ?
				NbBundle.getMessage(SchemaTableNode.class, "SchemaTableNode.shortDesc.NotPromoted", tableName) :
				NbBundle.getMessage(SchemaTableNode.class, "SchemaTableNode.shortDesc.Promoted", tableName, owner.getName());
	    return desc;
	}

	/**
	 * Holds one fixed entity. A new instance is assigned whenever the owner changes.
	 */
	private final static class EntityCookieImpl implements EntityCookie {
		private final DFEntity entity;
		public EntityCookieImpl(DFEntity entity) {
			this.entity = entity;
		}
		@Override
		public DFEntity getItem() {
			return entity;
		}
	}
}
