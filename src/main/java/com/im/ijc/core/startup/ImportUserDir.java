/*
 * Copies settings from an old user directory into the current configuration, once. doImport marks
 * the import done, asks the user unless unitTesting is set, then runs importPreferences,
 * importProjects and importLayer in that order. Preference files named in a mapping resource are
 * copied into the module preferences of the class each maps to; open-project URLs are copied
 * unless they point inside the old directory; and system filesystem paths listed in a text
 * resource are copied recursively from the old config folder to the config root. Errors are logged
 * rather than thrown.
 */
package com.im.ijc.core.startup;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.URLMapper;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Imports settings from an old user dir into the current one: mapped preferences,
 * open projects and the system filesystem files listed in a resource file.
 * The import runs only once.
 */
final class ImportUserDir {
    /**
     * Resource beside this class listing system filesystem paths to copy, one per line.
     */
    private static final String SFS_FILES_FOR_IMPORT_NAME = "sfsFilesForImport.txt";
    private static final Logger LOGGER = Logger.getLogger(ImportUserDir.class.getName());

    /**
     * The old user directory; every source path is resolved under its config folder.
     */
    private final File userDir;

    /**
     * Resource mapping old preference file paths, relative to config/Preferences, to a class whose
     * module preferences receive the values.
     */
    private static final String PREFERENCES_MAPPING = "preferencesMapping.properties";

    private static final String IMPORT_DONE = "ImportUserDir.importDone";

    /**
     * When true, doImport skips the confirmation dialog and imports straight away.
     */
    boolean unitTesting;

    ImportUserDir(File userDir) {
        this.userDir = userDir;
    }

    private static Preferences getPreferences() {
        return NbPreferences.forModule(ImportUserDir.class);
    }

    /**
     * Main method, showing a Yes/No dialog and migrating old user dir to new user dir
     */
    void doImport() {
        if (getPreferences().getBoolean(IMPORT_DONE, false)) {
            return;
        }

        // Set before asking, so answering No, or a failure later on, still keeps the question from
        // appearing again.
        getPreferences().putBoolean(IMPORT_DONE, true);

        if (!unitTesting) {
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(
                    NbBundle.getMessage(ImportUserDir.class, "ImportUserDir.msg.question"),
                    NbBundle.getMessage(ImportUserDir.class, "ImportUserDir.lbl.ImportSettingsDialog"),
                    NotifyDescriptor.YES_NO_OPTION);

            DialogDisplayer.getDefault().notify(nd);

            // Any answer other than Yes, including closing the dialog, stops here with nothing
            // imported.
            if (nd.getValue() != NotifyDescriptor.YES_OPTION) {
                return;
            }
        }

        // Each step catches and logs its own I/O and class-loading errors, so one failing does not
        // skip the next.
        importPreferences();
        importProjects();
        importLayer();
    }

    private void importLayer() {
        //copy the listed files from the old userdir's config folder:
        File oldSfsRoot = new File(userDir, "config");

        if(!oldSfsRoot.exists()){
            return;
        }

        // Mounting the old folder as a LocalFileSystem gives FileObject access to it for the copy.
        LocalFileSystem oldSfs = new LocalFileSystem();

        try {
            oldSfs.setRootDirectory(oldSfsRoot);

            for (String path : getFilesToCopy()) {
                copySystemfsPath(path, oldSfs.getRoot());
            }
        } catch (PropertyVetoException | IOException pve) {
            LOGGER.log(Level.SEVERE, pve.getMessage(), pve);
        }
    }

    /**
     * Recurses through folders, creating each child in the target as a folder or a data file to
     * match the source, and copies file content while holding a lock on the target.
     */
    private void copyFile(FileObject srcFo, FileObject targetFo) throws IOException {
        if (srcFo.isFolder()) {
            for (FileObject subSrcFo : srcFo.getChildren()) {
                FileObject subTargetFo = subSrcFo.isFolder() ? FileUtil.createFolder(targetFo, subSrcFo.getNameExt()) : FileUtil.createData(targetFo, subSrcFo.getNameExt());
                copyFile(subSrcFo, subTargetFo);
            }
        } else {
            FileLock lock = targetFo.lock();
            try (InputStream is = srcFo.getInputStream();
                    OutputStream os = targetFo.getOutputStream(lock)) {
                FileUtil.copy(is, os);
            } finally {
                // Resources close before this finally block runs, so the lock is released after
                // the output stream is closed.
                lock.releaseLock();
            }
        }
        // Runs for folders as well as files, so attributes are carried over at every level.
        FileUtil.copyAttributes(srcFo, targetFo);
    }

    private void copyPreferences(Properties oldPrefs, Preferences preferencies) {
        // Non-String keys are skipped, and existing values with the same name are overwritten.
        for (Object key : oldPrefs.keySet()) {
            if (key instanceof String) {
                String name = (String) key;
                String value = oldPrefs.getProperty(name);
                preferencies.put(name, value);
            }
        }
    }

