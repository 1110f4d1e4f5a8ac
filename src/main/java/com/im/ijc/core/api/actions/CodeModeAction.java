package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.ViewMode;

/**
 * Action for switching view to code mode.
 */
public final class CodeModeAction extends AbstractViewModeAction {

    /**
     * Default constructor.
     */
    public CodeModeAction() {
        // The key names the menu item. The action is enabled only if a visible view supports CODE.
        super("NAME_CodeModeAction", ViewMode.CODE);
    }
}
