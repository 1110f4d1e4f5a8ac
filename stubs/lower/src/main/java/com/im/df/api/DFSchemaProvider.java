/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFSchema;
import java.beans.PropertyChangeListener;

/**
 * Opens a schema in steps (states) and closes it. Fires "state" property changes with the old and
 * new {@link State}.
 */
public interface DFSchemaProvider {

    State getState();

    StepInfo getLastStateResult();

    StepInfo proceedToNextState(DFEnvironmentRW env);

    void closeSchema(DFEnvironmentRW env);

    /** Deletes the schema's items; with {@code deleteTables} also the framework's own tables. */
    void deleteSchema(DFEnvironmentRW env, boolean deleteTables);

    DFLockable getLockable();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /** One state of opening a schema. */
    interface State {

        String getName();

        boolean isInitial();

        /** The schema, once the state has one (the final, open state). */
        DFSchema getSchema();

        /** The result of the step that led to this state. */
        StepInfo getResult();

        Object getOptions();

        boolean isCustomizerNeeded();

        boolean isMandatory();

        boolean requiresConfirmation();

        String getNextPhaseCommand();

        String getNextPhaseProgressName();
    }

    /** The outcome of one step. */
    interface StepInfo {

        boolean isSuccessful();

        boolean canContinue();

        String getMessage();

        Throwable getException();
    }
}
