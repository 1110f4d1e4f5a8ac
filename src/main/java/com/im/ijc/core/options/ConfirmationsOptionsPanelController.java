/*
 * Connects the Confirmations panel to the options dialog. update loads the panel, applyChanges
 * stores it, and validity comes from the panel; isChanged always answers true, so every apply
 * writes the panel's values.
 */
package com.im.ijc.core.options;

/**
 * Controller of the Confirmations options page. The page reports no edits, so it always counts as
 * changed: applying writes the shown answers back to the settings.
 */
final class ConfirmationsOptionsPanelController extends PanelOptionsController<ConfirmationsPanel> {

    @Override
    protected ConfirmationsPanel createPanel() {
        return new ConfirmationsPanel(this);
    }

    @Override
    public void update() {
        getPanel().load();
    }

    @Override
    public void applyChanges() {
        getPanel().store();
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return true;
    }
}
