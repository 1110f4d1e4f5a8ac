/*
 * Makes the result set's working query the applied query, but only after it validates against the
 * result set's data tree. confirm returns null, and phase1 then validates the query. If validation
 * reports errors, phase1 shows a warning and returns false; otherwise it applies the working query
 * with the given environment. enableAccordingToCurrentState applies the same validation and also
 * disables the action for an all-data working query.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;

import org.openide.util.NbBundle;

public class ExecuteWorkingQueryAction extends AbstractExecuteQueryAction {
    
    
    public String getName () {
        return NbBundle.getMessage (ExecuteWorkingQueryAction.class, "NAME_ExecuteWorkingQuery");
    }

    
    @Override
    protected String iconResource () {
        return "com/im/ijc/core/resources/actions/executeWorkingQuery.png";
    }
    
    @Override
    protected String getWorkingMessage () {
        return NbBundle.getMessage (ExecuteWorkingQueryAction.class, "MSG_ExecutingWorkingQuery");
    }

    @Override
    protected boolean phase1 (DFResultSet rs, Object confirmation, DFEnvironmentRW env) {
        // validate query
        TermErrors errors = rs.getWorkingQuery().validate(rs.getDataTree());
        // Returning false stops the execution, and the working query is left unapplied.
        if (errors.hasErrors()) {
            Dialogs.showWarning(NbBundle.getMessage(ExecuteWorkingQueryAction.class, "MSG_QueryIncorrect"));
            return false;
        }

        rs.applyWorkingQuery(env);
        return true;
    }
    
    @Override
    protected Object confirm (DFResultSet rs) {
        return null;
    }

    @Override
    protected boolean enableAccordingToCurrentState (DFResultSet.VertexState selectedVertexState) {
        if (!super.enableAccordingToCurrentState(selectedVertexState)) {
            return false;
        }
        DFResultSet rs = selectedVertexState.getResultSet();
        DFTermExpression wquery = rs.getWorkingQuery();
        // An all-data working query keeps the action disabled even when it would validate.
        if (wquery.isAllData()) {
            return false;
        }
        TermErrors errors = wquery.validate(rs.getDataTree());
        if (errors.hasErrors()) {
            return false;
        }
        return true;
    }
    
}
