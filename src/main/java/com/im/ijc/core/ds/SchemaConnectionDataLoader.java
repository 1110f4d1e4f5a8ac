/*
 * Recognizes a schema connection stored as a folder plus a sibling "ijs" file with the same base
 * name, and groups them into one SchemaConnectionDataObject. The folder is the primary entry and
 * the file is the secondary entry. findPrimaryFile maps the folder to itself, and maps its "ijs"
 * file, or an obsolete "wbs" file that has an "ijs" brother, to that folder. findDirBrother
 * locates the sibling file for a folder.
 */
package com.im.ijc.core.ds;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.FileEntry;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;

public final class SchemaConnectionDataLoader extends MultiFileLoader {

    /**
     * Required for actions.
     */
    private static final String REQUIRED_MIME = "text/x-ijc-schema";

    static final String FILE_EXT = "ijs";

    private static final String OBSOLETE_EXT = "wbs";

    public SchemaConnectionDataLoader() {
        super("com.im.ijc.core.ds.SchemaConnectionDataObject");
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException {
        return new SchemaConnectionDataObject(primaryFile, findDirBrother(primaryFile, FILE_EXT), this);
    }

    private static FileObject findDirBrother(FileObject fo, String findExt) {
        String ext = fo.getExt();

        FileObject brother;
        // A folder whose name has an extension, such as "a.b", is matched by its full name, giving
        // "a.b.ijs". Otherwise FileUtil.findBrother looks for the same base name with FILE_EXT.
        if (ext != null && !"".equals(ext)) {
            brother = fo.getParent().getFileObject(fo.getNameExt(), findExt);
        } else {
            brother = FileUtil.findBrother(fo, FILE_EXT);
        }

        return brother;
    }

    @Override
    protected FileObject findPrimaryFile(FileObject fo) {
        if (fo.isFolder()) {
            FileObject brother = findDirBrother(fo, FILE_EXT);
            if (brother != null) {
                return fo;
            }
        } else {
            // processing files
            if (OBSOLETE_EXT.equals(fo.getExt()) && FileUtil.findBrother(fo, FILE_EXT) != null) {
                return FileUtil.findBrother(fo, null);
            } else if (FILE_EXT.equals(fo.getExt())) {
                // An "ijs" file belongs to the group only if its extensionless brother exists and
                // is a folder.
                FileObject dir = FileUtil.findBrother(fo, null);
                if (dir != null && dir.isFolder()) {
                    return dir;
                }
            }
        }

        // Returning null tells the loader framework this file is not recognized here.
        return null;
    }

    @Override
    protected String actionsContext() {
        // Actions are looked up under a folder named after the MIME type.
        return "Loaders/" + SchemaConnectionDataLoader.REQUIRED_MIME + "/Actions";
    }

    @Override
    protected MultiDataObject.Entry createSecondaryEntry(MultiDataObject obj, FileObject secondaryFile) {
        return new FileEntry(obj, secondaryFile);
    }

    @Override
    protected MultiDataObject.Entry createPrimaryEntry(MultiDataObject obj, FileObject primaryFile) {
        // The primary is a folder, so it needs FileEntry.Folder rather than a plain FileEntry.
        return new FileEntry.Folder(obj, primaryFile);
    }

}
