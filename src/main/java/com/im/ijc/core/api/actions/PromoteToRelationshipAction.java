/*
 * Turns a database foreign key, selected as a single ForeignKeyNode, into a relationship through
 * the new-item wizard. enable allows this only when no relationship in the schema already uses the
 * key and some entity owns the key's parent table. performAction keeps only the schema's
 * relationship new types that add an existing relationship and fills each with the key's
 * schema-qualified name and a derived relationship name. It then opens the wizard, or shows an
 * error when no type remains.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DerivedNames;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.nodes.ForeignKeyNode;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.Iterator;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Action promotes foreign key to relationship if possible.
 */
public class PromoteToRelationshipAction extends NodeAction {

	@Override
	protected void performAction(Node[] activatedNodes) {
		if(activatedNodes.length == 1) {
			// The lookup result is used without a null check, so this depends on enable having
			// found a ForeignKeyNode.
			ForeignKeyNode node = activatedNodes[0].getLookup().lookup(ForeignKeyNode.class);
			FKInfo fkInfo = node.getForeignKey();
			DFSchema schema = fkInfo.getSchema();
			List<DFNewType<DFRelationship>> newtypes = schema.getRelationships().getNewTypes();
			DerivedNames dn = DerivedNames.getInstance(schema);
			// The new-type list is filtered in place through this iterator, so later code sees
			// only the kept types.
			Iterator<DFNewType<DFRelationship>> it = newtypes.iterator();
			while(it.hasNext()) {
				DFNewType<DFRelationship> nt = it.next();
				// and now remove new relationships that are not based on the foreign key
				if(!nt.isForAddingExistingItem() || !(nt.getOptions() instanceof DFNewTypeWellKnownOptions.ExistingRelationship)) {
					it.remove();
					continue;
				}
				DFNewTypeWellKnownOptions.ExistingRelationship eOptions = (DFNewTypeWellKnownOptions.ExistingRelationship) nt.getOptions();
				DBForeignKeyInfo dbFk = fkInfo.getFkInfo();
				// Each kept type receives the same schema-qualified key name and the same
				// relationship name derived from the key's own name.
				eOptions.setFkName(new SchemaQualifiedName(dbFk.getFkSchemaName(), dbFk.getFkName()));
				eOptions.setNewDFItemNameSafe(dn.createRelationshipName(dbFk.getFkName()));
			}
			// An empty list after filtering means no new type can add an existing relationship, so
			// an error replaces the wizard.
			if(newtypes.isEmpty()) {
				Dialogs.showError(NbBundle.getMessage(PromoteToRelationshipAction.class, "FK_PromoteNotSupported"));
			} else {
				NewDFItemWizardIterator.showWizard(schema, newtypes, null, NewDFItemWizardIterator.WizardType.RELATIONSHIP);
			}
		}
	}

	@Override
	protected boolean enable(Node[] activatedNodes) {
		if(activatedNodes.length == 1) {
			ForeignKeyNode node = activatedNodes[0].getLookup().lookup(ForeignKeyNode.class);
			if(node != null) {
				// Both conditions must hold: the key is not yet used by a relationship, and its
				// parent table belongs to an entity.
				return getRelationship(node.getForeignKey()) == null && getEntity(node.getForeignKey()) != null;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(PromoteToRelationshipAction.class, "PromoteToRelationshipAction.name");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}
	
	@Override
	protected String iconResource() {
		return "com/im/ijc/core/resources/actions/relationship-existing.png";
	}
	
	private DFRelationship getRelationship(FKInfo fkInfo) {
		DFSchema schema = fkInfo.getSchema();
		// The first matching relationship is returned. A relationship matches by its
		// DBRelationshipCapability key name or, if that capability is absent or names another key,
		// by the destination key of its many-to-many capability.
		for(DFRelationship rel : schema.getRelationships().getItems()) {
			DBRelationshipCapability dbrel = DIFUtilities.findCapability(rel, DBRelationshipCapability.class);
			DBForeignKeyInfo fk = fkInfo.getFkInfo();
			SchemaQualifiedName fkName = new SchemaQualifiedName(fk.getFkSchemaName(), fk.getFkName());
			if(dbrel != null && dbrel.getFkName().equals(fkName)) {
				return rel;
			} else {
				DBRelationshipMtoN mnrel = DIFUtilities.findCapability(rel, DBRelationshipMtoN.class);
				if(mnrel != null && mnrel.getDestFKName().equals(fkName)) {
					return rel;
				}
			}
		}
		return null;
	}
	
	private DFEntity getEntity(FKInfo fkInfo) {
		for(DFEntity ent : fkInfo.getSchema().getEntities().getItems()) {
			DBEntityCapability dbEnt = DIFUtilities.findCapability(ent, DBEntityCapability.class);
			// An entity matches when any of its table infos equals the key's parent table. The
			// first such entity wins.
			for (DBTableInfo dBTableInfo : dbEnt.getTableInfos()) {
				if (dBTableInfo.equals(fkInfo.getParentTable())) {
					return ent;
				}
			}
		}
		return null;
	}
}
