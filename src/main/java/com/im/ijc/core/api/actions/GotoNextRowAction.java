/*
 * Steps the selection forward by one row, with a yellow icon on the root vertex and a green one
 * elsewhere.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

// this class is responsible for goto next row action
public class GotoNextRowAction extends AbstractGotoAction {

    public GotoNextRowAction() {
        super(false);
    }

    @Override
    protected int getDelta() {
        return 1;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GotoNextRowAction.class, "NAME_GoToNextRow");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/"
                + (isRootVertex() ? "gotonext-yellow.png" : "gotonext-green.png");
    }
}
