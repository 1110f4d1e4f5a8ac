/* Stand-in for the program's project module: the open-project action the module runs from
   "Actions/IJCProject/com-im-workbench-project-simpleview-OpenProjectAction.instance". */
package com.im.ijc.stubs.upper.project;

import java.io.File;
import java.io.IOException;
import javax.swing.JFileChooser;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

public final class OpenProjectAction extends CallableSystemAction {

    @Override
    public void performAction() {
        JFileChooser chooser = new JFileChooser(ProjectChooser.getProjectsFolder());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(getName());
        if (chooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            open(chooser.getSelectedFile());
        }
    }

    /** Opens the project in the folder as main project; tells the user when the folder is no project. */
    public static Project open(File dir) {
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(dir));
        Project p = null;
        try {
            p = fo == null ? null : ProjectManager.getDefault().findProject(fo);
        } catch (IOException ex) {
            p = null;
        }
        if (p == null) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(OpenProjectAction.class, "MSG_NotAProject", dir.getPath()),
                    NotifyDescriptor.WARNING_MESSAGE));
            return null;
        }
        OpenProjects.getDefault().open(new Project[]{p}, false);
        OpenProjects.getDefault().setMainProject(p);
        File parent = FileUtil.normalizeFile(dir).getParentFile();
        if (parent != null && parent.isDirectory()) {
            ProjectChooser.setProjectsFolder(parent);
        }
        return p;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenProjectAction.class, "CTL_OpenProject");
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
