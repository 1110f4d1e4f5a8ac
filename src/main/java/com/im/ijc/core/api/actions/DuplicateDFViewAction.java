/*
 * Duplicates a view of a data tree. findAppropriateNT picks the first new-type among the tree's
 * views whose type equals the view's type and whose options are NewView. enable requires such a
 * new-type to exist. performAction then sets the new name from the original's name. On a
 * background runner under the data tree's lockable, it creates the view and copies the original's
 * configuration into it.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.ViewCookie;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class DuplicateDFViewAction extends AbstractToolbarCookieAction
{

    @Override
    protected int mode()
    {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class[] cookieClasses()
    {
        return new Class[]
                {
                    ViewCookie.class
                };
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        final DFView view = findView(activatedNodes);
        final DFNewType<DFView> nt = findAppropriateNT(view);
        // The cast holds because findAppropriateNT only returns new-types whose options are
        // NewView.
        DFNewTypeWellKnownOptions.NewView nto =
                (DFNewTypeWellKnownOptions.NewView) nt.getOptions();
        // The original view's name is passed as the name for the new view.
        nto.setNewDFItemNameSafe(view.getName());

        final String taskName = NbBundle.getMessage(DuplicateDFViewAction.class,
                                                    "NAME_duplicateViewTask");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(
                view.getDataTree(),
                true),
                                                               taskName,
                                                               false)
        {

            @Override
            public void phase1InRequestProcessor()
            {
                // Only the first view returned by create is used. Its configuration is then
                // replaced with the original's in the same environment.
                DFView clonedView = nt.create(getEnvironment()).iterator().next();
                clonedView.getItemContent().setConfiguration(view.getItemContent().getConfiguration(),
                                                             getEnvironment());

            }
        };
        runner.start();
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DuplicateDFViewAction.class, "NAME_duplicateView");
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous()
    {
        return false;
    }

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        if (super.enable(activatedNodes))
        {
            DFView view = findView(activatedNodes);
            if (view != null)
            {
                // Disabled when no matching new-type exists, which keeps performAction from
                // working with a null new-type.
                return findAppropriateNT(view) != null;
            }
        }
        return false;
    }

    private static DFView findView(Node[] activatedNodes)
    {
        if (activatedNodes.length == 1)
        {
            ViewCookie cake = (ViewCookie) activatedNodes[0].getCookie(ViewCookie.class);
            if (cake != null)
            {
                return cake.getItem();
            }
        }
        return null;
    }

    private static DFNewType<DFView> findAppropriateNT(DFView view)
    {
        String myType = view.getType();
        List<DFNewType<DFView>> allNTs = view.getDataTree().getViews().getNewTypes();
        for (DFNewType<DFView> nt : allNTs)
        {
            // The first match in list order wins. A matching type alone is not enough, because
            // performAction needs NewView options to set the name.
            if (nt.getType().equals(myType) && nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewView)
            {
                return nt;
            }
        }
        return null;
    }
}
