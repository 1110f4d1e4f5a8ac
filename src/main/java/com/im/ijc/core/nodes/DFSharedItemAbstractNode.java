/*
 * Node for items that can be shared between users. Sharing changes refresh the icon and name. The
 * property sheet gains a sharing section with the editable name and, when the item has the
 * shared-object capability, a read-only owner.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;

public abstract class DFSharedItemAbstractNode<T extends DFUserItem> extends DFItemAbstractNode<T> {

  public DFSharedItemAbstractNode(T item, DFContainer<T> container, Children children) {
    super(item, container, children);
  }

  @Override
  protected void itemPropertyChanged(PropertyChangeEvent evt) {
    super.itemPropertyChanged(evt);
    // Sharing events refresh the icon and name but not the display name, which the superclass
    // fires only for name, capability or unnamed events.
    if ("sharing".equals(evt.getPropertyName())) {
      fireIconChange(); fireNameChange(null, null);
    }
  }

  /**
   * Must return a non-empty noun, because createSheet reads its first character.
   */
  protected abstract String getNodeTypeName();

  @Override
  protected Sheet createSheet() {
    String nodeTypeName = getNodeTypeName();
    // Only the first letter is raised, and only for hint texts; for example "view" becomes "View",
    // while labels keep the lowercase form.
    String nodeTypeNameUpperCase = Character.toUpperCase(nodeTypeName.charAt(0)) + nodeTypeName.substring(1);
    Sheet sheet = super.createSheet();
    Sheet.Set ps = new Sheet.Set();
    ps.setName("sharingProperties");
    ps.setDisplayName(NbBundle.getMessage(DFSharedItemAbstractNode.class,"LBL_SharingAndOwnership"));
    // The name row edits the node name, so edits go through the node's background rename.
    ps.put(new PropertySupport.Name(this,
      NbBundle.getMessage(DFSharedItemAbstractNode.class,"LBL_SharedItemName", nodeTypeName),
      NbBundle.getMessage(DFSharedItemAbstractNode.class, "HINT_SharedItemName", nodeTypeNameUpperCase)));

    final T item = (T) getItem();
    final DFSharedObjectCapability cakeRO = DIFUtilities.findCapability(item, DFSharedObjectCapability.class);
    // Items without the capability get no owner row.
    if (cakeRO != null) {
      ps.put(new PropertySupport.ReadOnly<String>("owner", String.class,
          NbBundle.getMessage(DFSharedItemAbstractNode.class,"LBL_SharedItemOwner", nodeTypeName),
          NbBundle.getMessage(DFSharedItemAbstractNode.class, "HINT_SharedItemOwner", nodeTypeNameUpperCase))
      {
        @Override
        public String getValue() throws IllegalAccessException, InvocationTargetException {
          // Read each time the sheet asks, so the row shows the current owner.
          return cakeRO.getOwner();
        }
      });
    }
    sheet.put(ps);
    return sheet;
  }
}
