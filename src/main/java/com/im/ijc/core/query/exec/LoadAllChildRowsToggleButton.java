/*
 * Toggle for the load-all-convergent-data option of the working query, following the same steps as
 * the filter toggle. Its starting state is read from the working query at creation. A click stores
 * the new flag through a background runner, and each workingQuery event re-reads the flag into the
 * selection.
 */
package com.im.ijc.core.query.exec;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;

import java.beans.PropertyChangeEvent;

import org.openide.util.NbBundle;

/**
 * Specific Toggle button for handle the Load All Child Rows part of the query.
 */
public final class LoadAllChildRowsToggleButton extends AbstractToggleButton {

    /**
     * Looked up through FilterToggleButton's class; both are in the same package, so the key comes
     * from the same package bundle.
     */
    private static final String LABEL = NbBundle.getMessage(FilterToggleButton.class, "BTN_LoadAllChild");

    private LoadAllChildRowsToggleButton(DFResultSet resultSet, boolean select) {
        super(resultSet, select, LABEL, "/com/im/ijc/core/resources/loadAllChild.png");
    }

    public static LoadAllChildRowsToggleButton createQueryButton(DFResultSet resultSet) {

        // The initial state comes from the working query as it is when the toolbar is built.
        boolean select = DFTermExpressions.isLoadAllConvergentData(resultSet.getWorkingQuery(), resultSet.getDataTree());
        return new LoadAllChildRowsToggleButton(resultSet, select);
    }

    @Override
    void itemStateChanged(final DFResultSet resultSet) {
        // Captured on the event thread so the background phase sees the state at the time of the
        // change.
        final boolean isSelected = isSelected();
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(), LABEL, false) {

            @Override
            public void phase1InRequestProcessor() {
                DFTermExpression workingQuery = resultSet.getWorkingQuery();
                // The working query is read inside the background phase, just before the flag is
                // applied, so the newest one is used.
                DFTermExpression newQ = DFTermExpressions.setLoadAllConvergentData(workingQuery, isSelected);
                resultSet.setWorkingQuery(newQ, getEnvironment());
            }
        };
        runner.start();
    }

    @Override
    void resultSetPropertyChanged(DFResultSet resultSet, PropertyChangeEvent evt) {
        if ("workingQuery".equals(evt.getPropertyName())) {
            DFTermExpression workingQuery = resultSet.getWorkingQuery();
            // The selection changes, and itemStateChanged fires, only when the flag in the new
            // working query differs from the current state.
            setSelected(DFTermExpressions.isLoadAllConvergentData(workingQuery, resultSet.getDataTree()));
        }
    }
}
