/*
 * Groups the relationships of one entity, or of the whole schema when the entity is null, under a
 * fixed-name folder node whose children come from RelationshipChildren. It exposes itself as a
 * DatabaseCookie, plus an EntityCookie returning the given entity and the schema's
 * SchemaProviderCookie. It cannot be renamed, offers only the new-relationship action, and returns
 * a fresh RelationshipsCustomizer on each request.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewDFRelationshipAction;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.nodes.customizers.RelationshipsCustomizer;

import java.awt.Component;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class RelationshipParentNode extends AbstractNode implements DatabaseCookie {


   private DFSchema schema;
   private DFEntity entity;

   public RelationshipParentNode(DFSchema schema, DFEntity entity) {
      super(new RelationshipChildren(schema, entity));
      setName("RelationshipsParent");
      setDisplayName(NbBundle.getMessage(RelationshipParentNode.class, "NAME_RelationshipParent"));
      setIconBaseWithExtension("com/im/ijc/core/resources/actions/relationships.png");
      getCookieSet().add(this);
      this.entity = entity;
      this.schema = schema;
      // The returned entity is the constructor argument and is null when the node covers the whole
      // schema.
      getCookieSet().add(new EntityCookie() {

         public DFEntity getItem() {
            return entity;
         }
      });
      getCookieSet().add(DIFUtilities.findCapability(schema, SchemaProviderCookie.class));
   }

   @Override
   public boolean canRename() {
      return false;
   }

   public DatabaseCookie.Type getNodeType() {
      return DatabaseCookie.Type.RELATIONSHIP_PARENT;
   }

   @Override
   public Action[] getActions(boolean context) {
      Action[] result = new Action[]{
         SystemAction.get(NewDFRelationshipAction.class)
      };
      return result;
   }

   @Override
   public Component getCustomizer() {
      return new RelationshipsCustomizer();
   }
}
