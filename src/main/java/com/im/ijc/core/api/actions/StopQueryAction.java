/*
 * Asks the result set behind the active vertex state to stop its running query. The action is
 * enabled only while a query is running and no stop has been requested yet.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class StopQueryAction extends AbstractIJCAction {

    @Override
    protected void performAction(Node[] nodes) {
        DFResultSet.VertexState vs = findVS(nodes);
        if (vs != null) {
            DFResultSet rs = vs.getResultSet();
            rs.requestStopQuery();
        }
        // Enablement is rechecked at once, because the cancel-requested flag read in
        // enableAccordingTo may have changed with the request.
        updateEnabledState();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(StopQueryAction.class, "LBL_StopQuery");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/StopQuery.png";
    }

    @Override
    protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
        if (vs != null) {
            DFResultSet rs = vs.getResultSet();
            return rs.isQueryRunning() && !rs.isQueryCancelRequested();
        }
        return false;
    }

}
