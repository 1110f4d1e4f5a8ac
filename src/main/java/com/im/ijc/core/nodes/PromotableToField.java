package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.beans.PropertyChangeListener;

import org.openide.nodes.Node;

/**
 * Cookie for nodes which can be promoted as DFField.
 */
public interface PromotableToField extends Node.Cookie {

   /**
    * Property name for change events sent to listeners registered through
    * addPropertyChangeListener.
    */
   public static final String PROP_PROMOTED = "PROP_PROMOTED";

   public void addPropertyChangeListener(PropertyChangeListener listener);

   public void removePropertyChangeListener(PropertyChangeListener listener);

   public void promoteToField();

   /**
    *
    * @return <code>true</code> if this cookie can promote to field. Returns <code>false</code>
    *    if the node is already promoted. This must(!) be checked each time before {@link #promoteToField() }
    *    command is called - the promoted state may change while the action hangs in the UI.
    */
   public boolean canPromote();

   /**
    *
    * @return promoted field or <code>null</code> if the node is not promoted yet.
    */
   public DFField getField();

   /**
    *
    * @return direct access to the wrapped db column info.
    */
   public DBColInfo getColInfo();

   /**
    *
    * @return entity to which this field belongs or <code>null</code> if the field is not promoted yet.
    */
   public DFEntity getEntity();
}
