/*
 * Switches open view windows into one fixed view mode chosen by a subclass, and reads the menu
 * label from the bundle key that subclass passes in. isEnabled and performAction both scan the
 * components in the view registry. The action is offered when at least one visible component can
 * switch modes and lists the mode. Running it queues a mode switch on the Swing event thread for
 * each visible component that lists the mode.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewMode;

import java.util.Collection;

import javax.swing.SwingUtilities;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Action abstract class for creation of actions changing modes between different modes of a view.
 */
public class AbstractViewModeAction extends CallableSystemAction {

    private final ViewMode viewMode;
    private final String bundleName;

    /**
     * Package-private, so only classes in this package can define a mode action; bundleName is a
     * key that getName looks up in this class's bundle.
     */
    AbstractViewModeAction(String bundleName, ViewMode viewMode) {
        this.viewMode = viewMode;
        this.bundleName = bundleName;
    }

    @Override
    public void performAction() {
        Collection<AbstractViewTopComponent> allTCs = AbstractViewTopComponent.getViewRegistry().getAllTCs();
        for (final AbstractViewTopComponent tc : allTCs) {
            if (tc.isVisible()) {
                for (ViewMode mode : tc.getSupportedModes()) {
                    if (viewMode == mode) {
                        // The switch is posted to the event queue rather than done inside the
                        // loop, so each matching component gets its own deferred switch after the
                        // scan ends.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                tc.switchToMode(viewMode);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(AbstractViewModeAction.class, bundleName);
    }

    @Override
    public boolean isEnabled() {


        Collection<AbstractViewTopComponent> allTCs = AbstractViewTopComponent.getViewRegistry().getAllTCs();
        for (AbstractViewTopComponent tc : allTCs) {
            // Unlike performAction, this check also requires canSwitchModes, so the action stays
            // disabled while no visible component allows switching.
            if (tc.isVisible() && tc.canSwitchModes()) {
                for (ViewMode mode : tc.getSupportedModes()) {
                    if (viewMode == mode) {
                        return true;
                    }
                }
            }
        }
        return false;


    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // hide the icon in menus
        putValue("noIconInMenu", Boolean.TRUE); // NOI18N
    }
}
