/*
 * Supplies one RelationshipNode per relationship key: the relationships that use the given entity,
 * or every relationship of the schema when the entity is null. Keys are computed in addNotify and
 * recomputed whenever the schema fires a "relationships" change. The listener is registered only
 * while the children are in use and is removed in removeNotify.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class RelationshipChildren extends ChildrenKeys<Object> implements PropertyChangeListener {

   private DFSchema schema;
   private DFEntity entity;

   private PropertyChangeListener pcl;

   public RelationshipChildren(DFSchema schema, DFEntity entity) {
      this.schema = schema;
      this.entity = entity;
   }

   protected Node[] createNodes(Object key) {
      return new Node[] { new RelationshipNode(schema, entity, (DFRelationship) key) };
   }

   private void updateKeys() {
      final List<DFRelationship> rels;
      if (entity != null) {
         //set a new copy to list to avoid the concurrent modification
         rels = new ArrayList<>(DIFUtilities.findUsagesInRelationships(entity));
      } else {
         rels = new ArrayList<>(schema.getRelationships().getItems());
      }
      setKeysInEDT(rels);
   }

   @Override
   protected void removeNotify() {
      schema.removePropertyChangeListener(pcl);
      super.removeNotify();
   }

   @Override
   protected void addNotify() {
      super.addNotify();
      updateKeys();
      // Keys are set before the listener is attached. The listener is wrapped weakly so the schema
      // does not keep these children alive, and the wrapper is kept in pcl so removeNotify removes
      // that same instance.
      schema.addPropertyChangeListener(pcl = WeakListeners.propertyChange(this, schema));
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if ("relationships".equals(evt.getPropertyName())) {
         updateKeys();
      }
   }

   public DatabaseCookie.Type getNodeType() {
      return DatabaseCookie.Type.RELATIONSHIP_PARENT;
   }
}
