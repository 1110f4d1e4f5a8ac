/*
 * First wizard step: it shows the visual panel for choosing a new type, and its validate creates
 * the item in a background runner under a schema lock. readSettings fills the visual panel from
 * the properties the iterator put on the descriptor. Validity and error message changes from the
 * visual panel are passed on to the wizard. The creation applies the customizer MIME type, waits
 * for feedback processing and then gives the item to the iterator through setDFItem. isFinishPanel
 * returns true, so the wizard may finish from this step.
 */
package com.im.ijc.core.wizards.newdfitem;

import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.friend.progress.DFFeedbackTasks;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.UncategorizedSQLException;

final class NewDFItemWizardPanel1<T extends DFItem> extends WizardPanel implements WizardDescriptor.FinishablePanel<WizardDescriptor> {

    private static final Logger LOG = Logger.getLogger(NewDFItemWizardPanel1.class.getName());
    private final NewDFItemWizardIterator<T> wizIterator;
    private WizardDescriptor wizardDescriptor;
    private NewDFItemVisualPanel1<T> component;
    /**
     * Written by the background creation step and read by the iterator through getResultItem.
     */
    private T resultItem;
    private Task task;

    public NewDFItemWizardPanel1(NewDFItemWizardIterator<T> wizIterator) {
        this.wizIterator = wizIterator;
    }

    Task getTask() {
        return task;
    }

