package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.print.PrinterJob;

import org.openide.text.PrintPreferences;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Our custom version of {@link org.openide.actions.PageSetupAction} which
 * shows the page dialog for the printer job provided by
 * {@link IJCCoreUtils.PrintUtilities} and stores the chosen page format.
 */
public final class PageSetupAction extends CallableSystemAction {

    /**
     * Menus show this action without an icon.
     */
    public PageSetupAction() {
        // see org.openide.util.actions.SystemAction.iconResource() javadoc for more details
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public synchronized void performAction() {
        PrinterJob printJob = IJCCoreUtils.PrintUtilities.getPrinterJob();
        // The dialog starts from the stored page format. PrinterJob.pageDialog returns the passed
        // format when the user cancels, so the stored setting is kept.
        PrintPreferences.setPageFormat(printJob.pageDialog(PrintPreferences.getPageFormat(printJob)));
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(PageSetupAction.class, "NAME_PageSetupAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(PageSetupAction.class);
    }
}
