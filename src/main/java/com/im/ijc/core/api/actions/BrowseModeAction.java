package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.ViewMode;

/**
 * Action for switching view to browse mode.
 */
public class BrowseModeAction extends AbstractViewModeAction {

    /**
     * Default constructor.
     */
    public BrowseModeAction() {
        // The key names the menu item. The action is enabled only if a visible view supports
        // BROWSE.
        super("NAME_BrowseModeAction", ViewMode.BROWSE);
    }
}
