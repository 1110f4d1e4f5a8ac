/*
 * Offers a submenu listing each entity of one schema, and picking an entity creates a new data
 * tree for it. The submenu is disabled and left unfilled when the schema is locked forever. It
 * shows a disabled placeholder when the schema has no entities.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.menu.HugeJMenu;
import com.im.commons.ui.menu.HugeJPopupMenu;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewDFDataTreeAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

public class DataTreeFromEntitySubMenu extends AbstractAction implements Presenter.Popup {
  private DFSchema schema;
  /**
   * Set by getPopupPresenter and refilled by updatePopup, so updatePopup must not run before the
   * presenter is first built.
   */
  private JMenu menu;

  public DataTreeFromEntitySubMenu(DFSchema schema) {
    this.schema= schema;
  }

  /**
   * Does nothing; the work is done by the per-entity items.
   */
  public void actionPerformed(ActionEvent e) {
  }

  /**
   * Builds a standalone popup with the same entries. Unlike the submenu, it is not refilled after
   * a data tree is created.
   */
  public JPopupMenu createPopup() {
    JPopupMenu popup= new HugeJPopupMenu();
    boolean enabledAction= false;
    for (final DFEntity entity : schema.getEntities().getItems()) {
      // Any entity marks the list non-empty, so the placeholder is added only when there are none.
      enabledAction= true;
      popup.add(new AbstractAction(entity.getName()) {
        public void actionPerformed(ActionEvent e) {
          createDataTree(entity);
        }        
      });
    }
    if (!enabledAction) {
      JMenuItem item= new JMenuItem(getNoEntityMsg());
      item.setEnabled(false);
      popup.add(item);
    }
    return popup;
  }

  private void createDataTree(DFEntity entity) {
    NewDFDataTreeAction.createDataTree(schema, entity);    
  }
  
  private static String getNoEntityMsg() {
    return NbBundle.getMessage(DataTreeFromEntitySubMenu.class, "DataTreeFromEntitySubMenu.noEntity");
  }
  
  public JMenuItem getPopupPresenter() {
    menu= new HugeJMenu(NbBundle.getMessage(DataTreeFromEntitySubMenu.class, "DataTreeFromEntitySubMenu.label"));
    // A schema locked forever gets a disabled menu that is never filled.
    boolean locked = DIFUtilities.getLockable(schema).isLockedForever();
    menu.setEnabled(!locked);
    if (!locked) updatePopup();
    return menu;
  }

  private void updatePopup() {
    // Cleared first so a refill replaces the entries instead of adding duplicates.
    menu.removeAll();
    boolean enabledAction= false;
    for (final DFEntity entity : schema.getEntities().getItems()) {
      enabledAction= true;
      menu.add(new AbstractAction(entity.getName()) {
        public void actionPerformed(ActionEvent e) {
          createDataTree(entity);
          // Refills the submenu after creation so it lists the schema's entities as they are at
          // that moment.
          updatePopup();
        }        
      });
    }
    if (!enabledAction) {
      JMenuItem item= new JMenuItem(getNoEntityMsg());
      item.setEnabled(false);
      menu.add(item);
    }
  }
}
