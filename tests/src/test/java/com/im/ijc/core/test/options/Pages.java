/*
 * Turns the object registered at a layer path in the configuration filesystem into its options
 * panel controller. Both top-level OptionsCategory and AdvancedOption registrations are handled.
 * Anything else at the path, including nothing, fails with an AssertionError that names the path
 * and the object found.
 */
package com.im.ijc.core.test.options;

import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.filesystems.FileUtil;

/** The options page tests reach each page through the controller of its layer registration. */
final class Pages {

    private Pages() {
    }

    /** The controller of the page registered at the layer path (an OptionsCategory or AdvancedOption). */
    static OptionsPanelController controller(String layerPath) {
        // Asking for Object rather than one page type lets either kind of registration come back,
        // and the instanceof checks below then pick its factory.
        Object page = FileUtil.getConfigObject(layerPath, Object.class);
        if (page instanceof OptionsCategory) {
            return ((OptionsCategory) page).create();
        }
        if (page instanceof AdvancedOption) {
            return ((AdvancedOption) page).create();
        }
        throw new AssertionError(layerPath + " is not a registered options page: " + page);
    }
}
