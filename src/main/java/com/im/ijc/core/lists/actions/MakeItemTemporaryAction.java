/*
 * Turns the selected permanent lists or queries into temporary ones by copying each into a
 * temporary container and then deleting the stored item. If the selected nodes share a common
 * entity, they are handled as lists; otherwise they are handled as queries of a common data tree.
 * In both cases the copy-and-remove loop runs inside a UIBackgroundRunnerRW that holds the
 * lockable of that entity or data tree. isTempToPerm and cookieClasses configure the inherited
 * switching behaviour for the permanent-to-temporary direction.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class MakeItemTemporaryAction extends AbstractSwitchItemAction
{

    @Override
    protected boolean isTempToPerm()
    {
        return false;
    }

    @Override
    protected Class<?>[] cookieClasses()
    {
        return new Class<?>[] { PermanentListCookie.class, PermanentQueryCookie.class };
    }

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        // Beyond the inherited check, one selected list stored on any field other than the
        // entity's ID field disables the whole selection. Query nodes carry no
        // PermanentListCookie, so this loop skips them.
        var enable = super.enable(activatedNodes);
        if (enable)
        {
            for (var n : activatedNodes)
            {
                var cake = n.getCookie(PermanentListCookie.class);
                if (cake != null)
                {
                    DFEntity entity = cake.getEntity();
                    if (!entity.getIdField().equals(cake.getItem().getField()))
                    {
                        return false;
                    }
                }
            }
        }
        return enable;
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        // A non-null common entity means the selection holds lists. A null one sends control to
        // the query branch, which looks for a common data tree instead.
        DFEntity entity = findCommonEntityForLists(activatedNodes);
        if (entity != null)
        {
            DFContainer<DFList> ddlListsContainer = entity.getLists();
            TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(entity);
            // The node count fills the message parameter, so the progress text can reflect how
            // many items are being moved.
            String msg = NbBundle.getMessage(MakeItemTemporaryAction.class, "MSG_MakingListTemporary",
                    activatedNodes.length);
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, false)
            {
                @Override
                public void phase1InRequestProcessor()
                {
                    // Each list is added to the temporary container before the stored list is
                    // removed, so its values and name are read while the list still exists.
                    // Reversing the two steps would read from an item already deleted.
                    for (Node n : activatedNodes)
                    {
                        PermanentListCookie cake = n.getCookie(PermanentListCookie.class);
                        DFList list = cake.getItem();
                        container.addList(list.getValues(), list.getName());
                        // The removal uses the runner's environment, so it happens under the
                        // entity lock taken for this runner.
                        ddlListsContainer.remove(list, true, getEnvironment());
                    }
                }
            };
            runner.start();
        }
        else
        {
            DFDataTree dataTree = findCommonDTForQueries(activatedNodes);
            TemporaryQueriesContainer container = TemporaryListsAndQueries.getQueriesFor(dataTree);
            DFContainer<DFQuery> ddlQueriesContainer = dataTree.getQueries();
            String msg = NbBundle.getMessage(MakeItemTemporaryAction.class, "MSG_MakingQueryTemporary",
                    activatedNodes.length);
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(dataTree, true), msg, false)
            {
                @Override
                public void phase1InRequestProcessor()
                {
                    // This is the same copy-then-remove order as the list branch, using the
                    // query's expression and name instead of list values.
                    for (Node n : activatedNodes)
                    {
                        PermanentQueryCookie cake = n.getCookie(PermanentQueryCookie.class);
                        DFQuery query = cake.getItem();
                        container.addQuery(query.getExpression(), query.getName(), -1);
                        ddlQueriesContainer.remove(query, true, getEnvironment());
                    }
                }
            };
            runner.start();
        }
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(MakeItemTemporaryAction.class, "NAME_MakeTemporary");
    }

}
