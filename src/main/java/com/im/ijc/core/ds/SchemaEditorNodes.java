/*
 * Builds the schema editor's tree nodes for an entity. The entity node has a menu for adding
 * fields, data trees, relationships and indexes, plus rename and delete. Its children are filled
 * lazily with a Fields node and, only when the entity takes part in a relationship, a
 * Relationships node. createEntity either lets the node build those children or uses children
 * supplied by the caller. The children listen weakly to the entity and its schema and recompute
 * their keys when fields or relationships change.
 */
package com.im.ijc.core.ds;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.EnabledItemActionCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteDFEntityAction;
import com.im.ijc.core.api.actions.NewDFDataTreeAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDFFieldStdAction;
import com.im.ijc.core.api.actions.NewDFRelationshipAction;
import com.im.ijc.core.api.actions.NewIndexAction;
import com.im.ijc.core.api.actions.RefreshPivotEntityAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.nodes.DFItemAbstractNode;
import com.im.ijc.core.nodes.NotPromotedColumnsSubMenu;
import com.im.ijc.core.nodes.RelationshipParentNode;
import com.im.ijc.core.nodes.UsedEntities;
import com.im.ijc.core.ui.DFItemCustomizer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.RenameAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.NewType;

public final class SchemaEditorNodes {
    private SchemaEditorNodes() {
        // nop
    }

    /**
     * A null ch makes the node build its own EntityNodeChildren from the entity's schema; any
     * other value is used as the node's children unchanged.
     */
    public static SchemaEditorNodes.EntityNode createEntity( DFEntity en, Children ch, UsedEntities usedEntities ) {
        if( ch == null ) {
            return new SchemaEditorNodes.EntityNode(en, usedEntities);
        } else {
            return new SchemaEditorNodes.EntityNode(en, ch, usedEntities);
        }
    }

    /**
     * SystemAction.get returns the shared singleton of the action class, so every menu built here
     * reuses the same action instances.
     */
    private static <T extends SystemAction> void addActionToList( List<Action> actions, Class<T> aClass ) {
        actions.add(SystemAction.get(aClass));
    }

    public static class EntityNode extends DFItemAbstractNode<DFEntity> implements EntityCookie, DFItemOperationProvider {
        /**
         * Static, so it is shared by all entity nodes: only the first customizer created gets
         * false, and every later one is told not to show the wait message.
         */
        private static volatile boolean doNotShowWaitMessage = false;
        private DFEntity entity;
        private UsedEntities usedEntities;


        public EntityNode( DFEntity entity, UsedEntities usedEntities ) {
            this(entity, new EntityNodeChildren(entity.getSchema(), entity), usedEntities);
        }

        public EntityNode( DFEntity entity, Children ch, UsedEntities usedEntities ) {
            super(entity, entity.getSchema().getEntities(), ch);

            this.entity = entity;
            superSetName(entity.getName());

            CookieSet cookies = getCookieSet();
            // Adding the node itself to its cookie set lets lookups for EntityCookie or
            // DFItemOperationProvider on this node return the node.
            cookies.add(this);

            this.usedEntities = usedEntities;
        }

        // entities not used in the schema are shown grayed out
        @Override
        public String getHtmlDisplayName() {
            String dn = getDisplayName();

            // With a null usedEntities every entity is wrapped in the gray font, e.g. "Compounds"
            // becomes gray markup even if the schema uses it.
            return usedEntities != null && usedEntities.getEntitiesUsedInSchema().contains(entity) ?
                    dn :
                    "<font color=\"#999999\">" + dn + "</font>";
        }

        @Override
        public Action getAction( String actionKey ) {
            // Only the "delete" key maps to an action; every other key yields null.
            if( "delete".equals(actionKey) ) {
                return SystemAction.get(DeleteDFEntityAction.class);
            } else {
                return null;
            }
        }

