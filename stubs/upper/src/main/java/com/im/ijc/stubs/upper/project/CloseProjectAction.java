/* Stand-in for the program's project module: closes a project (its views close through the core module's own check). */
package com.im.ijc.stubs.upper.project;

import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.util.NbBundle;

final class CloseProjectAction extends AbstractAction {

    private final IjcProject project;

    CloseProjectAction(IjcProject project) {
        super(NbBundle.getMessage(CloseProjectAction.class, "CTL_CloseProject"));
        this.project = project;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        OpenProjects.getDefault().close(new Project[]{project});
    }
}
