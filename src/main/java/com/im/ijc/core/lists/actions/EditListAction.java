/*
 * Opens the list values editor for the selected list, trying a permanent list first and a
 * temporary one second. The action is enabled only when the inherited checks pass and the first
 * node's schema allows data export.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.lists.edit.ListValuesEditor;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public final class EditListAction extends AbstractListAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        DFList permanentList = tryToGetPermanentList(activatedNodes);
        // If neither kind of list is found, nothing happens.
        if (permanentList != null) {
            ListValuesEditor.editList(permanentList);
        } else {
            TemporaryList temporaryList = tryToGetTemporaryList(activatedNodes);
            if (temporaryList != null) {
                ListValuesEditor.editList(temporaryList);
            }
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(EditListAction.class, "NAME_EditList");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/editList.png";
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            // Editing uses the same export-data permission check as ExportListAction; a node
            // without a SchemaProviderCookie disables the action.
            SchemaProviderCookie schemaCookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
            if (schemaCookie != null) {
                DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
                return AccessControls.canExportData(schema);
            }
        }
        return false;
    }
}
