/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public final class DFViewsUtils {

    private DFViewsUtils() {
    }

    /**
     * Creates a view of the data tree with the first view new type of the data tree.
     * @param name the view name; null for the data tree name
     */
    public static DFView createViewForDataTree(DFDataTree dataTree, String name, DFEnvironmentRW env) {
        for (DFNewType<DFView> nt : dataTree.getViews().getNewTypes()) {
            if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewView) {
                DFNewTypeWellKnownOptions.NewView options = (DFNewTypeWellKnownOptions.NewView) nt.getOptions();
                options.setNewDFItemNameSafe(name != null ? name : dataTree.getName());
                return nt.create(env).iterator().next();
            }
        }
        throw new IllegalStateException("The data tree " + dataTree.getName() + " offers no view type");
    }
}
