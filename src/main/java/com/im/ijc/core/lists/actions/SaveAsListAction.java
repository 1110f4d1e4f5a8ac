/*
 * Saves the IDs of a result set's root vertex as a new temporary or permanent list. performAction
 * gathers the selected IDs and the selection counts, then shows SaveAsListPanel in a modal dialog.
 * On approval, a runner holding the entity lock chooses all IDs or only the selected ones,
 * converts them to the field picked in the panel, and calls saveList. saveList is also called by
 * PermanentListFromCurrentRsAction. It first runs confirmSaveIfSizeOverLimit, then adds a
 * temporary list directly or starts a second runner that creates a permanent one.
 */
package com.im.ijc.core.lists.actions;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractVertexStateCookieAction;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.options.ListsManagementSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class SaveAsListAction extends AbstractVertexStateCookieAction
{

    @Override
    public String getName()
    {
        return NbBundle.getMessage(SaveAsListAction.class, "NAME_SaveAsList");
    }

    @Override
    protected String iconResource()
    {
        return "com/im/ijc/core/resources/actions/SaveAsList.png";
    }

    @Override
    protected DFResultSet.VertexState findVS(Node[] activatedNodes)
    {
        DFResultSet.VertexState vs = super.findVS(activatedNodes);
        // Whatever vertex the nodes point at, the action works on the root of that result set.
        // IDs, size and entity therefore all belong to the root.
        return vs == null ? null : vs.getResultSet().getRootVertexState();
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        JButton approveButton = new JButton(NbBundle.getMessage(SaveAsListAction.class, "LBL_Ok"));
        DFEntity entity = vs.getVertex().getEntity();
        DFField idField = entity.getIdField();
        String msg = NbBundle.getMessage(SaveAsListAction.class, "MSG_StoringListValues");
        // The selected IDs are read now, before the dialog opens. They are used only if the panel
        // reports that not all values should be saved.
        List<? extends Comparable<?>> selectedIDs = getSelectedIdsSafely(msg, vs, findWidget(activatedNodes));
        SelectionDescription selection = getSelection(vs, findWidget(activatedNodes));
        // The panel receives the total size and the selected row count so it can offer the
        // all-or-selected choice.
        SaveAsListPanel panel = SaveAsListPanel.createForSaveAsList(idField, vs.getSize(),
                selection.getSelectedRowsCount());
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(SaveAsListAction.class, "TITLE_SaveAsList"), true,
                new Object[] { approveButton, DialogDescriptor.CANCEL_OPTION }, approveButton, 0, null, null, false);
        dd.setModal(true);
        if (DialogDisplayer.getDefault().notify(dd) == approveButton)
        {
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, false)
            {
                @Override
                public void phase1InRequestProcessor()
                {
                    // All IDs are read from the vertex state inside the runner, whereas selected
                    // IDs were fixed earlier.
                    List<? extends Comparable<?>> ids = panel.saveAllValues() ? vs.getIds() : selectedIDs;
                    // The ID values are converted into values of the field chosen in the panel, so
                    // a list on a non-ID field stores that field's values rather than raw IDs.
                    List<? extends Object> values = DIFUtilities.convertListValues(idField, panel.getField(), ids, false,
                            getEnvironment());
                    saveList(panel.getNewListName(), panel.saveAsTempList(), values, entity, panel.getField());
                }
            };
            runner.start();
        }
    }

    @Override
    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vertexState)
    {
        if (vertexState != null)
        {
            DFEntity entity = vertexState.getVertex().getEntity();
            String actionName = getClass().getSimpleName();
            // An empty root result set, with size 0, disables the action even when the other
            // checks pass.
            return super.enableAccordingToCurrentState(vertexState) && vertexState.getSize() > 0
                    && DIFUtilities.isItemActionEnabled(entity, actionName);
        }
        else
        {
            return false;
        }
    }

    /**
     * Shared by both save actions. It returns false without saving if the user declines the size
     * warning or the entity has no new-list type. A temporary list is added on the calling thread,
     * while a permanent list is created in a separate runner.
     */
    static boolean saveList(String name, boolean saveAsTempList, List<? extends Object> list, DFEntity entity,
            DFField field)
    {
        if (!confirmSaveIfSizeOverLimit(list))
        {
            return false;
        }
        if (saveAsTempList)
        {
            TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(entity);
            // Existing temporary list names are collected so the validator can normalize the
            // requested name against names already in use.
            List<String> usenNames = new ArrayList<>();
            for (TemporaryList t : container.getItems())
            {
                usenNames.add(t.getName());
            }
            DBNameUtils.DefaultValidator nameValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST,
                    usenNames.toArray(new String[0]), true);
            String newName = nameValidator.normalizeName(name);
            container.addList(list, newName);
        }
        else
        {
            String msg = NbBundle.getMessage(SaveAsListAction.class, "MSG_SavingListPermanent");
            // If the entity offers no new-list type, the method returns false before any runner
            // starts, and nothing is saved.
            DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(entity);
            if (nt == null)
            {
                return false;
            }
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, false)
            {
                @Override
                public void phase1InRequestProcessor()
                {
                    // The options are filled in on the runner's thread immediately before create,
                    // so the field, name and values all apply to this one creation.
                    DFNewTypeWellKnownOptions.NewList options = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
                    options.setField(field);
                    options.setNewDFItemNameSafe(name);
                    options.setValues(list);
                    nt.create(getEnvironment());
                }
            };
            runner.start();
        }
        // Returning true means the save went ahead. For a permanent list, creation is still
        // pending in its own runner when this returns.
        return true;
    }

    private static boolean confirmSaveIfSizeOverLimit(List<? extends Object> list)
    {
        // The comparison is strict. With a limit of 1000, a 1000-value list saves silently, while
        // 1001 values trigger the confirmation.
        int listSize = list.size();
        int maxSize = ListsManagementSettings.getMaxListSize();
        if (listSize > maxSize)
        {

            NotifyDescriptor.Confirmation nd = new NotifyDescriptor.Confirmation(
                    NbBundle.getMessage(SaveAsListAction.class, "WARNING_MaxListSizeExceeded", listSize, maxSize),
                    NbBundle.getMessage(SaveAsListAction.class, "TITLE_MaxListSizeExceeded"), NotifyDescriptor.YES_NO_OPTION,
                    NotifyDescriptor.QUESTION_MESSAGE);
            // Any answer other than Yes, including closing the dialog, counts as declining, so
            // saveList returns false.
            return DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.YES_OPTION;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        DFEntity entity = findEntity(activatedNodes);
        String actionName = getClass().getSimpleName();
        // This applies the same per-entity switch, keyed on the simple class name, as
        // PermanentListFromCurrentRsAction.
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

}
