/*
 * Runs the final step of the field-conversion wizard, which copies every record's value from the
 * original field into the newly created field through that field's convertor. `readSettings`
 * defers work until the iterator's creation task completes; `startConversion` then locks the
 * entity data, collects all record ids and drives a `BatchUpdater` that converts each row.
 * Progress and warnings appear in an environment panel placed inside this panel's component. The
 * panel becomes valid only once the conversion ends, whether it succeeds, is cancelled or fails.
 * The iterator calls `cancel` when the dialog is cancelled.
 */
package com.im.ijc.core.wizards.newdfitem;

import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.BatchUpdater;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRW;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

final class ConvertDFFieldWizardPanel2 extends WizardPanel {

    private ConvertDFFieldWizardIterator iterator;
    private JPanel component;
    /**
     * Set only in the `finally` block of `startConversion`, so the wizard can finish even after an
     * exception or a cancellation.
     */
    private boolean conversionFinished = false;
    /**
     * Written by `cancel` and read once per row in `createUpdate`, so a cancellation takes effect
     * at the next row processed.
     */
    private boolean cancelled = false;
    
    ConvertDFFieldWizardPanel2 (ConvertDFFieldWizardIterator iterator) {
        this.iterator = iterator;
    }
    
    @Override
    public Component getComponent () {
        // Created lazily, and `startConversion` also calls this method to get the panel into which
        // it adds the progress environment.
        if (component == null) {
            component = new JPanel ();
            component.setName (NbBundle.getMessage (ConvertDFFieldWizardPanel2.class,
                "LBL_ConvertFieldProgressPanelName"));
            component.setLayout (new BorderLayout ());
        }
        return component;
    }

    @Override
    public HelpCtx getHelp () {
        return new HelpCtx("converting_types");
    }

    @Override
    public boolean isValid () {
        // The wizard re-checks this after `fireChangeEvent` at the end of `startConversion`, which
        // turns the result to true.
        return conversionFinished;
    }
    
    @Override
    public void readSettings (WizardDescriptor settings) {
        // We have to wait for the new field to be created before we can start
        // the conversion.
        iterator.getCreationTask ().thenRun (() -> startConversion (settings));
    }
    
