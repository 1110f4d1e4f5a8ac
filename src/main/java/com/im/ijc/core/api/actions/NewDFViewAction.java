/*
 * Creates a view under the selected data tree through the new-item wizard, preselecting the form
 * view type. Once creation finishes, it selects the new view in the projects tree and opens it.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.Task;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public final class NewDFViewAction extends AbstractToolbarCookieAction {
    protected int mode() {
        return 8;
    }

    protected Class<?>[] cookieClasses() {
        return new Class[]{DataTreeCookie.class};
    }

    public String getName() {
        return NbBundle.getMessage(NewDFViewAction.class, "NAME_addView");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected boolean asynchronous() {
        return false;
    }

    protected void performAction(Node[] activatedNodes) {
        DataTreeCookie cookie = (DataTreeCookie)activatedNodes[0].getLookup().lookup(DataTreeCookie.class);
        DFDataTree parent = cookie.getItem();
        List<DFNewType<DFView>> newTypes = parent.getViews().getNewTypes();
        // The form-view new type, if found, is passed to the wizard as its preselected type.
        DFNewType<DFView> newForm = DIFUtilities.findAppropriateNewType(newTypes, false, "IJC_Default_Implementation_v1_FormView");
        NewDFItemWizardIterator<DFView> iterator = NewDFItemWizardIterator.showWizard(parent, newTypes, newForm, NewDFItemWizardIterator.WizardType.VIEW);
        Task t = iterator.getCreationTask();
        // A null task means there is nothing to wait for, so no follow-up runs. Otherwise the wait
        // happens on a separate single-thread executor, so the thread that showed the wizard isn't
        // blocked.
        if (t != null) {
            Executors.newSingleThreadExecutor().submit(() -> {
                action(t, iterator);
            });
        }

    }

    /**
     * Blocks until the creation task ends, then selects the created view and schedules opening its
     * window on the Swing event thread; a null item skips both.
     */
    private void action(Task t, NewDFItemWizardIterator<DFView> iterator) {
        t.waitFinished();
        DFView view = iterator.getNewItem();
        if (view != null) {
            IJCCoreUtils.selectInProjects(view, true);
            SwingUtilities.invokeLater(() -> {
                AbstractViewTopComponent.getViewRegistry().open(view);
            });
        }

    }
}
