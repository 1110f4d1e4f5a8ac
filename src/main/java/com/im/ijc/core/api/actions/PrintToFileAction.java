package com.im.ijc.core.api.actions;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Prints to file of the view in view's media.
 */
public class PrintToFileAction extends AbstractPrintAction {

	protected void performAction(Node[] activatedNodes) {
		getFirstCookie(activatedNodes).printToFile();
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(PrintToFileAction.class, "NAME_PrintToFile");
	}

}
