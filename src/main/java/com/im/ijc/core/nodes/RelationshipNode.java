/*
 * Represents one relationship as a leaf node seen from a parent entity, which is the given entity
 * or else the source entity of the forward direction. The constructor decides whether the
 * relationship is incoming to that parent and picks the icon. When the relationship has a DB
 * capability, it also looks up the matching database foreign keys. It watches the entity at the
 * other end so the display name follows its renames, and it adds itself to its cookie set so its
 * metadata, relationship and operations can be found by lookup.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteDFRelationshipAction;
import com.im.ijc.core.api.actions.NewDFRelationshipAction;
import com.im.ijc.core.api.actions.NewJChemEntityAction;
import com.im.ijc.core.api.actions.NewPivotEntityAction;
import com.im.ijc.core.api.actions.NewSqlEntityAction;
import com.im.ijc.core.api.actions.NewStandardEntityAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.RelationshipCookie;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.api.ui.IndexInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.RenameAction;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

public class RelationshipNode extends DFItemAbstractNode<DFRelationship>
implements DatabaseCookie.Metadata,
         RelationshipCookie,
         DFItemOperationProvider,
         InfoCapability {

   private final DBRelationshipCapability dbRel;
   private final DFRelationship relationship;
   private final DFEntity parent;
   private final boolean incoming;

   /**
    * Refreshes the display name when the linked entity is renamed or reports a change with no
    * property name, since the display name embeds that entity's name.
    */
   private final PropertyChangeListener linkedEntityTracker = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getPropertyName() == null || "name".equals(evt.getPropertyName())) {
            RelationshipNode.this.fireDisplayNameChange(null, null);
         }
      }
   };

   private FKInfo fkInfo;
   private FKInfo reverseFkInfo;

   public RelationshipNode(DFSchema schema, DFEntity parentEntity, DFRelationship relationship) {
      super(relationship, schema.getRelationships(), Children.LEAF);
      this.relationship = relationship;
      if (parentEntity != null) {
         parent = parentEntity;
      } else {
         parent = relationship.getForward().getSrcField().getEntity();
      }

      dbRel = DIFUtilities.findCapability(relationship, DBRelationshipCapability.class);
      if (dbRel != null) {
         initFKInfo();
      }
      // Incoming only when a parent entity was passed and that entity is the forward direction's
      // destination. With no parent entity, the node always reads as outgoing from the source.
      incoming = parentEntity != null && relationship.getForward().getDestField().getEntity() == parentEntity;
      if (relationship.getForward().getType() == DFRelationship.Type.MANY_TO_MANY) {
         setIconOverride("com/im/ijc/core/resources/nodes/mnrel.png");
      } else {
         setIconOverride(incoming
                         ? "com/im/ijc/core/resources/nodes/exportedrel.png"
                         : "com/im/ijc/core/resources/nodes/importedrel.png");
      }

      // The entity at the far end from the parent: the source when incoming, otherwise the
      // destination.
      DFEntity linkedEntity = incoming
                              ? relationship.getForward().getSrcField().getEntity()
                              : relationship.getForward().getDestField().getEntity();

      // The weak wrapper lets the node be collected while the entity lives on. The tracker is a
      // field, so the wrapper's target stays reachable as long as the node does.
      linkedEntity.addPropertyChangeListener(
              WeakListeners.propertyChange(linkedEntityTracker, linkedEntity));
      getCookieSet().add(this);
   }

   /**
    * Falls back to the plain name when no HTML name exists, then formats it with the far entity's
    * name using the incoming or outgoing message.
    */
   @Override
   public String getHtmlDisplayName() {
      String name = super.getHtmlDisplayName();
      if (name == null) {
         name = super.getName();
      }
      return incoming
              ? NbBundle.getMessage(RelationshipNode.class, "RelationshipNode.displayName.incoming",
                                    name, relationship.getForward().getSrcField().getEntity().getName())
              : NbBundle.getMessage(RelationshipNode.class, "RelationshipNode.displayName.outgoing",
                                    name, relationship.getForward().getDestField().getEntity().getName());
   }

   @Override
   public DFRelationship getRelationship() {
      return relationship;
   }

   /**
    * Matches foreign keys by name, ignoring case, and returns the first match; a null name or no
    * match gives null.
    */
   private DBForeignKeyInfo findFKInfo(List<DBForeignKeyInfo> infos, String name) {
      if (name == null) {
         return null;
      }
      for (DBForeignKeyInfo fki : infos) {
         if (name.equalsIgnoreCase(fki.getFkName())) {
            return fki;
         }
      }
      return null;
   }

   /**
    * Runs only for relationships that carry a foreign key name. For a many-to-many capability, the
    * FK name is the source side's when the parent is the forward source, and the destination
    * side's otherwise. The name is searched first among the imported keys and then the exported
    * keys of the parent's first table, and the imported flag records which list matched. If
    * neither list matches, fkInfo stays null.
    */
   private void initFKInfo() {
      if (dbRel.getFkName() != null) {
         DBEntityCapability dbEnCap =
                 DIFUtilities.findCapability(parent, DBEntityCapability.class);
         if (dbEnCap == null) {
            // A DB relationship whose parent has no DB entity capability cannot be mapped to
            // tables.
            throw new IllegalArgumentException("Not a DB entity: " + parent);
         }

         // has this relationship been created by mn cardinality?
         String fkName;
         DBRelationshipMtoN cap = DIFUtilities.findCapability(relationship, DBRelationshipMtoN.class);
         if (cap != null) {
            if (relationship.getForward().getSrcField().getEntity() == parent) {
               fkName = cap.getSourceFKName().getTable();
            } else {
               fkName = cap.getDestFKName().getTable();
            }
         } else {
            fkName = dbRel.getFkName().getTable();
         }


         DBTableInfo tbInfo = dbEnCap.getTableInfos()[0];
         DBForeignKeyInfo fkInfo2 = findFKInfo(tbInfo.getImportedFKInfo(), fkName);
         boolean imported;
         if (fkInfo2 != null) {
            imported = true;
         } else {
            fkInfo2 = findFKInfo(tbInfo.getExportedFKInfo(), fkName);
            imported = false;
         }

         if (fkInfo2 != null) {
            fkInfo = new FKInfo(parent.getSchema(), tbInfo, fkInfo2, imported);
         }

         // the multiple cardinality entity mapped to its meta-table
         if (relationship.getRelationshipType() == DFRelationship.Type.MANY_TO_MANY) {
            // For many-to-many, the reverse key is looked up on the entity at the far end of the
            // parent's outgoing direction, using the opposite side's FK name. For example, if that
            // direction is forward, the destination FK name is searched in the destination
            // entity's first table, imported keys first.
            DFRelationship.Direction d = DIFUtilities.getOutgoingDirection(parent, relationship);
            String n = d.isForward() ? cap.getDestFKName().getTable()
                    : cap.getSourceFKName().getTable();
            dbEnCap = DIFUtilities.findCapability(d.getDestField().getEntity(), DBEntityCapability.class);
            tbInfo = dbEnCap.getTableInfos()[0];
            fkInfo2 = findFKInfo(tbInfo.getImportedFKInfo(), n);
            if (fkInfo2 != null) {
               imported = true;
            } else {
               fkInfo2 = findFKInfo(tbInfo.getExportedFKInfo(), n);
               imported = false;
            }

            if (fkInfo2 != null) {
               reverseFkInfo = new FKInfo(parent.getSchema(), tbInfo, fkInfo2, imported);
            }
         }
      }
   }

   public DatabaseCookie.Type getNodeType() {
      return DatabaseCookie.Type.RELATIONSHIP;
   }

   public FKInfo getForeignKey() {
      return fkInfo;
   }

   public FKInfo getReverseForeignKey() {
      return reverseFkInfo;
   }

   /**
    * Relationships have no index, so this is always null.
    */
   public IndexInfo getIndex() {
      return null;
   }

   /**
    * Only the "delete" key maps to an action; every other key yields null.
    */
   public Action getAction(String actionKey) {
      if ("delete".equals(actionKey)) {
         return SystemAction.get(DeleteDFRelationshipAction.class);
      }
      return null;
   }

   @Override
   public Action[] getActions(boolean context) {
      // The null entry is a separator in the popup menu, and the context flag does not change the
      // list.
      Action[] result = new Action[] {
         SystemAction.get(NewStandardEntityAction.class),
         SystemAction.get(NewJChemEntityAction.class),
         SystemAction.get(NewSqlEntityAction.class),
         SystemAction.get(NewPivotEntityAction.class),
         SystemAction.get(NewDFRelationshipAction.class),
         null,
         SystemAction.get(RenameAction.class),
         SystemAction.get(DeleteDFRelationshipAction.class)

      };
      return result;
   }

   @Override
   public String getTooltip() {
      // Always describes the forward direction, from source to destination, whichever side the
      // parent entity is on.
      DFRelationship.Direction direction = relationship.getForward();
      return NbBundle.getMessage(RelationshipNode.class, "RelationshipNode.tooltip",
                                 relationship.getName(),
                                 direction.getSrcField().getEntity().getName(),
                                 direction.getSrcField().getName(),
                                 direction.getDestField().getEntity().getName(),
                                 direction.getDestField().getName());
   }
}
