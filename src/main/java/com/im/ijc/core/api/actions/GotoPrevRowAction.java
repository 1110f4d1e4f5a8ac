/*
 * Steps the selection back by one row (delta -1); the icon is yellow for the root vertex and green
 * otherwise.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

// this action enables transition to previous data row
public class GotoPrevRowAction extends AbstractGotoAction {

    public GotoPrevRowAction() {
        super(false);
    }

    @Override
    protected int getDelta() {
        return -1;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GotoPrevRowAction.class, "NAME_GoToPrevRow");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/"
                + (isRootVertex() ? "gotoprevious-yellow.png" : "gotoprevious-green.png");
    }
}
