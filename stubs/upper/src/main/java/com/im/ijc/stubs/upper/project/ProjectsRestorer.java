/* Stand-in for the program's project module: at start (layer Modules/Start) runs the start-page URL
   (url.StartupURLOpener) once the open projects are reopened. NetBeans' project UI module keeps the open projects in
   its preferences and reopens them when the main window is up. */
package com.im.ijc.stubs.upper.project;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;

public final class ProjectsRestorer implements Runnable {

    @Override
    public void run() {
        // not before the main window: the start's other jobs (importing an earlier user dir) may still set the projects
        WindowManager.getDefault().invokeWhenUIReady(() -> RequestProcessor.getDefault().post(() -> {
            try {
                OpenProjects.getDefault().openProjects().get();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(ProjectsRestorer.class.getName()).log(Level.INFO, "Open projects not reopened", ex);
            }
            new com.im.ijc.stubs.upper.url.StartupURLOpener().run();
        }));
    }
}