    // The visual component is created lazily, only when it needs to be shown.
    @Override
    public Component getComponent() {
        // The iterator's constructor already asks for the component while building step names, so
        // it exists before readSettings runs.
        if (component == null) {
            component = new NewDFItemVisualPanel1<T>(wizIterator);
            component.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // A "valid" change makes the wizard ask isValid again; an "errorMessage"
                    // change is copied to the descriptor property the wizard displays.
                    if (evt.getPropertyName().equals("valid")) {
                        fireChangeEvent();
                    } else if (evt.getPropertyName().equals("errorMessage")) {
                        wizIterator.getWizardDescriptor().putProperty("WizardPanel_errorMessage", component.getErrorMessage());
                    }
                }
            });
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
        return wizIterator.getWizardType().getHelpCtx();
    }

    @Override
    public boolean isValid() {
        // Counts as valid before the component exists.
        return component == null || component.isDataValid();
    }

    T getResultItem() {
        return resultItem;
    }

    @Override
    public void validate() throws WizardValidationException {
        // Invalid input returns without throwing; navigation past this panel is expected to be
        // blocked by isValid returning false.
        if (!component.isDataValid()) {
            return;
        }
        // wizardDescriptor is set in readSettings, so readSettings must have run before validate.
        DFItem parentItem = (DFItem) wizardDescriptor.getProperty(NewDFItemWizardIterator.PROP_PARENT_DFITEM);
        final DFNewType<T> selectedNewType = component.getSelectedNewType(false);
        DFSchema schema = DFSchemas.find(parentItem);
        // User-specific wizard types lock only the user's part of the schema; the others lock the
        // whole schema.
        DFLockable lockable = wizIterator.getWizardType().isUserSpecific() ? schema.getUserLockable() : schema.getLockable();
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, wizIterator.getMsg(NewDFItemWizardIterator.MSG_PROGRESS_TITLE), true) {
            @Override
            public void phase1InRequestProcessor() {
                DFNewTypeOptions nto = selectedNewType.getOptions();
                // A named progress message is added only for options that describe a single new
                // item.
                if (nto instanceof DFNewTypeWellKnownOptions.SingleDFItem) {
                    String name = ((DFNewTypeWellKnownOptions.SingleDFItem) nto).getNewDFItemName();
                    String msg = NbBundle.getMessage(NewDFItemWizardPanel1.class, "MSG_AddingNewWithName", name);
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                }
                //create field - this should be fast action
                resultItem = selectedNewType.create(getEnvironment()).iterator().next();
                //mime type-----------
                String mimeType = component.getCustomizerMimeType();
                // Only the first item returned by create is kept; the MIME type is set only when
                // the customizer gave one that differs from the item's current value.
                if (mimeType != null) {
                    DFFieldMimeTypeCapability cap = DIFUtilities.findCapability(resultItem, DFFieldMimeTypeCapability.class);
                    if (cap != null && !mimeType.equals(cap.getMimeType())) {
                        cap.setMimeType(mimeType, getEnvironment());
                    }
                }
                //wait for creation feedback processing - create default constraints can take some time
                DFFeedbackTasks.getInstance().waitUntilFinished(getEnvironment().getFeedback());
                //set result
                wizIterator.setDFItem(resultItem);
            }

            @Override
            public boolean phase1Exception(Exception exc) {
                // Only the standard relationship type gets this mapping; all other errors go
                // straight to the default handling.
                String type = component.getSelectedNewType(false).getType();
                if ("IJC_Default_Implementation_v2_DBStandardRelationship".equals(type)) {
                    boolean fkError = false;
                    if (exc instanceof UncategorizedSQLException) {
                        // For Derby database
                        SQLException sqlExc = ((UncategorizedSQLException) exc).getSQLException();
                        // For Derby, error code 20000 with SQL state X0Y45 counts as a foreign key
                        // failure.
                        fkError = (sqlExc.getErrorCode() == 20000 && "X0Y45".equals(sqlExc.getSQLState()));
                    } else if (exc instanceof DataIntegrityViolationException) {
                        // For PostgreSQL, Oracle and MySQL databases
                        Throwable cause = exc.getCause();
                        if (cause instanceof SQLException) {
                            SQLException sqlExc = (SQLException) cause;
                            // For example, a DataIntegrityViolationException whose cause has code
                            // 1452 and state 23000 matches the MySQL case, sets fkError and gets
                            // the readable message below.
                            fkError = (sqlExc.getErrorCode() == 0 && "23503".equals(sqlExc.getSQLState()))
                                    || (sqlExc.getErrorCode() == 2298 && "23000".equals(sqlExc.getSQLState())) // error code for Oracle (invalid y|r node in relationship)
                                    || (sqlExc.getErrorCode() == 1452 && "23000".equals(sqlExc.getSQLState())); // error code for MySQL (referenced key doesn't exists in y|r node in relationship) 
                        }
                    }
                    if (fkError) {
                        LOG.log(Level.INFO, "Foreign keys error", exc);
                        // The replacement carries no cause, so the driver exception appears only
                        // in the INFO log entry.
                        exc = new Exception("Database error: Foreign key cannot be added. Possible reason: Values of fields do not match.");
                    }
                }
                return super.phase1Exception(exc);
            }

            @Override
            public void phase2InAWT() {
                // Posts the type's created-item message to the status bar.
                getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, wizIterator.getMsg(NewDFItemWizardIterator.MSG_DFITEM_CREATED), null);
            }
        };
        // start is not waited on here; the task is kept so callers can wait through the iterator's
        // getCreationTask.
        runner.start();
        task = runner.getTask();
    }

    // The settings object is the WizardDescriptor; its properties carry the
    // data passed in by the wizard iterator.
    @Override
    public void readSettings(WizardDescriptor settings) {
        wizardDescriptor = settings;
        List<DFNewType<T>> newTypes = (List<DFNewType<T>>) wizardDescriptor.getProperty(NewDFItemWizardIterator.PROP_NEW_TYPES);
        // The default type is optional, so this may be null when the iterator published none.
        DFNewType<T> selectedNewType = (DFNewType<T>) wizardDescriptor.getProperty(NewDFItemWizardIterator.PROP_DEFAULT_NEW_TYPE);
        component.setNewTypes(newTypes, selectedNewType);
        // After the types are set, validity and the error message are refreshed so the wizard
        // shows the current state right away.
        fireChangeEvent();
        wizIterator.getWizardDescriptor().putProperty("WizardPanel_errorMessage", component.getErrorMessage());
    }

    @Override
    public boolean isFinishPanel() {
        return true;
    }
}
