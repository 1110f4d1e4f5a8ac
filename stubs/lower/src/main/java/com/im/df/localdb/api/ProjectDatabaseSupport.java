/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.localdb.api;

import java.io.File;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public final class ProjectDatabaseSupport {

    /** The folder that marks a project folder. */
    private static final String CONFIG_DIR = ".config";

    private ProjectDatabaseSupport() {
    }

    /**
     * The project database of the project holding the file (or of the project folder itself).
     * @return null when the file is not on disk or not inside a project
     */
    public static ProjectDatabase findProjectDatabase(FileObject fo) {
        File f = fo == null ? null : FileUtil.toFile(fo);
        for (; f != null; f = f.getParentFile()) {
            if (new File(f, CONFIG_DIR).isDirectory()) {
                return new ProjectDatabase(f);
            }
        }
        return null;
    }
}
