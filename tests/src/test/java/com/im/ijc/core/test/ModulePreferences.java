/*
 * NbPreferences provider for tests that gives each module its own preference node, as the module
 * system does. The node path comes from the OpenIDE-Module manifest entry of the jar that holds
 * the class, and from the class's package when the class was not loaded from a module jar. The
 * nodes are stored under the root of the first other provider in the default lookup, which is
 * found once and then kept.
 */
package com.im.ijc.core.test;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;

/**
 * NbPreferences kept as the module system keeps them: per module, under the code name base of the module jar that
 * holds the class (plain class-path mode keeps them per package), so the classes of one module share its preferences.
 */
public class ModulePreferences implements NbPreferences.Provider {

    private Preferences root;

    @Override
    public Preferences preferencesForModule(Class cls) {
        String name = cls.getPackageName();
        // The code name base is the manifest value with everything from the first slash removed;
        // for example, "com.x.y/1" gives "com.x.y" and then the node "com/x/y". If the location
        // cannot be opened as a jar, or has no such entry, the package name is used instead.
        try (JarFile jar = new JarFile(new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            Manifest mf = jar.getManifest();
            String module = mf == null ? null : mf.getMainAttributes().getValue("OpenIDE-Module");
            if (module != null) {
                name = module.replaceFirst("/.*", "");
            }
        } catch (IOException | URISyntaxException ex) {
            // a class folder: per package
        }
        return preferencesRoot().node(name.replace('.', '/'));
    }

    @Override
    public synchronized Preferences preferencesRoot() {
        // Found lazily under the lock. This class skips itself so that the root does not depend on
        // its own method. orElseThrow fails when no other provider is registered.
        if (root == null) {
            root = Lookup.getDefault().lookupAll(NbPreferences.Provider.class).stream()
                    .filter(p -> !(p instanceof ModulePreferences)).findFirst().orElseThrow().preferencesRoot();
        }
        return root;
    }
}