    private void copySystemfsPath(String path, FileObject oldFile) throws IOException {
        FileObject srcFo = oldFile.getFileObject(path);
        // Paths absent from the old config folder are skipped without logging.
        if (srcFo != null && srcFo.isValid()) {

            FileObject root = FileUtil.getConfigRoot();
            // The target sits at the same relative path under the current config root.
            FileObject targetFo = srcFo.isFolder() ? FileUtil.createFolder(root, path) : FileUtil.createData(root, path);
            copyFile(srcFo, targetFo);
        }
    }

    private List<String> getFilesToCopy() throws IOException {
        // One path per line, relative to the old config root. Every line is used as is; blank ones
        // are skipped.
        InputStream is = getClass().getResourceAsStream(SFS_FILES_FOR_IMPORT_NAME);
        // Lines are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line;
        List<String> paths = new ArrayList<>();

        while ((line = reader.readLine()) != null) {
            if (!line.isBlank()) paths.add(line);
        }

        return paths;
    }

    private Properties getPrefMapping() throws IOException {
        // getResourceAsStream resolves the name relative to this class's package.
        InputStream is = getClass().getResourceAsStream(PREFERENCES_MAPPING);

        Properties props = new Properties();
        try {
            props.load(is);
        } finally {
            is.close();
        }

        return props;
    }

    private void importPreferences() {
        try {
            Properties prefMappings = getPrefMapping();
            File oldPrefFolder = new File(new File(userDir, "config"), "Preferences");
            // Class names from the mapping are loaded through the class loader found in the global
            // lookup.
            ClassLoader loader = Lookup.getDefault().lookup(ClassLoader.class);
            for (Object key : prefMappings.keySet()) {
                if (key instanceof String) {
                    String name = (String) key;
                    String className = prefMappings.getProperty(name);
                    File prefFile = new File(oldPrefFolder, name);
                    if (prefFile.exists()) {
                        Properties oldPrefs = new Properties();
                        try (FileInputStream fis = new FileInputStream(prefFile)) {
                            oldPrefs.load(fis);
                            // The file is read before the class is loaded; an unknown class is
                            // logged at INFO and only that entry is skipped.
                            Class<?> clazz = loader.loadClass(className);
                            // The values go into the preferences node of the module that owns the
                            // loaded class.
                            Preferences preferencies = NbPreferences.forModule(clazz);
                            copyPreferences(oldPrefs, preferencies);
                        } catch (ClassNotFoundException ex) {
                            LOGGER.log(Level.INFO, ex.getMessage(), ex);
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // An I/O error on the mapping or any old file stops the remaining entries.
            LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
        }
    }


    private void importProjects() {
        try {
            File oldPrefFolder = new File(new File(userDir, "config"), "Preferences");
            // The old project UI preferences file; without it there is nothing to import.
            File prefFile = new File(oldPrefFolder, "org/netbeans/modules/projectui.properties");
            if (!prefFile.exists()){
                return;
            }

            ClassLoader loader = Lookup.getDefault().lookup(ClassLoader.class);
            // The class only selects the target preferences node; if it cannot be loaded the
            // project import is logged and dropped.
            Class<?> clazz = loader.loadClass("org.netbeans.modules.project.ui.api.RecentProjects");

            if (prefFile.exists()) {
                Properties oldPrefs = new Properties();
                try (FileInputStream fis = new FileInputStream(prefFile)) {
                    oldPrefs.load(fis);
                    Preferences preferencies = NbPreferences.forModule(clazz);
                    copyProjectsPreferences(oldPrefs, preferencies);
                }
            }
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
        } catch (ClassNotFoundException cnfe) {
            LOGGER.log(Level.SEVERE, "Error during importing projects", cnfe);
        }
    }

    private void copyProjectsPreferences(Properties oldPrefs, Preferences preferencies) {
        FileObject oldUserDirFo = FileUtil.toFileObject(userDir);
        for (Object key : oldPrefs.keySet()) {
            if (key instanceof String) {
                String name = (String) key;
                // Only keys with this prefix are copied; other project UI settings stay behind.
                if (name.startsWith("openProjectsURLs")) {
                    String value = oldPrefs.getProperty(name);
                    try {
                        URL url = new URL(value);
                        // An entry is kept only when its URL maps to a valid file object outside
                        // the old user directory; unparsable URLs are dropped without logging.
                        FileObject fo = URLMapper.findFileObject(url);
                        if (fo != null && fo.isValid()) {
                            if (!FileUtil.isParentOf(oldUserDirFo, fo)) {
                                preferencies.put(name, value);
                            }
                        }
                    } catch (MalformedURLException e) {
                        // invalid project URLs are skipped
                    }
                }
            }
        }
    }
}
