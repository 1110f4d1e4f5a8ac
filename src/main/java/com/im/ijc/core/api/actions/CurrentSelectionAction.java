package com.im.ijc.core.api.actions;

import java.awt.Component;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Toolbar action presenting the current selection of the active vertex state
 * in a text field where the user can type a new selection.
 */
public class CurrentSelectionAction extends CallableSystemAction {

    @Override
    public Component getToolbarPresenter() {
        // Each call builds a new, independent text field.
        CurrentSelectionTextField cstf = new CurrentSelectionTextField();
        return cstf.getComponent();
    }

    /**
     * The selection is applied by the text field's Enter handling, so invoking the action itself
     * has no effect.
     */
    @Override
    public void performAction() {
        // no op
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CurrentSelectionAction.class, "NAME_CurrentSelectionAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
