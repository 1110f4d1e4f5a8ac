/*
 * Opens a modal sort dialog for the browse vertex state found among the selected nodes. When the
 * user confirms with OK, the panel's sort directive is applied to that vertex state through
 * IJCCoreUtils.setSort.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.ui.SortColumnsPanel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class OpenSortManagerAction extends AbstractBrowseVertexStateCookieAction {

    @Override
    protected void performAction(org.openide.nodes.Node[] activatedNodes) {
        // The same vertex state is given to the panel and later passed to setSort, so the chosen
        // sort applies to the state the dialog was built from.
        final DFResultSet.VertexState vs = findVS(activatedNodes);
        SortColumnsPanel panel = new SortColumnsPanel(vs);
        DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(OpenSortManagerAction.class, "DIALOG_Sort_Table"));
        dd.setModal(true);
        dd.setOptionType(NotifyDescriptor.OK_CANCEL_OPTION);
        // Cancelling or closing the dialog leaves the sort unchanged.
        if (DialogDisplayer.getDefault().notify(dd) == NotifyDescriptor.OK_OPTION) {
            SortDirective newSort = panel.getData();
            IJCCoreUtils.setSort(vs, newSort);
        }
    }

    @Override
    public java.lang.String getName() {
        return org.openide.util.NbBundle.getMessage(OpenSortManagerAction.class, "NAME_sort");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/sortconfig.png";
    }

}
