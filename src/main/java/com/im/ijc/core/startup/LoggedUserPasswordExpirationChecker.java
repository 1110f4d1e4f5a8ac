/*
 * Forces users whose database password has expired to change it when a schema connects. run()
 * registers the class as a schema-init listener. Each initialized schema then goes through three
 * checks: it must be a JChem database schema, its user-details tables must exist, and its
 * UpdatePasswordService must report the logged user's password as expired. Only then does the user
 * get the change dialog, up to five times. Cancelling disconnects the schema, each failed update
 * shows its error before the next prompt, and after five failures the loop ends with the schema
 * still connected.
 */
package com.im.ijc.core.startup;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.DFSchemaProviders;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.ijc.core.api.actions.UpdatePasswordAction;
import com.im.ijc.core.api.util.SchemaInitListener;
import com.im.ijc.core.api.util.SchemaInitManager;
import com.im.ijc.security.ui.ConfirmUpdatePasswordPanel;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class LoggedUserPasswordExpirationChecker implements Runnable, SchemaInitListener {
    
    private static final Logger LOG = Logger.getLogger(LoggedUserPasswordExpirationChecker.class.getName());

    @Override
    public void run() {
        SchemaInitManager.addSchemaInitListener(this);
    }

    @Override
    public void onSchemaInit(final DFSchemaProvider schemaProvider) {

        DFSchema schema = schemaProvider.getState().getSchema();
        // Other schema kinds have no user-details DAO, so they are skipped.
        if(!(schema instanceof DBSchemaJChemImpl)) {
            return;
        }
        
        IjcUserDetailsDao dao = IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(((DBSchemaJChemImpl)schema).getDatabasePlatform());
        // Without the user-details tables there is no expiry information to check.
        if(!dao.tablesExist()){
            return;
        }
        
        UpdatePasswordService ups = DIFUtilities.findCapability(schema, UpdatePasswordService.class);
        if(ups!= null && ups.isMyPasswordExpired()) {

            boolean passwordChanged = false;
            int attemptCounter = 0;
            // attemptCounter caps the prompts at five, e.g. four failed updates followed by a
            // success end the loop on the fifth pass.
            while(!passwordChanged && attemptCounter<5) {
                attemptCounter++;
                final ConfirmUpdatePasswordPanel panel = UpdatePasswordAction.showUiDialog(getMsg("TITLE_changePasswordRequired"), getMsg("LBL_update"), getMsg("LBL_cancel"));

                // cancel pressed
                if (panel == null) {
                    DFSchemaProviders.disconnectSchema(schemaProvider);
                    return;
                }

                try {
                    // passwordChanged is set only when the update returns without throwing, so any
                    // exception leads to another prompt.
                    ups.updateMyPassword(panel.getOldPassword(), panel.getNewPassword());
                    passwordChanged = true;
                } catch (final Exception exc) {
                    LOG.log(Level.INFO, null, exc);
                    try {
                        // The error dialog is shown on the event thread, and the next prompt waits
                        // until the user closes it.
                        UIUtilities.invokeAndWaitCheckAwt(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                Dialogs.showError(exc.getLocalizedMessage());
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    private static String getMsg(final String bundle) {
        return NbBundle.getMessage(LoggedUserPasswordExpirationChecker.class, bundle);
    }
}
