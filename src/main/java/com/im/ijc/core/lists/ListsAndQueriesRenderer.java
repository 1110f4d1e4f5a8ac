/*
 * Renders list and query entries with a label, icon and tooltip chosen by the entry's runtime
 * type. The superclass renderer builds the label first, and this class then overwrites its text,
 * icon and tooltip. Temporary lists get one of two icons, depending on whether they are their
 * entity's cherry-picking list. The three icons are loaded once into static images, and each
 * render wraps them in a new ImageIcon.
 */
package com.im.ijc.core.lists;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryQuery;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class ListsAndQueriesRenderer extends DFObjectListCellRenderer {
  
  public static final String LIST_ICON_TEMPORARY = "com/im/ijc/core/resources/nodes/listTemporary.png";
  public static final Image LIST_TEMPORARY_IMAGE = ImageUtilities.loadImage(LIST_ICON_TEMPORARY);
  public static final String LIST_ICON_CHERRY_PICKING = "com/im/ijc/core/resources/nodes/listCherryPicking.png";
  public static final Image LIST_ICON_CHERRY_PICKING_IMAGE = ImageUtilities.loadImage(LIST_ICON_CHERRY_PICKING);
  public static final String QUERY_ICON_TEMPORARY = "com/im/ijc/core/resources/nodes/queryTemporary.png";
  public static final Image QUERY_TEMPORARY_IMAGE = ImageUtilities.loadImage(QUERY_ICON_TEMPORARY);

  @Override public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
    // Reuses the label the superclass set up, so selection colouring and any defaults it applies
    // stay in place; only the fields set below are replaced.
    final JLabel lab = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if(value instanceof TemporaryList) {
      final TemporaryList tempList = (TemporaryList) value;
      // The label text shows the value count beside the name, formatted by the bundle key, so a
      // list holding 12 values shows 12 next to its name.
      lab.setText(NbBundle.getMessage(ListsAndQueriesRenderer.class, "FMT_ListNamePlain", tempList.getValues().size(), tempList.getName()));
      // The cherry-picking icon is used only when this list equals the one registered for its
      // entity; every other temporary list gets the plain temporary icon.
      if(TemporaryListsAndQueries.getCherryPickingListFor(tempList.getEntity()).equals(tempList)) {
        lab.setIcon(new ImageIcon(LIST_ICON_CHERRY_PICKING_IMAGE));
      } else {
        lab.setIcon(new ImageIcon(LIST_TEMPORARY_IMAGE));
      }
    } else if(value instanceof DFList) {
      final DFList permList = (DFList) value;
      lab.setText(NbBundle.getMessage(ListsAndQueriesRenderer.class, "FMT_ListNamePlain", permList.getSize(), permList.getName()));
    }
    // Queries are tested in a separate chain, so a value is checked against the query types even
    // after a list branch ran.
    if(value instanceof TemporaryQuery) {
      final TemporaryQuery tempQuery = (TemporaryQuery) value;
      lab.setText(tempQuery.toString(false));
      lab.setToolTipText(tempQuery.getExpression().toString());
      lab.setIcon(new ImageIcon(QUERY_TEMPORARY_IMAGE));
    } else if(value instanceof DFQuery) {
      final DFQuery permQuery = (DFQuery) value;
      lab.setText(NbBundle.getMessage(ListsAndQueriesRenderer.class, "FMT_PermQueryNamePlain", permQuery.getName()));
      lab.setToolTipText(permQuery.getExpression().toString());
    }
    return lab;
  }
}
