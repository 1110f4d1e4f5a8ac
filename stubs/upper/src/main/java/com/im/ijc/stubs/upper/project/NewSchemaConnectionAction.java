/* Stand-in for the program's project module: "New schema connection" on a project node, running the schema templates' wizards. */
package com.im.ijc.stubs.upper.project;

import java.awt.event.ActionEvent;
import java.io.IOException;
import javax.swing.AbstractAction;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.TemplateWizard;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Shows the templates of the config folder "Templates/IJC" (the schema templates the core module registers with their
 * wizard iterators) and instantiates the chosen one into the project's ".config" folder. The wizard carries the
 * project under the key "project", as {@code Templates.getProject} reads it.
 */
final class NewSchemaConnectionAction extends AbstractAction {

    private final IjcProject project;

    NewSchemaConnectionAction(IjcProject project) {
        super(NbBundle.getMessage(NewSchemaConnectionAction.class, "CTL_NewSchemaConnection"));
        this.project = project;
    }

    @Override
    public boolean isEnabled() {
        return project.getConfigFolder() != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            TemplateWizard wizard = new TemplateWizard();
            wizard.putProperty("project", project);
            FileObject templates = FileUtil.getConfigFile("Templates/IJC");
            if (templates == null) {
                templates = FileUtil.getConfigFile("Templates");
            }
            if (templates != null) {
                wizard.setTemplatesFolder(DataFolder.findFolder(templates));
            }
            wizard.instantiate(DataFolder.findFolder(project.getConfigFolder()));
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
