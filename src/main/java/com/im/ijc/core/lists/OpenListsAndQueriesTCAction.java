/*
 * Opens the lists and queries window from a menu or toolbar. Its label comes from the bundle, and
 * it uses the window's icon. Performing it gets the single window through findInstance, then opens
 * and activates it.
 */
package com.im.ijc.core.lists;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class OpenListsAndQueriesTCAction extends AbstractAction {

    public OpenListsAndQueriesTCAction() {
        super(NbBundle.getMessage(OpenListsAndQueriesTCAction.class,
                "CTL_OpenListsAndQueriesTCAction"));
        putValue(
                "SmallIcon",
                new ImageIcon(ImageUtilities.loadImage(ListsTopComponent.ICON_PATH,
                                true)));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        TopComponent win = ListsTopComponent.findInstance();
        win.open();
        win.requestActive();
    }
}
