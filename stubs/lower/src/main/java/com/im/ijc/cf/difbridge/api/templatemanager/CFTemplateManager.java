/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.templatemanager): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.templatemanager;

import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;

import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

/** Holds the bin set templates offered for new conditional formatting, kept in the user's preferences (by name, in order). */
public final class CFTemplateManager {

    private static final CFTemplateManager DEFAULT = new CFTemplateManager();

    private CFClassifier templates;

    private CFTemplateManager() {
    }

    public static CFTemplateManager getDefault() {
        return DEFAULT;
    }

    private static Preferences node() {
        return NbPreferences.forModule(CFTemplateManager.class).node("templates");
    }

    public synchronized CFClassifier getTemplates() {
        if (templates == null) {
            templates = CFClassifier.createNewClassifier();
            Preferences node = node();
            for (int i = 0; node.get(Integer.toString(i), null) != null; i++) {
                templates.addBinSet(node.get(Integer.toString(i), null));
            }
        }
        return templates;
    }

    public synchronized void setTemplates(CFClassifier templates) {
        if (templates == null) {
            throw new IllegalArgumentException("templates");
        }
        this.templates = templates;
        Preferences node = node();
        try {
            node.clear();
            List<CFBinSet> binSets = templates.getBinSets();
            for (int i = 0; i < binSets.size(); i++) {
                node.put(Integer.toString(i), binSets.get(i).getName());
            }
            node.flush();
        } catch (BackingStoreException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
