/*
 * Represents one metadata item as a NetBeans node and keeps the container the item lives in, so
 * the node can delete it. The constructor hooks a weak listener on the item, which turns item
 * property changes into name, display name and icon events. It also adds the schema's provider
 * cookie when one exists. Renaming and deleting run through background runners. A rename first
 * records the requested name in quickName so getName shows it at once, then validates and applies
 * it, and finally updates the node's own name or reports the error. Icons come from the item
 * unless an icon base override is set.
 */
package com.im.ijc.core.nodes;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.ObjectOwnedByOtherUserException;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Abstrakcni predek pro vsechny node zobrazujici prvky metadatoveho modelu
 */
public class DFItemAbstractNode<T extends DFItem> extends AbstractNode {
  /**
   * The wrapped item, listened to for the node's whole life and returned as is by getItem.
   */
  private T dfItem;

  /** Kontejner obsahujici objekt dfItem. */
  private DFContainer<T> parentContainer;
  /**
   * Strong reference to the listener. The item holds only a weak wrapper, so without this field
   * the listener could be collected and change events would stop reaching the node.
   */
  private PropertyChangeListener keepL;
  /**
   * True once a non-null icon base was set; it switches both icon getters to the superclass's icon
   * base.
   */
  private boolean useIconBase;
  /**
   * Name requested by a rename still in progress. It is non-null only from setName until the
   * runner's first phase ends.
   */
  private String quickName;

  public DFItemAbstractNode(T item, DFContainer<T> container, Children children) {
    super(children);
    dfItem = item;
    parentContainer = container;
    keepL = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ev) {
        itemPropertyChanged(ev);
      }
    };
    dfItem.addPropertyChangeListener(WeakListeners.propertyChange(keepL, dfItem));
    DFSchema schema = DFSchemas.find(item);
    if (schema != null) {
      // The node's lookup gets the schema provider only when the item belongs to a schema that
      // offers that capability; otherwise the node has no such cookie.
      SchemaProviderCookie cake = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
      if (cake != null) getCookieSet().add(cake);
    }
  }

  /**
   * Nastavi icon base, ktera se pak pouzije misto ikony odvozene z prvku
   * (pokud neni null).
   *
   * @param iconBase
   */
  protected void setIconOverride(String iconBase) {
    setIconBaseWithExtension(iconBase);
    // Passing null sets the flag back to false, so icons are again derived from the item.
    useIconBase = iconBase != null;
  }

  /**
   * Kdyz dojde ke zmene properties, vyvolava se fireNameChange() a
   * fireIconChange() podle toho, zda je zmenena property relevantni
   * pro jmeno nebo ikonu.
   *
   * @param evt
   */
  protected void itemPropertyChanged(PropertyChangeEvent evt) {
    boolean nameChange = false;
    boolean iconChange = false;

    String name = evt.getPropertyName();
    // A null property name counts as a change of everything and sets both flags. For example, null
    // fires name, display name and icon events, while "owner" fires only the icon event.
    if (name == null || "name".equals(name)) {
      nameChange = true;
    }
    if (name == null || "capabilities".equals(name)) {
      nameChange = true;
      iconChange = true;
    }
    if (name == null || "type".equals(name)) {
      iconChange = true;
    }
    if ("owner".equals(name)) {
      iconChange = true;
    }
    if (nameChange) {
      fireNameChange(null, null);
      fireDisplayNameChange(null, null);
    }
    if (iconChange) {
      fireIconChange();
    }
  }

  public final T getItem() {
    return dfItem;
  }

  @Override
  public Image getIcon(int type) {
    return useIconBase ? super.getIcon(type) : CommonImageUtilities.findIcon(dfItem, type);
  }

  @Override
  public Image getOpenedIcon(int type) {
    // Without an override the opened icon is the same as the closed one.
    return useIconBase ? super.getOpenedIcon(type) : getIcon(type);
  }

  /**
   * @return Lze smazat i databazove artefakty.
   */
  protected boolean canRemoveDatabaseArtifacts() {
    return true;
  }

  @Override
  public void destroy() throws IOException {
    // Decided once, before the runner starts, and captured as a final local for the anonymous
    // runner.
    final boolean removeDbArtifacts = canRemoveDatabaseArtifacts();
    UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(getItem()),
        NbBundle.getMessage(DFItemAbstractNode.class,"PROGRESS_Delete", getItem().getName()),false)
    {

      public void phase1InRequestProcessor() {
        // Skipped when the item is no longer valid, for example when it was already removed, so a
        // repeated delete removes nothing.
        if (dfItem.isValid()) parentContainer.remove(dfItem, removeDbArtifacts, getEnvironment());
      }
    };
    runner.start();
  }
  
  @Override
  public boolean canRename() {
    return dfItem.isPropertyEditable("name") 
        && !DIFUtilities.getLockable(dfItem).isLockedForever();
  }
  
  @Override
  public boolean canDestroy() {
    return DIFUtilities.canDestroy(dfItem);
  }
  
  public boolean canCut() {
    // Cut follows the same rule as delete.
    return canDestroy();
  }

  @Override
  public String getName() {
    // While a rename is pending this returns the requested name, so the tree shows it before the
    // background rename finishes.
    return quickName != null ? quickName : dfItem.getName();
  }

  @Override
  public void setName(final String name) {
    // Set before the runner starts so getName returns the new name at once.
    quickName = name;
    String taskName= NbBundle.getMessage(DFItemAbstractNode.class,"NAME_settingsName");
    final UIBackgroundRunnerRW runner= new UIBackgroundRunnerRW(DIFUtilities.getLockable(dfItem), taskName, false) {
      private String validationError= null;
      
      public void phase1InRequestProcessor() {
        try {
          final DBNameUtils.DefaultValidator validator= DBNameUtils.DefaultValidator.forItem(dfItem);

          // Items without a validator accept any name at this stage. A non-null result is an error
          // message and blocks the rename.
          if (validator != null) {
            validationError= validator.validate(name);
          }
          if (validationError == null) {  
            dfItem.setName(name, getEnvironment());
          }
        } finally {
            // Cleared whether the rename succeeded, failed validation or threw, so getName falls
            // back to the item's stored name.
            quickName= null;
        }
      }

      @Override
      public void phase2InAWT() {
        if (validationError == null) {
          superSetName(name);
        } else {
          // On a validation failure the node is reset to getName(), which by now gives the item's
          // unchanged name, so the edited label reverts and the error dialog follows.
          superSetName(getName());
          Dialogs.showError(validationError);
        }
      }

      public boolean phase1Exception(Exception exc) {
        // A rename refused because another user owns the item is reported only on the status bar,
        // and returning false stops the default handling. Other exceptions go to the superclass
        // handler.
        if (exc instanceof ObjectOwnedByOtherUserException) {
          String msg = NbBundle.getMessage(DFItemAbstractNode.class,"MSG_CantRenameOwnedByOtherUser", dfItem.getName());
          getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, exc);
          return false;
        }
        return super.phase1Exception(exc);
      }
    };
    runner.start();
  }

  protected void superSetName(String name) {
    // Calls the AbstractNode setter directly. This updates the node's name without starting
    // another background rename through the overridden setName.
    super.setName(name);
  }

  @Override
  public boolean hasCustomizer() {
    return BeanUtils.hasUICustomizer(getItem());
  }

  @Override
  public Component getCustomizer() {
    return BeanUtils.findUICustomizer(getItem());
  }
}
