/* Stand-in for the program's project module: the project type of a folder holding ".config/" (the schema connections). */
package com.im.ijc.stubs.upper.project;

import java.io.IOException;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;

/** Registered in the default Lookup (META-INF/services/org.netbeans.spi.project.ProjectFactory). */
public final class IjcProjectFactory implements ProjectFactory {

    public static final String CONFIG_DIR = ".config";

    @Override
    public boolean isProject(FileObject dir) {
        FileObject config = dir.getFileObject(CONFIG_DIR);
        return config != null && config.isFolder();
    }

    @Override
    public Project loadProject(FileObject dir, ProjectState state) throws IOException {
        return isProject(dir) ? new IjcProject(dir) : null;
    }

    @Override
    public void saveProject(Project project) throws IOException {
        // nothing to save: a project is its folder
    }
}
