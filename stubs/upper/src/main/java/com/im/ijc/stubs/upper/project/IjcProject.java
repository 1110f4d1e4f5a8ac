/* Stand-in for the program's project module: a project folder holding ".config/" with the schema connections. */
package com.im.ijc.stubs.upper.project;

import java.beans.PropertyChangeListener;
import javax.swing.Icon;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.openide.filesystems.FileObject;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class IjcProject implements Project {

    static final String ICON = "com/im/ijc/stubs/upper/project/project.gif";

    private final FileObject dir;
    private final Lookup lookup;

    IjcProject(FileObject dir) {
        this.dir = dir;
        this.lookup = Lookups.fixed(this, new Info(), new IjcLogicalView(this));
    }

    @Override
    public FileObject getProjectDirectory() {
        return dir;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /** The folder holding the schema connections, or null when it is gone. */
    public FileObject getConfigFolder() {
        return dir.getFileObject(IjcProjectFactory.CONFIG_DIR);
    }

    @Override
    public String toString() {
        return "IjcProject[" + dir.getPath() + "]";
    }

    private final class Info implements ProjectInformation {

        @Override
        public String getName() {
            return dir.getNameExt();
        }

        @Override
        public String getDisplayName() {
            return dir.getNameExt();
        }

        @Override
        public Icon getIcon() {
            return ImageUtilities.loadImageIcon(ICON, false);
        }

        @Override
        public Project getProject() {
            return IjcProject.this;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }
}
