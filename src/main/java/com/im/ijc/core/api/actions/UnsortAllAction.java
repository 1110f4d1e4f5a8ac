/*
 * Removes every sort from the active vertex state by setting the empty sort directive. It is
 * enabled only when at least one sort is in place.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.util.IJCCoreUtils;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class UnsortAllAction extends AbstractVertexStateCookieAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        IJCCoreUtils.setSort(vs, SortDirective.EMPTY);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(UnsortAllAction.class, "NAME_Unsort_all");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/nosort.png";
    }

    @Override
    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vs) {
        // The base check runs first and short-circuits, so the sort list is read only when that
        // check passes.
        return super.enableAccordingToCurrentState(vs) && !vs.getSort().getSorts().isEmpty();
    }
}
