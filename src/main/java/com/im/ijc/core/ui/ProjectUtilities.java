/*
 * Checks a proposed file name in a fixed order: blank name, forbidden separators, missing target
 * folder, read-only folder, then an existing file of the same name. It returns the first problem
 * as a localized message, or null.
 */
package com.im.ijc.core.ui;

import org.openide.filesystems.FileObject;
import org.openide.util.NbBundle;

/**
 * Checks of names for new files in a project.
 */
public final class ProjectUtilities {

    private ProjectUtilities() {
    }

    /**
     * Tells whether a new file of the given name can be created.
     *
     * @param targetFolder folder the file goes to
     * @param folderName path of a subfolder of the target folder ("" for the target folder itself)
     * @param newObjectName name of the new file without extension
     * @param extension extension of the new file, may be empty
     * @param allowFileSeparator if true the name may contain '/' (a path below the folder)
     * @return message telling why the name cannot be used, or null if it can
     */
    public static String canUseFileName(FileObject targetFolder, String folderName, String newObjectName,
            String extension, boolean allowFileSeparator) {
        // A name of only whitespace counts as empty; the later checks use the name untrimmed.
        if (newObjectName == null || newObjectName.trim().isEmpty()) {
            return NbBundle.getMessage(ProjectUtilities.class, "MSG_ProjectUtilities_emptyName"); // NOI18N
        }
        // A backslash is always rejected, '/' only when paths are not allowed; "a/b" passes when
        // allowFileSeparator is true.
        if (newObjectName.indexOf('\\') >= 0 || (!allowFileSeparator && newObjectName.indexOf('/') >= 0)) {
            return NbBundle.getMessage(ProjectUtilities.class, "MSG_ProjectUtilities_invalidName", newObjectName); // NOI18N
        }
        if (targetFolder == null || !targetFolder.isFolder()) {
            return NbBundle.getMessage(ProjectUtilities.class, "MSG_ProjectUtilities_noFolder"); // NOI18N
        }
        // A subfolder that does not exist yet gives null; the read-only and existence checks are
        // then skipped and the name is accepted.
        FileObject folder = folderName == null || folderName.isEmpty() ? targetFolder : targetFolder.getFileObject(folderName);
        if (folder != null && !folder.canWrite()) {
            return NbBundle.getMessage(ProjectUtilities.class, "MSG_ProjectUtilities_readOnly", folder.getPath()); // NOI18N
        }
        // The name "report" with extension "txt" gives "report.txt"; a null or empty extension
        // leaves "report".
        String fileName = extension == null || extension.isEmpty() ? newObjectName : newObjectName + "." + extension; // NOI18N
        // When '/' is allowed, a name such as "a/b" is looked up as a relative path below the
        // folder.
        if (folder != null && folder.getFileObject(fileName) != null) {
            return NbBundle.getMessage(ProjectUtilities.class, "MSG_ProjectUtilities_exists", fileName); // NOI18N
        }
        return null;
    }
}
