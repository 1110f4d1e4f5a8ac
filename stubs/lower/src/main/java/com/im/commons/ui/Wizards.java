/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import org.openide.WizardDescriptor;

/**
 * Wizard helpers.
 */
public final class Wizards {

    private Wizards() {
    }

    /** The named property of the wizard descriptor, or null. */
    public static Object getWDProperty(WizardDescriptor wd, String name) {
        return wd.getProperty(name);
    }
}
