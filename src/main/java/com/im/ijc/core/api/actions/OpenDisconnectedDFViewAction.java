/*
 * Swing action, built for one view and one result set, that opens that view through the view
 * registry. Its label and small icon are loaded from bundled resources when the action is
 * constructed.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.ImageUtilities;

public class OpenDisconnectedDFViewAction extends AbstractAction {

    private final DFView view;
    private final DFResultSet resultSet;

    public OpenDisconnectedDFViewAction(DFView view, DFResultSet resultSet) {
        super(org.openide.util.NbBundle.getMessage(OpenDisconnectedDFViewAction.class, "NAME_openDisconnectedDFView"));
        this.putValue(Action.SMALL_ICON, ImageUtilities.loadImageIcon("com/im/ijc/core/resources/actions/OpenDisconnectedDFViewAction.png", true));
        this.view = view;
        this.resultSet = resultSet;
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Each invocation hands the registry the result of resultSet.createCopy(), not the stored
        // result set itself.
        AbstractViewTopComponent.getViewRegistry().open(view, resultSet.createCopy());
    }

}
