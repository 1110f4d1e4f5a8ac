/*
 * Toggle for the filter-child-data option of the working query. It is created with the state read
 * from the current working query. When clicked, it writes the flag into the working query on a
 * background runner. It re-reads the flag whenever the result set reports a new working query.
 */
package com.im.ijc.core.query.exec;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;

import java.beans.PropertyChangeEvent;

import org.openide.util.NbBundle;

/**
 * Specific Toggle Button for handle the filter search query.
 */
public final class FilterToggleButton extends AbstractToggleButton {

    private static final String LABEL = NbBundle.getMessage(FilterToggleButton.class, "BTN_FilterSearchResults");

    private FilterToggleButton(DFResultSet resultSet, boolean select) {
        super(resultSet, select, LABEL, "/com/im/ijc/core/resources/filterSearch.png");
    }

    public static FilterToggleButton createQueryButton(DFResultSet resultSet) {

        // The initial state comes from the working query as it is when the toolbar is built.
        boolean select = DFTermExpressions.isFilterChildData(resultSet.getWorkingQuery(), resultSet.getDataTree());
        return new FilterToggleButton(resultSet, select);
    }

    @Override
    void itemStateChanged(final DFResultSet resultSet) {
        // Read on the event thread when the change arrives; the background phase uses this
        // captured value.
        final boolean isSelected = isSelected();
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(), LABEL, false) {

            @Override
            public void phase1InRequestProcessor() {
                DFTermExpression workingQuery = resultSet.getWorkingQuery();
                // The working query is read inside the background phase, just before the flag is
                // applied, so the newest one is used.
                DFTermExpression newQ = DFTermExpressions.setFilterChildData(workingQuery, isSelected);
                resultSet.setWorkingQuery(newQ, getEnvironment());
            }
        };
        runner.start();
    }

    @Override
    void resultSetPropertyChanged(DFResultSet resultSet, PropertyChangeEvent evt) {
        if ("workingQuery".equals(evt.getPropertyName())) {
            DFTermExpression workingQuery = resultSet.getWorkingQuery();
            // setSelected fires itemStateChanged only when the state actually flips, so a query
            // whose flag already matches triggers no further update.
            setSelected(DFTermExpressions.isFilterChildData(workingQuery, resultSet.getDataTree()));
        }
    }
}
