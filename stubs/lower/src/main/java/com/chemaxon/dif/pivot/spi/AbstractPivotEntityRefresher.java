/*
 * Stand-in for the absent pivot entity module (com.chemaxon.dif.pivot.spi): only the members the IJC core module calls.
 * Without the module (nothing registered) there is no pivot engine to recompute the table's data: the refresh does the
 * data framework's own part over the plain table (the table's new columns become the entity's fields).
 */
package com.chemaxon.dif.pivot.spi;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;

import org.openide.util.Lookup;

/** Rebuilds a pivot entity's data; registered in the default Lookup. */
public abstract class AbstractPivotEntityRefresher {

    public static AbstractPivotEntityRefresher getDefault() {
        AbstractPivotEntityRefresher impl = Lookup.getDefault().lookup(AbstractPivotEntityRefresher.class);
        return impl != null ? impl : PLAIN_TABLE;
    }

    /** The framework's part of a refresh: pivot entities of the framework stand-in only. */
    private static final AbstractPivotEntityRefresher PLAIN_TABLE = new AbstractPivotEntityRefresher() {
        @Override
        public boolean enabled(DFEntity entity) {
            com.im.df.api.capabilities.EnabledItemActionCapability cap = entity == null ? null
                    : com.im.df.api.util.DIFUtilities.findCapability(entity, com.im.df.api.capabilities.EnabledItemActionCapability.class);
            return cap != null && cap.isEnabled("RefreshPivotEntityAction");
        }

        @Override
        public void refreshEntity(DFEntity entity, DFEnvironmentRW env) {
            com.im.df.impl.db.NewTypes.refreshPivotEntity(entity);
        }
    };

    public abstract boolean enabled(DFEntity entity);

    public abstract void refreshEntity(DFEntity entity, DFEnvironmentRW env);
}