        @Override
        public Action[] getActions( boolean context ) {
            List<Action> actions = new ArrayList<Action>();

            EnabledItemActionCapability eiac = DIFUtilities.findCapability(entity, EnabledItemActionCapability.class);

            // The refresh action and its trailing separator appear only when the entity's
            // capability enables it by the action's simple class name; without the capability they
            // are omitted.
            if( eiac != null && eiac.isEnabled(RefreshPivotEntityAction.class.getSimpleName())) {
                addActionToList(actions, RefreshPivotEntityAction.class);
                actions.add(null);
            }

            addActionToList(actions, NewDFFieldStdAction.class);
            addActionToList(actions, NewDFFieldChemTermsAction.class);
            addActionToList(actions, NewDFFieldCalculatedAction.class);
            actions.add(new NotPromotedColumnsSubMenu(entity));
            addActionToList(actions, NewDFDataTreeAction.class);
            addActionToList(actions, NewDFRelationshipAction.class);
            addActionToList(actions, NewIndexAction.class);
            actions.add(null);

            addActionToList(actions, RenameAction.class);
            addActionToList(actions, DeleteDFEntityAction.class);

            actions.add(null);

            Action[] actionsBefore = actions.toArray(new Action[actions.size()]);
            // The list built here goes in as the leading actions for the "EntityInSchemaEditor"
            // key, with no trailing actions; null entries act as menu separators.
            return IJCCoreUtils.loadActionsForNode("EntityInSchemaEditor", actionsBefore, new Action[0]);
        }

        @Override
        public NewType[] getNewTypes() {
            return new NewType[0];
        }

        @Override
        public Component getCustomizer() {
            DFItemCustomizer customizer = new DFItemCustomizer(entity, SchemaEditorNodes.class, doNotShowWaitMessage);
            // The flag is set only after the customizer is built, so the first call still passes
            // false.
            doNotShowWaitMessage = true;
            return customizer;
        }

        @Override
        public boolean hasCustomizer() {
            return true;
        }
        
        public void updateDisplayName() {
            // Firing with null values makes views re-read the display name, which also
            // re-evaluates the gray styling in getHtmlDisplayName.
            fireDisplayNameChange(null, null);
        }
    }

    private static class EntityNodeChildren extends ChildrenKeys<String> implements PropertyChangeListener {
        private final DFEntity entity;
        private final DFSchema schema;

        private static final String KEY_RELATIONSHIPS = "relationships";
        private static final String KEY_FIELDS = "fields";

        public EntityNodeChildren( DFSchema schema, DFEntity entity ) {
            this.entity = entity;
            this.schema = schema;
        }

        /**
         * Keys are ordered fields first, then relationships, so the Fields node always comes
         * before the Relationships node.
         */
        private void initKeys() {
            Collection<DFRelationship> rels = DIFUtilities.findUsagesInRelationships(entity);

            List<String> ll = new ArrayList<String>();
            ll.add(KEY_FIELDS);

            if( !rels.isEmpty() ) {
                ll.add(KEY_RELATIONSHIPS);
            }

            setKeysInEDT(ll);
        }

        @Override
        protected Node[] createNodes( String key ) {
            // Any key other than the relationships key, in practice the fields key, produces the
            // Fields node.
            if( KEY_RELATIONSHIPS.equals(key) ) {
                return new Node[] {new RelationshipParentNode(schema, entity)};
            } else {
                AbstractNode fieldsNode = FieldsNode.create(entity);
                fieldsNode.setName(NbBundle.getMessage(SchemaEditorNodes.class, "SChemaEditorNodes.node.Fields"));
                return new Node[] {fieldsNode};
            }
        }

        @Override
        protected void addNotify() {
            // Keys are computed only once the children are first requested, and listening starts
            // at the same point.
            initKeys();

            // Weak listeners let the entity and schema fire events here without keeping these
            // children reachable.
            entity.addPropertyChangeListener(WeakListeners.propertyChange(this, entity));
            entity.getSchema().addPropertyChangeListener(WeakListeners.propertyChange(this, entity.getSchema()));
        }

        @Override
        public void propertyChange( PropertyChangeEvent e ) {
            // Sources are compared by identity: a fields change on the entity or a relationships
            // change on its schema both rebuild the keys, and any other event is ignored.
            if( e.getSource() == entity && "fields".equals(e.getPropertyName()) ) {
                initKeys();
            } else if( e.getSource() == entity.getSchema() && "relationships".equals(e.getPropertyName()) ) {
                initKeys();
            }
        }
    }

}
