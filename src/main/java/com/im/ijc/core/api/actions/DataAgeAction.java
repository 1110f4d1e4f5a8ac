package com.im.ijc.core.api.actions;

import java.awt.Component;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

/**
 * Toolbar action that will present to user the age of the data tree data.
 * The age is reset when IDs change.
 */
public class DataAgeAction extends CallableSystemAction {

    public Component getToolbarPresenter() {
        // Each call creates a new label with its own timer.
        return new DataAgeLabel().getComponent();
    }

    @Override
    public void performAction() {
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
