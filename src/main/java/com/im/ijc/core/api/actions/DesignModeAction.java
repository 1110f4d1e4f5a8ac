/*
 * Action that switches views to ViewMode.DESIGN, with its label taken from a bundle key.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.ViewMode;

public final class DesignModeAction extends AbstractViewModeAction
{

    public DesignModeAction()
    {
        super("NAME_DesignModeAction", ViewMode.DESIGN);
    }
}
