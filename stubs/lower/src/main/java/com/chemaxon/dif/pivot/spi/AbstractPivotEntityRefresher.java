/* Stand-in for the absent pivot entity module (com.chemaxon.dif.pivot.spi): only the members the IJC core module calls. */
package com.chemaxon.dif.pivot.spi;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;

import org.openide.util.Lookup;

/** Rebuilds a pivot entity's data; registered in the default Lookup. */
public abstract class AbstractPivotEntityRefresher {

    public static AbstractPivotEntityRefresher getDefault() {
        AbstractPivotEntityRefresher impl = Lookup.getDefault().lookup(AbstractPivotEntityRefresher.class);
        if (impl == null) {
            throw new UnsupportedOperationException("Refreshing pivot entities needs the pivot entity module");
        }
        return impl;
    }

    public abstract boolean enabled(DFEntity entity);

    public abstract void refreshEntity(DFEntity entity, DFEnvironmentRW env);
}
