/*
 * Deletes a schema node's schema: performAction picks a path by schema type and by whether the
 * schema is open. Local schemas get a plain confirmation, are closed under a provider lock if
 * open, and then lose their data object. For a closed non-local schema, a panel lets the user
 * either drop only the data object or also erase data. Erasing reopens the provider and hands over
 * to SchemaInitListener, which calls continueDeleteSchema once the schema appears.
 * continueDeleteSchema locks the schema, prepares a SchemaEraser for the dialog, optionally
 * erases, closes the schema when needed and deletes the data object, logging IOExceptions as
 * warnings.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.Dialogs;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.SchemaType;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Delete schema action.
 * @see SchemaProviderCookie
 */
public class DeleteSchemaAction extends AbstractToolbarCookieAction {
  
  private static final Logger LOG = Logger.getLogger (DeleteSchemaAction.class.getName ());
  
  @Override
  public String getName() {
    return NbBundle.getMessage (DeleteSchemaAction.class, "NAME_DeleteSchema"); // NOI18N
  }

  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx (DeleteSchemaAction.class);
  }

  @Override
  protected int mode() {
    // performAction reads only activatedNodes[0], which relies on this mode enabling the action
    // for exactly one node.
    return CookieAction.MODE_EXACTLY_ONE;
  }

  @Override
  protected Class<?>[] cookieClasses() {
    return new Class<?>[] {SchemaProviderCookie.class};
  }

  @Override
  public boolean enable(Node[] activatedNodes) {
    if (!super.enable (activatedNodes)) {
      return false;
    }
    return true;
  }

  /**
   * Deletes only the schema's data object; the schema data itself is left alone.
   */
  private static void deleteSchemaObject (SchemaProviderCookie cookie) {
    DataObject schemaObject = cookie.getDataObject ();
    try {
      // An IOException is logged and swallowed, so callers carry on as if the deletion had
      // succeeded.
      schemaObject.delete ();
    } catch (IOException ex) {
      LOG.log (Level.WARNING, NbBundle.getMessage (DeleteSchemaAction.class, "ERR_SchemaDeleteFailed", schemaObject.getName ()), ex);  // NOI18N
    }
  }

  /**
   * Clear the schema (optionally), unregister it from the repository.
   * @param activatedNodes Nodes to perform the action on.
   */
  @Override
  protected void performAction(Node[] activatedNodes) {
    // The action is enabled only when the node carries a SchemaProviderCookie, so the cookie can
    // be cast and used without a null check.
    SchemaProviderCookie schemaCookie = (SchemaProviderCookie) activatedNodes[0].getCookie (SchemaProviderCookie.class);
    if (schemaCookie.getSchemaType () == SchemaType.LOCAL) {
      deleteLocalSchema (schemaCookie);
      return;
    }

    // The provider is obtained with false here; the true variant is requested only when the user
    // has chosen to erase data.
    DFSchemaProvider sp = schemaCookie.getSchemaProvider (false);
    DFSchema schema = sp.getState ().getSchema ();

    // A null schema means the schema is not open, so the user decides in the closed-schema panel
    // what to remove.
    if (schema == null) {
      DeleteClosedSchemaPanel panel = new DeleteClosedSchemaPanel ();
      final JButton deleteButton = new JButton (NbBundle.getMessage (DeleteSchemaAction.class, "LBL_DeleteSchemaButton")); // NOI18N
      NotifyDescriptor conf = prepareConfirmation (panel, deleteButton);
      // Cancel or closing the dialog yields something other than the delete button instance, which
      // aborts.
      if (DialogDisplayer.getDefault ().notify (conf) != deleteButton) {
        return;
      }
      if (!panel.isDeleteEnabled ()) { // Simply delete schema if the user confirmed
        deleteSchemaObject (schemaCookie);
        return;
      }
      // now open provider in RW mode
      sp = schemaCookie.getSchemaProvider (true);
      // If the reopened provider has no schema yet, work continues asynchronously in
      // SchemaInitListener. It reacts to both "state" and "locked" events, so it is registered on
      // the provider and on its lockable.
      if (sp.getState ().getSchema () == null) { // We need to wait for schema initialization
        SchemaInitListener listener = new SchemaInitListener (sp);
        sp.getLockable ().addPropertyChangeListener (listener);
        sp.addPropertyChangeListener (listener);
      }
    } else { // Schema seems to be open, we can continue
      // Passing true lets the user choose in the dialog whether the schema data is erased as well.
      continueDeleteSchema (schema, true);
    }
  }
  
  /**
   * Delete local entity schema.
   */
  private static void deleteLocalSchema (SchemaProviderCookie cookie) {
    String msg = NbBundle.getMessage (DeleteSchemaAction.class, "MSG_DeleteSchema_LocalSchema"); // NOI18N
    final JButton deleteButton = new JButton (NbBundle.getMessage(DeleteSchemaAction.class, "LBL_DeleteSchemaButton")); // NOI18N
    NotifyDescriptor conf = prepareConfirmation (msg, deleteButton);
    if (DialogDisplayer.getDefault ().notify (conf) != deleteButton) {
      return;
    }
    // Only an already open local schema must be closed before its data object is removed.
    DFSchema schema = cookie.getSchemaProvider (false).getState ().getSchema ();
    if (schema != null) { // The schema is already open
      DFSchemaProvider prov = schema.getSchemaProvider ();
      String disconnectSchemaMsg = NbBundle.getMessage(DeleteSchemaAction.class, "MSG_DeleteSchemaAction_Close"); // NOI18N
      // The lock is released and the feedback finished in the finally block, even when closeSchema
      // throws.
      DFLock lock = prov.getLockable ().obtainLock (disconnectSchemaMsg);
      DFEnvironmentRW providerEnv = EnvUtils.createDefaultEnvironmentRW (lock, disconnectSchemaMsg, false); // NOI18N
      try {
        prov.closeSchema (providerEnv);
      } finally {
        lock.release ();
        providerEnv.getFeedback ().finish ();
      }
    }
    // The data object is deleted whether or not the schema was open.
    deleteSchemaObject (cookie);
  }
  
  /**
   * msg may be a string or a panel. The options are the given delete button (also the default) and
   * Cancel, and callers test the notify result by identity against that button.
   */
  private static NotifyDescriptor prepareConfirmation (Object msg, final JButton deleteButton) {
    String title = NbBundle.getMessage (DeleteSchemaAction.class, "CAPTION_DeleteSchemaConfirmation"); // NOI18N
    return new NotifyDescriptor (msg, title, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE,
        new Object[] {deleteButton, NotifyDescriptor.CANCEL_OPTION}, deleteButton);
  }

  /**
   * Closes the schema under a lock derived from the given environment.
   */
  private static void closeSchema (DFSchemaProvider prov, final DFEnvironmentRW env) {
    // Only this provider lock is released here; the feedback of env stays with the caller, which
    // finishes it.
    DFLock lock = prov.getLockable ().obtainLock (NbBundle.getMessage (DeleteSchemaAction.class, "DeleteSchemaAction.lock.close.schema"));
    DFEnvironmentRW providerEnv = EnvUtils.createRWFromRO (env, lock);
    try {
      prov.closeSchema (providerEnv);
    } finally {
      lock.release ();
    }
  }
  
  /**
   * Acquire lock for schema and show a dialog with information about schema and entities to delete.
   * @param schema Schema to delete.
   * @param askForDelete If true, the user may choose whether the schema data is deleted; otherwise it is always deleted once confirmed.
   */
  private static void continueDeleteSchema (DFSchema schema, boolean askForDelete) {
    // A permanently locked schema cannot be erased, so after a yes only its data object is
    // deleted.
    if (schema.getLockable ().isLockedForever ()) { // Schema is locked permanently
      String msg = NbBundle.getMessage (DeleteSchemaAction.class, "MSG_DeleteSchema_ConfirmDeleteConnection"); // NOI18N
      NotifyDescriptor err = new NotifyDescriptor.Confirmation (msg, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
      Object result = DialogDisplayer.getDefault ().notify (err);
      if (result != NotifyDescriptor.YES_OPTION) {
        return;
      }
      SchemaProviderCookie cookie = DIFUtilities.findCapability (schema, SchemaProviderCookie.class);
      deleteSchemaObject (cookie);
      return;
    }
    // The schema lock is held across the dialog and the deletion, and is released in the finally
    // block only while it is still valid.
    DFLock schemaLock = schema.getLockable ().obtainLock (NbBundle.getMessage (DeleteSchemaAction.class, "MSG_DeleteSchemaAction_DeleteSchema"));
    DFEnvironmentRW env = null;
    try {
      env = EnvUtils.createDefaultEnvironmentRW (schemaLock, NbBundle.getMessage (DeleteSchemaAction.class, "MSG_DeleteSchemaAction_DeleteSchema"), false);  // NOI18N
      // Prepare the dialog
      SchemaEraser eraser = new SchemaEraser (schema.getSchemaProvider (), env);
      // The eraser is prepared before the panel receives it, so the dialog can list the schema and
      // entities to be deleted.
      eraser.prepare ();
      boolean deleteSchema = false;
      Object result = null;
      final JButton deleteButton = new JButton (NbBundle.getMessage (DeleteSchemaAction.class, "LBL_DeleteSchemaButton")); // NOI18N
      if (askForDelete) {
        DeleteOpenSchemaPanel p = new DeleteOpenSchemaPanel ();
        p.setEraser (eraser);
        NotifyDescriptor conf = prepareConfirmation (p, deleteButton);
        result = DialogDisplayer.getDefault ().notify (conf);
        // The option is read even if the dialog was cancelled; it only matters when the result is
        // the delete button.
        deleteSchema = p.getDeleteOption ();
      } else {
        DeleteSchemaPanel p = new DeleteSchemaPanel ();
        p.setEraser (eraser);
        NotifyDescriptor conf = prepareConfirmation (p, deleteButton);
        result = DialogDisplayer.getDefault ().notify (conf);
        deleteSchema = true;
      }
      if (result == deleteButton) {
        if (deleteSchema) {
          eraser.delete ();
        }
        SchemaProviderCookie cookie = DIFUtilities.findCapability (schema, SchemaProviderCookie.class);
        // The schema is closed explicitly unless the eraser ran and reports deleted IJC tables.
        // For example, declining data deletion gives deleteSchema false, so the schema is closed
        // before its data object is deleted.
        if (!deleteSchema || !eraser.isDeleteIjcTables ()) {
          closeSchema (schema.getSchemaProvider (), env);
        }
        cookie.getDataObject ().delete ();
      }
    } catch (IOException ex) {
      LOG.log (Level.WARNING, NbBundle.getMessage (DeleteSchemaAction.class, "ERR_SchemaDeleteFailed", schema.getName ()), ex); // NOI18N
    } finally {
      // env stays null if environment creation threw, so there is no feedback to finish.
      if (env != null) {
        env.getFeedback ().finish ();
      }
      if (schemaLock != null && schemaLock.isValid ()) {
        schemaLock.release ();
      }
    }
  }
  
  /**
   * Waits for the reopened provider to publish its schema, then hands over to continueDeleteSchema
   * and unregisters itself.
   */
  private final static class SchemaInitListener implements PropertyChangeListener {

    private final DFSchemaProvider provider;

    private SchemaInitListener (DFSchemaProvider provider) {
      this.provider = provider;
    }

    public void propertyChange (PropertyChangeEvent evt) {
      // A schema that appears but is locked forever ends the wait with an error. Any other schema
      // keeps the listener waiting for the lock release.
      if ("state".equals (evt.getPropertyName ())) { // NOI18N
        if (provider.getState ().getSchema () != null) {
          DFSchema schema = provider.getState ().getSchema ();
          if (schema.getLockable ().isLockedForever ()) {
            provider.removePropertyChangeListener (this);
            provider.getLockable ().removePropertyChangeListener (this);
            Dialogs.showError (NbBundle.getMessage (DeleteSchemaAction.class, "MSG_DeleteSchema_NotAuthorized"));  // NOI18N
          }
        }
        return;
      }
      if ("locked".equals (evt.getPropertyName ())) { // NOI18N
        // Unregistering before continuing keeps later lock events from starting a second deletion.
        if (!provider.getLockable ().isLocked ()) { // schema is presumably open
          provider.removePropertyChangeListener (this);
          provider.getLockable ().removePropertyChangeListener (this);
          if (provider.getState () != null && provider.getState ().getSchema () != null) {
            // askForDelete is false because the user already chose to erase data in the
            // closed-schema panel.
            continueDeleteSchema (provider.getState ().getSchema (), false);
          } else {
            // The lock was released without a schema, so opening failed and nothing is deleted.
            Dialogs.showError (NbBundle.getMessage (DeleteSchemaAction.class, "ERR_DeleteSchemaCannotOpen"));  // NOI18N
          }
        }
        return;
      }
    }
  }
}
