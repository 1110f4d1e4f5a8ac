/*
 * Action whose name and icon come from the bundle and resources. Invoking it opens the window
 * returned by UserListTopComponent.findInstance and makes that window the active one.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.ui.UserListTopComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class UserListAction extends AbstractAction {
    public UserListAction() {
	super(NbBundle.getMessage(UserListAction.class, "CTL_UserListAction"));
	putValue(SMALL_ICON, new ImageIcon(ImageUtilities.loadImage("com/im/ijc/core/resources/users.png", true)));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
	final TopComponent win = UserListTopComponent.findInstance();
	win.open();
	win.requestActive();
    }
}
