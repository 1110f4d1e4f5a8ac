/*
 * Prints through the print cookie that getFirstCookie returns for the selected nodes, using its
 * own icon and bundled name.
 */
package com.im.ijc.core.api.actions;

import org.openide.nodes.Node;

public class PrintAction extends AbstractPrintAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        getFirstCookie(activatedNodes).print();
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/print.png";
    }

    @Override
    public java.lang.String getName() {
        return org.openide.util.NbBundle.getMessage(PrintAction.class, "NAME_Print");
    }

}
