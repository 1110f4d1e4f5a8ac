/*
 * Puts the closed-schema deletion message and its check box, both read from the resource bundle,
 * into the shared message-and-checkbox layout, and reports the check box state to the caller.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

/**
 * Confirmation body for deleting a schema connection whose schema is closed. When the checkbox is
 * ticked the schema is opened first so that its contents can be erased as well.
 */
class DeleteClosedSchemaPanel extends MessageCheckBoxPanel {

    public DeleteClosedSchemaPanel() {
        super(NbBundle.getMessage(DeleteClosedSchemaPanel.class, "TEXT_DeleteClosedSchema_Information"), // NOI18N
                NbBundle.getMessage(DeleteClosedSchemaPanel.class, "CHECK_DeleteClosedSchema_DeleteContents")); // NOI18N
    }

    /**
     * @return true if the user asked to delete the schema contents too, not only the connection
     */
    public boolean isDeleteEnabled() {
        // Reads the check box when called, so the caller must ask after the user has answered.
        return isChecked();
    }
}
