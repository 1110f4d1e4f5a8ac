/* Stand-in for the program's project module: the data of the template "Templates/Project/General/LocalDbProject.html"
   (attribute "project_data", an archive that DefaultSchemaSelector.createProject unpacks into the new project folder). */
package com.im.ijc.stubs.upper.project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public final class ProjectTemplate {

    public static final String TEMPLATE = "Templates/Project/General/LocalDbProject.html";
    public static final String ATTR_PROJECT_DATA = "project_data";

    private ProjectTemplate() {
    }

    /** Layer "methodvalue" of the attribute project_data: an archive holding the empty ".config/" folder. */
    public static URL projectData() {
        return ProjectTemplate.class.getResource("LocalDbProject.zip");
    }

    /** Makes a project in the folder the way the module's DefaultSchemaSelector does, and opens it as main project. */
    static Project createAndOpen(File dir) throws IOException {
        File target = FileUtil.normalizeFile(dir);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create folder " + target);
        }
        FileObject targetDir = FileUtil.toFileObject(target);
        FileObject template = FileUtil.getConfigFile(TEMPLATE);
        URL data = template != null ? (URL) template.getAttribute(ATTR_PROJECT_DATA) : projectData();
        try (InputStream is = data.openStream()) {
            FileUtil.extractJar(targetDir, is);
        }
        Project p = ProjectManager.getDefault().findProject(targetDir);
        if (p == null) {
            throw new IOException("Not a project folder: " + target);
        }
        OpenProjects.getDefault().open(new Project[]{p}, false);
        OpenProjects.getDefault().setMainProject(p);
        return p;
    }
}
