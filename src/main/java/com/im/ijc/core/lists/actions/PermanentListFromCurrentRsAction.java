/*
 * Stores the IDs of the current result set as a permanent list whose name comes from
 * ListsManagementSettings.getCurrentRsListName. Before the new list is created, every existing
 * list with that name is deleted. Enabling combines the inherited checks with a per-entity switch
 * keyed on this class's simple name. performAction reads the IDs and the entity on the calling
 * thread, then starts a background runner. That runner hands the IDs to SaveAsListAction.saveList,
 * which writes them on the entity's ID field, and runs deleteList only when the save goes ahead.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractBrowseVertexStateCookieAction;
import com.im.ijc.core.options.ListsManagementSettings;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class PermanentListFromCurrentRsAction extends AbstractBrowseVertexStateCookieAction
{

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        DFEntity entity = findEntity(activatedNodes);
        String actionName = getClass().getSimpleName();
        // The switch is looked up by the simple class name, so renaming the class changes which
        // setting governs this action.
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

    @Override
    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vs)
    {
        boolean itemActionEnabled = true;
        // When there is no vertex state, the item-action switch is not consulted and only the
        // inherited rule decides.
        if (vs != null)
        {
            DFEntity entity = vs.getVertex().getEntity();
            String actionName = getClass().getSimpleName();
            itemActionEnabled = DIFUtilities.isItemActionEnabled(entity, actionName);
        }
        return itemActionEnabled && super.enableAccordingToCurrentState(vs);
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        // The IDs are captured before the runner starts, so later changes to the result set do not
        // affect what gets saved.
        List<? extends Comparable<?>> ids = vs.getIds();
        DFEntity entity = vs.getVertex().getEntity();
        String listName = ListsManagementSettings.getCurrentRsListName();
        String msg = NbBundle.getMessage(PermanentListFromCurrentRsAction.class, "MSG_StoringListValues");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, false)
        {
            @Override
            public void phase1InRequestProcessor()
            {
                // With false, saveList may ask about size and then starts its own runner to create
                // the list. That runner waits for this one to let go of the entity's lock, so the
                // old lists removed here go before the new one is saved; a declined save keeps them.
                if (SaveAsListAction.saveList(listName, false, ids, entity, entity.getIdField()))
                {
                    deleteList(entity, listName, getEnvironment());
                }
            }
        };
        runner.start();
    }

    /**
     * Deletes every list of the entity that carries the given name. findItemByName returns one
     * match per call, so the loop repeats until no list by that name remains. Two duplicates, for
     * example, take two passes and a third lookup that returns null.
     */
    private static void deleteList(DFEntity entity, String listName, DFEnvironmentRW env)
    {
        DFContainer<DFList> listContainer = entity.getLists();
        while (true)
        {
            DFList existingList = listContainer.findItemByName(listName);
            if (existingList == null)
            {
                return;
            }
            listContainer.remove(existingList, true, env);
        }
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(PermanentListFromCurrentRsAction.class, "NAME_PermanentListFromCurrentRs");
    }

    @Override
    protected String iconResource()
    {
        return "com/im/ijc/core/resources/actions/PermanentListFromCurrentRs.png";
    }

}
