/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.templatemanager): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.templatemanager;

import com.im.ijc.cf.api.CFClassifier;

/** Holds the bin set templates offered for new conditional formatting (kept for this session only). */
public final class CFTemplateManager {

    private static final CFTemplateManager DEFAULT = new CFTemplateManager();

    private CFClassifier templates = CFClassifier.createNewClassifier();

    private CFTemplateManager() {
    }

    public static CFTemplateManager getDefault() {
        return DEFAULT;
    }

    public synchronized CFClassifier getTemplates() {
        return templates;
    }

    public synchronized void setTemplates(CFClassifier templates) {
        if (templates == null) {
            throw new IllegalArgumentException("templates");
        }
        this.templates = templates;
    }
}
