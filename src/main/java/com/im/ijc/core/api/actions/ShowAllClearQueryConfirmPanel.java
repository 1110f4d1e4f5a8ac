/*
 * Passes the bundle's question text and its remember check box text to the shared
 * message-and-checkbox layout; the caller reads the check box state through
 * isRememberDecisionChecked.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

/**
 * Body of the question asked before all data are shown: the working query is either cleared or
 * kept. The checkbox lets the user remember the answer so the question is not asked again.
 */
final class ShowAllClearQueryConfirmPanel extends MessageCheckBoxPanel {

    public ShowAllClearQueryConfirmPanel() {
        super(NbBundle.getMessage(ShowAllClearQueryConfirmPanel.class, "TEXT_ShowAllClearQuery_Question"), // NOI18N
                NbBundle.getMessage(ShowAllClearQueryConfirmPanel.class, "CHECK_ShowAllClearQuery_Remember")); // NOI18N
    }

    public boolean isRememberDecisionChecked() {
        return isChecked();
    }
}
