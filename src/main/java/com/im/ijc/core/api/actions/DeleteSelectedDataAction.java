package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Action deleting data from cells selection.
 */
public class DeleteSelectedDataAction extends AbstractBrowseFieldSelectionAwareAction {

  private final static Logger LOG = Logger.getLogger (DeleteSelectedDataAction.class.getName ());

  @Override
  public String getName () {
    return NbBundle.getMessage (DeleteSelectedDataAction.class, "NAME_ClearCellAction"); // NOI18N
  }

  @Override
  public void performAction (Node[] activatedNodes) {
    // Checked again because performAction can be called without the enabled state being current.
    if (isEnabled ()) {
      IJCCoreUtils.deleteDataFromSelection (findWidget (activatedNodes), true);
    }
  }

  /**
   * Action should not be enabled when there are no rows.
   */
  @Override
  protected boolean enableWhenNoRows () {
    return false;
  }
  
  @Override
  public void actionPerformed(final ActionEvent ev) {
    // super.actionPerformed always runs on the event dispatch thread. Callers on other threads
    // block until it ends; an interruption or anything thrown inside is logged, not rethrown.
    if (SwingUtilities.isEventDispatchThread())
        super.actionPerformed(ev);
    else {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    DeleteSelectedDataAction.super.actionPerformed(ev);
                }
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            LOG.log(Level.WARNING, "Cannot delete data", ex);
        }
    }
  }

  /**
   * Action should be disabled if there are no modifiable fields selected.
   */
  @Override
  public boolean enableAccordingToCurrentSelection (IJCWidget widget) {
    // By default a selected required field disables the action.
    return enableAccordingToCurrentSelection(widget, false);
  }
    
  /**
   * @param enableWhenRequired whether the action is enabled when a selected field is required
   */
  public boolean enableAccordingToCurrentSelection (IJCWidget widget, boolean enableWhenRequired) {
    if (!super.enableAccordingToCurrentSelection (widget)) {
      return false;
    }
    // An empty vertex selection disables the action before any field is read.
    if (widget.getVertexState().getSelection().isEmpty())
        return false;
    List<? extends DFField> fields = widget.getSelectedFields();
    if (fields.isEmpty ()) {
      return false;
    }
    // Only the entity data provider of the first selected field is checked for a lock.
    DFEntityDataProvider edp = DFEntityDataProviders.find (fields.get (0).getEntity ());
    if (DIFUtilities.getLockable (edp).isLocked ()) {
      return false; // cannot write
    }
    // Fields are checked in order. The first one with Required.TRUE returns enableWhenRequired at
    // once, so fields after it are not checked for editability or AUTO.
    for (DFField f : fields) {
      if (!DFFields.hasEditableValues (f)) {
        return false; // at least one of the selected fields does not accept editation
      }
      DFField.Required fieldReq = f.getRequired ();
      if (fieldReq.equals (DFField.Required.AUTO)) {
        return false;  // NULL value cannot be written to database
      }
      if (fieldReq.equals (DFField.Required.TRUE)) {
        return enableWhenRequired;  // NULL value is allowed only on request
      }
    }
    return true;
  }
}
