/*
 * Resets a result set's working query to all data, using a background runner that holds the result
 * set's lock. If the old query had the load-all-convergent-data flag set for the data tree, the
 * new query keeps it. The vertex state comes from the inherited enable check, which requires it to
 * be non-null, unlocked and on a valid vertex.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * <p>Clear Working Query Action</p>
 */
public class ClearWorkingQueryAction extends AbstractVertexStateCookieAction {

    public ClearWorkingQueryAction() {
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ClearWorkingQueryAction.class, "NAME_ClearWorkingQuery");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/clearWorkingQuery.png";
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        // Declared final so the runner's phase method can reach it.
        final DFResultSet rs = vs.getResultSet();
        String msg = NbBundle.getMessage(ClearWorkingQueryAction.class, "MSG_ClearingWorkingQuery");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), msg, true) {

            @Override
            public void phase1InRequestProcessor() {
                // keep convergent data load in mind also here:
                DFTermExpression oldWorkingQuery = rs.getWorkingQuery();
                DFTermExpression newWorkingQuery = DFTermExpression.ALL_DATA;
                // Without this step, clearing would drop the convergent-data loading that the
                // previous query requested.
                if (DFTermExpressions.isLoadAllConvergentData(oldWorkingQuery, rs.getDataTree())) {
                    newWorkingQuery = DFTermExpressions.setLoadAllConvergentData(newWorkingQuery, true);
                }
                rs.setWorkingQuery(newWorkingQuery, getEnvironment());
            }
        };
        runner.start();
    }

}
