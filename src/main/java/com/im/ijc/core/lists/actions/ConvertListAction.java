/*
 * Converts the values of the list on the selected node from one field of its entity to another
 * field, and saves the result as a new permanent or temporary list. performAction picks the source
 * field, shows a modal dialog for the target field and list name, and then hands off to saveList.
 * saveList saves the values directly when both fields are the same. Otherwise it converts them in
 * a background runner: phase1InRequestProcessor computes the converted values, and phase2InAWT
 * reads them and saves them.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class ConvertListAction extends AbstractListAction {

    @Override
    public String getName() {
        return NbBundle.getMessage(ConvertListAction.class, "NAME_ConvertList");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/ConvertList.png"; // NOI18N
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{PermanentListCookie.class,
                    TemporaryListCookie.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {

        // Only the first activated node is read; its list supplies the entity, the display name
        // and the values to convert.
        GenericListCookie cake = activatedNodes[0].getCookie(GenericListCookie.class);

        DFEntity entity = cake.getEntity();
        List srcList = cake.getValues();

        // The default source is the entity id field, which is the field CreateListAction gives
        // temporary lists; a permanent list replaces it with the field the list was stored on.
        DFField srcField = entity.getIdField();

        PermanentListCookie cakePerm = activatedNodes[0].getCookie(PermanentListCookie.class);
        if (cakePerm != null) {
            srcField = cakePerm.getItem().getField();
        }

        // If no target fields exist => don't display the dialog
        if (entity.getFields().getItems().size() <= 1) {
            return;
        }

        // The last argument tells the panel whether the source is a permanent list.
        SaveAsListPanel panel = SaveAsListPanel.createForConvertList(srcField, cake.getName(), cakePerm != null);

        // This custom button is passed both as an option and as the default value, and its
        // identity is compared with the result of notify below.
        JButton approveButton = new JButton(NbBundle.getMessage(ConvertListAction.class, "LBL_Convert"));

        DialogDescriptor dd = new DialogDescriptor(
                panel,
                NbBundle.getMessage(ConvertListAction.class, "TITLE_ConvertList"),
                true,
                new Object[]{approveButton, DialogDescriptor.CANCEL_OPTION},
                approveButton,
                DialogDescriptor.DEFAULT_ALIGN,
                null,
                null,
                false);

        dd.setModal(true);
        // Any other result, such as cancel or closing the dialog, leaves everything unchanged.
        if (DialogDisplayer.getDefault().notify(dd) == approveButton) {
            DFField targetField = panel.getField();

            // A temporary result is always stored against the id field, so the field chosen in the
            // panel is overridden; if the source is also the id field, saveList then saves without
            // converting.
            if (panel.saveAsTempList()) {
                targetField = entity.getIdField();
            }

            // The boolean returned by saveList is not used here.
            saveList(srcField, targetField, panel.getNewListName(),
                    panel.saveAsTempList(),
                    srcList);
        }
    }

    @Override
    protected boolean enableForReadOnlyLists() {
        // Conversion only reads the source list and writes a new list, so read-only sources are
        // accepted.
        return true;
    }

    @Override
    protected boolean enableForListsForCalcFields() {
        return false;
    }

    /**
     * Returns false when nothing was saved: an empty list, or a save the user declined. A
     * conversion goes on in the background and returns true once started.
     */
    public static boolean saveList(
            final DFField srcField,
            final DFField targetField,
            String name,
            final boolean saveAsTempList,
            final List list) {

        // Both fields must belong to the same entity; this is checked only when assertions are
        // enabled.
        assert srcField.getEntity().equals(targetField.getEntity());

        // A null name is replaced by a generated one; the variable is final so the anonymous
        // runner below can capture it.
        final String newName =
                name != null ? name : IJCCoreUtils.generateNewListName();

        // With identical fields no conversion is needed, and the result of
        // SaveAsListAction.saveList is returned as is.
        if (srcField.equals(targetField)) {
            // An empty list is reported to the user and nothing is saved.
            if (list.isEmpty()) {
                notifyAboutEmptyList();
                return false;
            }

            return SaveAsListAction.saveList(newName, saveAsTempList, list, targetField.getEntity(), targetField);
        } else {

            String msg = NbBundle.getMessage(ConvertListAction.class, "MSG_ConvertingList");

            UIBackgroundRunnerRO convertRunner = new UIBackgroundRunnerRO(msg, true) {

                // Holds the converted values between the two phases: written in
                // phase1InRequestProcessor and read in phase2InAWT, so the second phase relies on
                // the first having completed.
                private List nList;

                @Override
                public void phase1InRequestProcessor() {
                    // Maps each source value from srcField onto targetField values, using the
                    // runner's environment.
                    nList =
                            DIFUtilities.convertListValues(srcField, targetField, list, false, getEnvironment());
                }

                @Override
                public void phase2InAWT() {
                    // The conversion may produce no values; the user is then told, and no list is
                    // created.
                    if (nList.isEmpty()) {
                        notifyAboutEmptyList();
                        return;
                    }

                    // The outcome of this save cannot reach the caller, because saveList has
                    // already returned true.
                    SaveAsListAction.saveList(newName, saveAsTempList, nList, targetField.getEntity(), targetField);
                }
            };

            convertRunner.start();
            // true means only that the conversion has started, not that a list was saved.
            return true;
        }
    }

    /**
     * Both the direct path and the converting path use this method, so an empty result shows the
     * same message on either path.
     */
    private static void notifyAboutEmptyList() {
        Dialogs.showInfo(NbBundle.getMessage(ConvertListAction.class, "MSG_ConvertedListEmpty"));
    }
}
