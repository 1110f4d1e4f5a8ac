/*
 * Shows the given FieldSelectorPanel in an OK/Cancel dialog titled with the action's name. On OK
 * it passes the chosen fields to the supplied function; the Node that the function returns is not
 * used here.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Function;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.FieldSelectorPanel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Action for opening field selector panel. The chosen fields are passed to
 * fieldsToNodeFunction.
 */
public class OpenFieldSelectorAction extends AbstractAction {

    private final String name;
    private final FieldSelectorPanel fieldSelector;
    private final Function<List<? extends DFField>, Node> fieldsToNodeFunction;

    public OpenFieldSelectorAction(String name, FieldSelectorPanel fieldSelector, Function<List<? extends DFField>, Node> fieldsToNodeFunction) {
        this.name = name;
        this.fieldSelector = fieldSelector;
        this.fieldsToNodeFunction = fieldsToNodeFunction;
        // The menu label is the bundled open text plus a space and the name, while the dialog
        // title is the bare name.
        putValue(NAME, NbBundle.getMessage(OpenFieldSelectorAction.class, "LBL_Open") + " " + name);
    }

    public void actionPerformed(ActionEvent e) {
        JButton approveButton = new JButton(NbBundle.getMessage(OpenFieldSelectorAction.class, "LBL_Ok"));
        approveButton.setName("OK");
        // The OK button is handed to the panel's disableForEmptySelection before the dialog opens.
        fieldSelector.disableForEmptySelection(approveButton);

        Object retValue = Dialogs.displayOkCancel(fieldSelector,
                name,
                approveButton, JOptionPane.DEFAULT_OPTION, null);

        // Only the custom OK button counts as approval. Cancelling or closing the dialog returns
        // some other value, and nothing is applied.
        if (retValue == approveButton) {
            fieldsToNodeFunction.apply(fieldSelector.getChosenFields());
        }
    }

}