    private void startConversion (final Object settings) {
        WizardDescriptor wizardDescriptor = (WizardDescriptor) settings;
        DFField srcField = (DFField) wizardDescriptor.getProperty (ConvertDFFieldWizardIterator.PROP_DFFIELD_TO_CONVERT);
        DFField destField = iterator.getNewItem ();
        DFEntity entity = srcField.getEntity ();
        final DFEntityDataProvider edp = DFEntityDataProviders.find (entity);
        DFLock lock = null;
        ProgressPanelEnvironmentRW env = null;
        // `lock` and `env` stay null if obtaining the lock or building the environment throws,
        // which is why the `finally` block checks both.
        try {
            // Lock the entity data, then collect the ids of all records.
            lock = edp.getLockable ().obtainLock (NbBundle.getMessage (ConvertDFFieldWizardPanel2.class,
                "MSG_ConvertFieldLockReason"));
            env = new ProgressPanelEnvironmentRW (lock,
                NbBundle.getMessage (ConvertDFFieldWizardPanel2.class, "MSG_ConvertFieldProgressName"),
                true);
            final DFFeedback feedback = env.getFeedback ();
            JPanel c = (JPanel) getComponent ();
            c.add (env, BorderLayout.CENTER);
            
            feedback.addMessage (DFFeedback.Type.INFO,
                NbBundle.getMessage (ConvertDFFieldWizardPanel2.class, "MSG_PreparingConversion"),
                null);
            final List<? extends Comparable<?>> ids = edp.queryForIds (DFTermExpression.ALL_DATA, SortDirective.EMPTY, env);
            feedback.addMessage (DFFeedback.Type.INFO,
                NbBundle.getMessage (ConvertDFFieldWizardPanel2.class, "MSG_PreparingConversionDone"),
                null);
            
            feedback.addMessage (DFFeedback.Type.INFO,
                NbBundle.getMessage (ConvertDFFieldWizardPanel2.class, "MSG_StartingConversion"),
                null);
            // With no records no updater runs; progress is set to 1 of 1 so the panel still shows
            // completion.
            if (ids.isEmpty ()) {
                feedback.switchToDeterminate (1);
                feedback.progress (1);
            } else {
                final String srcFieldId = srcField.getId ();
                final String destFieldId = destField.getId ();
                final DFDataConvertor convertor = destField.getConvertor ();
                final ProgressPanelEnvironmentRW progressEnv = env;
                // `createUpdate` indexes `ids` directly, so the range must stay within 0 to size
                // minus 1; for three records that is indexes 0, 1 and 2.
                BatchUpdater updater = new BatchUpdater (edp, env, 0, ids.size () - 1, Integer.MAX_VALUE) {
                    // Counts rows whose source value is null; such rows return null just like
                    // rejected values, and this count is later subtracted from the failures.
                    private int nullCount = 0;
                    @Override
                    public DFUpdateDescription createUpdate (int index) {
                        if (ConvertDFFieldWizardPanel2.this.cancelled) {
                            // Propagate the user's cancellation to the environment.
                            progressEnv.cancel ();
                        }
                        Comparable<?> id = ids.get (index);
                        // Each row is fetched individually by its id through the progress
                        // environment, so a cancelled environment also affects these reads.
                        Map<String, Object> row = edp.getData (Collections.singletonList (id), progressEnv).get (id);
                        Object origValue = row.get (srcFieldId);
                        if (origValue != null) {
                            // Values are checked before conversion; a rejected value yields a
                            // warning with the value and the record id, and the row gets no
                            // update.
                            if (convertor.checkDataAcceptance (origValue, null)) {
                                return DFUpdateDescription.create (entity, id,
                                    Collections.singletonMap (destFieldId, convertor.convert (origValue, null)));
                            } else {
                                // Report that the value cannot be converted.
                                String msg = NbBundle.getMessage (ConvertDFFieldWizardPanel2.class,
                                    "MSG_CannotConvert",
                                    origValue,
                                    id);
                                feedback.addMessage (DFFeedback.Type.WARNING, msg, null);
                                return null;
                            }
                        } else {
                            nullCount ++;
                        }
                        return null;
                    }
                    @Override
                    public String getProgressMessage (int counter, int total) {
                        return NbBundle.getMessage (ConvertDFFieldWizardPanel2.class,
                            "MSG_ConversionProgress",
                            counter,
                            total);
                    }
                    @Override
                    public String getSummaryMessage (BatchUpdater.StopReason reason,
                        int progressCounter,
                        int totalCount,
                        int failuresCount)
                    {
                        // The key stays null for any stop reason other than the three handled
                        // below.
                        String key = null;
                        switch (reason) {
                            case CANCELLED:
                                key = "MSG_ConversionCancelled";
                                break;
                            case NORMALLY_FINISHED:
                                key = "MSG_ConversionSummary";
                                break;
                            case TOO_MANY_ERRORS:
                                key = "MSG_ConversionTooManyErrors";
                                break;
                        }
                        // Empty source values are not reported as failures.
                        return NbBundle.getMessage (ConvertDFFieldWizardPanel2.class,
                            key,
                            progressCounter,
                            totalCount,
                            failuresCount - nullCount);
                    }
                };
                // Runs synchronously; afterwards the summary is built by calling this class's own
                // `getSummaryMessage` with the updater's final counters.
                updater.run ();
                String msg = updater.getSummaryMessage (updater.getStopReason (),
                    updater.getProcessedRows (),
                    updater.getTotalUpdatesCount (),
                    updater.getFailuresCount ());
                feedback.addMessage (DFFeedback.Type.INFO, msg, null);
            }
        } finally {
            // The environment is finished before the lock is released, and the finish flag and
            // change event follow regardless of how the conversion ended.
            if (env != null) {
                env.finish ();
            }
            if (lock != null) {
                lock.release ();
            }
            conversionFinished = true;
            fireChangeEvent ();
        }
    }

    /**
     * Only sets a flag; the running updater notices it at its next row and cancels the progress
     * environment.
     */
    void cancel () {
        cancelled = true;
    }
    
}
