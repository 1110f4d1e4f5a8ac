/* Stand-in for the program's project module: "New project" (a folder with the LocalDbProject template's data). */
package com.im.ijc.stubs.upper.project;

import java.io.IOException;
import javax.swing.JFileChooser;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

public final class NewProjectAction extends CallableSystemAction {

    @Override
    public void performAction() {
        JFileChooser chooser = new JFileChooser(ProjectChooser.getProjectsFolder());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(getName());
        if (chooser.showSaveDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            try {
                ProjectTemplate.createAndOpen(chooser.getSelectedFile());
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewProjectAction.class, "CTL_NewProject");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
