/*
 * Removes a list's IDs from the current result set. computeIds keeps the result-set IDs that do
 * not appear in the list, and the other overrides give the inherited action its name, progress
 * text and icon. For example, result-set IDs 1, 2, 3, 4 and list IDs 2, 4, 5 give 1 and 3.
 */
package com.im.ijc.core.lists.actions;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFListOperation;
import com.im.df.api.ddl.DFListOperationType;

import java.util.List;

import org.openide.util.NbBundle;

public class RemoveListFromRSAction extends AbstractAddRemoveListFromRSAction
{

    @Override
    protected <T extends Comparable<? super T>> List<T> computeIds(List<T> rsIds, List<T> listIds)
    {
        return DFListOperation.operation(DFListOperationType.A_AND_NOT_B, ImmutableList.of(rsIds, listIds));
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(RemoveListFromRSAction.class, "NAME_RemoveListFromRS");
    }

    @Override
    protected String getProgressMessage(String listName, String dataTreeName)
    {
        // The list name and the data tree name fill the bundle message's first and second
        // parameters.
        return NbBundle.getMessage(RemoveListFromRSAction.class, "MSG_RemovingListToRS", listName, dataTreeName);
    }

    @Override
    protected String iconResource()
    {
        return "com/im/ijc/core/resources/actions/removeListFromRS.png";
    }

}
