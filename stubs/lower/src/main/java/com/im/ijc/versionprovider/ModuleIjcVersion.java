/* Stand-in for the absent version provider module's registration of the application version: the
   specification and build version in the manifest of the running IJC core module (the application's build). */
package com.im.ijc.versionprovider;

import com.im.ijc.versionprovider.api.IjcVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;

public final class ModuleIjcVersion extends IjcVersion {

    /** A class of the core module; its code source holds the module's manifest. */
    private static final String CORE_CLASS = "com.im.ijc.core.startup.Installer";

    private static String coreAttribute(String name) {
        try {
            ClassLoader loader = Lookup.getDefault().lookup(ClassLoader.class);
            URL location = Class.forName(CORE_CLASS, false, loader != null ? loader : ModuleIjcVersion.class.getClassLoader())
                    .getProtectionDomain().getCodeSource().getLocation();
            File source = FileUtil.archiveOrDirForURL(location);
            Manifest manifest = null;
            if (source != null && source.isFile()) {
                try (JarFile jar = new JarFile(source)) {
                    manifest = jar.getManifest();
                }
            } else if (source != null && new File(source, JarFile.MANIFEST_NAME).isFile()) {
                try (InputStream in = new java.io.FileInputStream(new File(source, JarFile.MANIFEST_NAME))) {
                    manifest = new Manifest(in);
                }
            }
            Attributes main = manifest == null ? null : manifest.getMainAttributes();
            String value = main == null ? null : main.getValue(name);
            if (value != null) {
                return value;
            }
        } catch (ClassNotFoundException | IOException | RuntimeException ex) {
            throw new UnsupportedOperationException("The application version needs the core module's manifest", ex);
        }
        throw new UnsupportedOperationException("The core module's manifest has no " + name);
    }

    @Override
    public String getVersion() {
        return coreAttribute("OpenIDE-Module-Specification-Version");
    }

    @Override
    public String getBuildVersion() {
        return coreAttribute("OpenIDE-Module-Build-Version");
    }
}
