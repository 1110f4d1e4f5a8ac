package com.im.ijc.core.wizards.schema;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * First step of the connect-schema wizard. isValid reflects the panel's data, and validate also
 * tests a real connection.
 */
public final class ConnectDatabaseStep
        implements WizardDescriptor.Panel, WizardDescriptor.AsynchronousValidatingPanel,
        PropertyChangeListener, WizardProperties {

    private BaseDataSource dataSource;
    private ConnectDatabasePanel panel;
    /**
     * Guarded by synchronizing on the set itself in add, remove and fire.
     */
    private final Set<ChangeListener> listeners = new HashSet<>(1);
    private TemplateWizard wizard;
    private final CancelButtonActionListener cancelButtonListener =
            new CancelButtonActionListener();

    /**
     * Add a listener to changes of the panel's validity.
     *
     * @param l the listener to add
     * @see #isValid
     */
    @Override
    public void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Remove a listener to changes of the panel's validity.
     *
     * @param l the listener to remove
     */
    @Override
    public void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Notify all listeners that validity has changed. May be of use to subclasses.
     */
    protected void fireChangeEvent() {
        Iterator<ChangeListener> it;
        synchronized (listeners) {
            // Iterating a copy lets listeners add or remove themselves while being notified, and
            // keeps the lock from being held during callbacks.
            it = new HashSet<>(listeners).iterator();
        }
        ChangeEvent ev = new ChangeEvent(this);
        while (it.hasNext()) {
            it.next().stateChanged(ev);
        }
    }

    /**
     * Stores the data source, the store password and the remember-credentials flag into the
     * wizard, unless the wizard was canceled or the panel data is invalid.
     */
    @Override
    public void storeSettings(Object object) {
        TemplateWizard w = (TemplateWizard) object;
        // Removing the listener here pairs with the add in readSettings, so each visit registers
        // it once. wasCanceled is never reset, so after one Cancel click this step never stores
        // settings again.
        removeCancelButtonListener(w, cancelButtonListener);
        // panel is null if getComponent was never called.
        if (panel != null && !cancelButtonListener.wasCanceled && isValid()) {
            panel.updateDatasourceFromUi();
            w.putProperty("dataSource", this.dataSource);
            w.putProperty("storePassword", panel.getPassword());
            w.putProperty("rememberNamePassword",
                    panel.isRememberPassword());
        }
    }

    /**
     * Reads the data source from the wizard and passes it to the panel. Registers a listener on
     * the wizard's Cancel button.
     */
    @Override
    public void readSettings(Object object) {
        TemplateWizard w = (TemplateWizard) object;
        // panel must already exist. ConnectSchemaWizardIterator.getPanels creates it by calling
        // getComponent on every step.
        addCancelButtonListener(w, cancelButtonListener);
        wizard = w;
        this.dataSource = (BaseDataSource) w.getProperty("dataSource");
        panel.setDataSource(dataSource);
    }

    private static void addCancelButtonListener(TemplateWizard w, ActionListener l) {
        JButton cancel = findCancelButton(w);
        if (cancel != null) {
            cancel.addActionListener(l);
        }
    }

    private static void removeCancelButtonListener(TemplateWizard w, ActionListener l) {
        JButton cancel = findCancelButton(w);
        if (cancel != null) {
            cancel.removeActionListener(l);
        }
    }

    private static JButton findCancelButton(TemplateWizard w) {
        for (Object o : w.getOptions()) {
            if (o instanceof JButton) {
                JButton b = (JButton) o;
                // Matched by action command. If no such button exists, the listener is simply not
                // registered and wasCanceled stays false.
                if ("Cancel".equals(b.getActionCommand())) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Returns whether the data entered in the panel is valid.
     */
    @Override
    public boolean isValid() {
        // return true if valid in UI.
        return panel.isDataValid();
    }

    /**
     * Help for this panel. When the panel is active, this is used as the help for the wizard as a
     * whole.
     */
    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * The UI component for this panel. When the panel is active, this is used in the center of the
     * wizard dialog.
     *
     *
     * @return UI component for this panel
     */
    @Override
    public Component getComponent() {
        // Created once and reused, so listeners and the customizer survive moving back and forth
        // between steps.
        if (panel != null) {
            return panel;
        }
        panel = new ConnectDatabasePanel(dataSource);
        panel.setName(NbBundle.getMessage(ConnectDatabaseStep.class, "TITLE_ConnectDatabase"));
        panel.addPropertyChangeListener(this);
        return panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("valid".equals(evt.getPropertyName())) {
            fireChangeEvent();
        } else if ("WizardPanel_errorMessage".equals(evt.getPropertyName())) {
            // Relies on readSettings having stored the wizard before the panel fires error
            // messages.
            wizard.putProperty("WizardPanel_errorMessage", evt.getNewValue());
        }
    }

    /**
     * Validates the entered data and tests the connection to the database (except for Derby).
     *
     * @throws WizardValidationException if validation of the wizard panel failed. NetBeans Wizard
     *         dialog will automatically show message in its infolabel
     *         and block going to next wizard panel.
     */
    @Override
    public void validate() throws WizardValidationException {
        if (panel != null) {
            this.panel.updateDatasourceFromUi();
            this.panel.checkValid(); // throws exception
            // Derby data sources skip the live connection test.
            if (dataSource.getDbType() == DBType.DERBY) {
                return;
            }
            try {
                dataSource.canGetConnectionReportingException();
            } catch (SQLException | IllegalArgumentException ex) {
                Throwable cause = ex;
                // The wizard is marked invalid before the exception is thrown.
                wizard.setValid(false);
                // Only one level of cause is unwrapped for the message shown to the user.
                if (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                throw new WizardValidationException(panel, NbBundle.getMessage(
                        ConnectionUrlStep.class, "MSG_ConnectionFailed"),
                        cause.getLocalizedMessage());
            }
        }
    }

    /**
     * Prepare to validate the data. Nothing to prepare here.
     */
    @Override
    public void prepareValidation() {
    }

    private static class CancelButtonActionListener implements ActionListener {
        /**
         * Only ever set to true; read later by storeSettings.
         */
        private volatile boolean wasCanceled = false;

        @Override
        public void actionPerformed(ActionEvent e) {
            wasCanceled = true;
        }
    }

}
