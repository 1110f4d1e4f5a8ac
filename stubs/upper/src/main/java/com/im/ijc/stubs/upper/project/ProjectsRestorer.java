/* Stand-in for the program's project module: keeps the list of open projects in the preferences and reopens them
   at start (layer Modules/Start); then runs the start-page URL (url.StartupURLOpener). */
package com.im.ijc.stubs.upper.project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbPreferences;

public final class ProjectsRestorer implements Runnable {

    private static final String KEY = "openProjects";

    @Override
    public void run() {
        Preferences prefs = NbPreferences.forModule(ProjectsRestorer.class);
        List<Project> projects = new ArrayList<>();
        for (String path : prefs.get(KEY, "").split("\n")) {
            FileObject fo = path.isEmpty() ? null : FileUtil.toFileObject(new File(path));
            try {
                Project p = fo == null ? null : ProjectManager.getDefault().findProject(fo);
                if (p != null) {
                    projects.add(p);
                }
            } catch (IOException | IllegalArgumentException ex) {
                // a folder that is no longer a project is dropped
            }
        }
        OpenProjects.getDefault().open(projects.toArray(new Project[0]), false);
        OpenProjects.getDefault().addPropertyChangeListener(evt -> {
            if (OpenProjects.PROPERTY_OPEN_PROJECTS.equals(evt.getPropertyName())) {
                StringBuilder sb = new StringBuilder();
                for (Project p : OpenProjects.getDefault().getOpenProjects()) {
                    File f = FileUtil.toFile(p.getProjectDirectory());
                    if (f != null) {
                        sb.append(f.getPath()).append('\n');
                    }
                }
                prefs.put(KEY, sb.toString());
            }
        });
        new com.im.ijc.stubs.upper.url.StartupURLOpener().run();
    }
}
