/*
 * Opens the single shared query window and gives it focus, running synchronously on the calling
 * thread.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.query.QueryTC;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

public class ShowQueryAction extends CallableSystemAction {

    @Override
    public void performAction() {
        QueryTC queryTC = QueryTC.getInstance();
        // Opening first ensures the window is showing before it is made active.
        queryTC.open();
        queryTC.requestActive();        
    }

    public String getName() {
        return NbBundle.getMessage(ShowQueryAction.class, "LBL_QueryAction");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/query.png";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean asynchronous() {
        return false;
    }

}
