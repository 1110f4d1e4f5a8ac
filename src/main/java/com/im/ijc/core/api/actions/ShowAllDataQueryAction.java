/*
 * Runs a query that shows every record of a result set, first settling how to treat the current
 * working query. confirm picks one of three outcomes: clear the working query, keep it, or cancel.
 * The choice comes from a stored setting or from a three-button dialog, and the user can ask for
 * it to be remembered. phase1 acts on such a value: it either replaces the working query with the
 * all-data query and applies it, or applies the all-data query once and leaves the working query
 * as it was.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.options.ConfirmationsSettings.DecisionOnShowAll;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class ShowAllDataQueryAction extends AbstractExecuteQueryAction {

    @Override
    public String getName() {
        return NbBundle.getMessage(ShowAllDataQueryAction.class, "NAME_ShowAllDataQuery");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/showAllDataQuery.png";
    }

    @Override
    protected String getWorkingMessage() {
        return NbBundle.getMessage(ShowAllDataQueryAction.class, "MSG_ExecutingShowAllQuery");
    }

    @Override
    protected boolean phase1(DFResultSet rs, Object confirmation, DFEnvironmentRW env) {
        // Cancel yields false. Every other value yields true, and a value that is neither decision
        // runs no query.
        if (confirmation == DialogDescriptor.CANCEL_OPTION) {
            return false;
        } else {
            if (confirmation == DecisionOnShowAll.CLEAR_WORKING_QUERY) {
                // get all data and clear the working query by setting one
                // which is trivially true for any record (isAllData == true)
                DFTermExpression oldWorkingQuery = rs.getWorkingQuery();
                DFTermExpression newWorkingQuery = DFTermExpression.ALL_DATA;
                // The load-all-convergent-data flag of the old working query is carried over, so
                // clearing the query does not drop that setting.
                if (DFTermExpressions.isLoadAllConvergentData(oldWorkingQuery, rs.getDataTree())) {
                    newWorkingQuery = DFTermExpressions.setLoadAllConvergentData(newWorkingQuery, true);
                }
                rs.setWorkingQuery(newWorkingQuery, env);
                // The new working query has to be set before it is applied; applying first would
                // rerun the old one.
                rs.applyWorkingQuery(env);
            } else if (confirmation == DecisionOnShowAll.KEEP_WORKING_QUERY) {
                // run the all data query while leaving the working query untouched
                rs.applyQuery(DFTermExpression.ALL_DATA, env);
            }
            return true;
        }
    }

    @Override
    protected Object confirm(DFResultSet rs) {
        // When the working query already matches all data, clearing it changes nothing, so neither
        // the setting nor the dialog is consulted.
        if (rs.getWorkingQuery().isAllData()) {
            return DecisionOnShowAll.CLEAR_WORKING_QUERY; // nothing to do really
        }
        DecisionOnShowAll opt = ConfirmationsSettings.getDecisionOnShowAll();
        if (opt != DecisionOnShowAll.ASK_USER) {
            return opt;
        }
        final ShowAllClearQueryConfirmPanel p = new ShowAllClearQueryConfirmPanel();
        NotifyDescriptor.Confirmation dd = new NotifyDescriptor.Confirmation(p,
                NbBundle.getMessage(ShowAllDataQueryAction.class, "TITLE_ConfirmClearQuery"),
                NotifyDescriptor.YES_NO_CANCEL_OPTION);
        dd.setMessageType(NotifyDescriptor.QUESTION_MESSAGE);
        JButton clearWQButton = new JButton(NbBundle.getMessage(ShowAllDataQueryAction.class, "LBL_ClearWorkingQuery"));
        JButton keepWQButton = new JButton(NbBundle.getMessage(ShowAllDataQueryAction.class, "LBL_KeepWorkingQuery"));
        dd.setOptions(new Object[] {
            clearWQButton, keepWQButton, DialogDescriptor.CANCEL_OPTION
        });
        // The keep button is preselected.
        dd.setValue(keepWQButton);

        Object ret = DialogDisplayer.getDefault().notify(dd);
        if (ret == DialogDescriptor.CANCEL_OPTION) {
            return ret;
        }
        // Only the clear button maps to clearing; the keep button and any other non-cancel result
        // map to keeping.
        opt = (ret == clearWQButton ? DecisionOnShowAll.CLEAR_WORKING_QUERY
                : DecisionOnShowAll.KEEP_WORKING_QUERY);
        // A cancelled dialog is never remembered, because that case returns above.
        if (p.isRememberDecisionChecked()) {
            ConfirmationsSettings.setDecisionOnShowAll(opt);
        }
        return opt;
    }
}
