/*
 * Stand-in for the absent pivot entity module (com.chemaxon.dif.pivot.spi): only the members the IJC core module calls.
 * Without the module (nothing registered) the pivot types are the data framework stand-in's pivot entity type, a plain table.
 */
package com.chemaxon.dif.pivot.spi;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;

import org.openide.util.Lookup;

/** Picks the pivot entity types out of an entity container's new types; registered in the default Lookup. */
public abstract class AbstractFilterPivotEntityNT {

    public static AbstractFilterPivotEntityNT getDefault() {
        AbstractFilterPivotEntityNT impl = Lookup.getDefault().lookup(AbstractFilterPivotEntityNT.class);
        return impl != null ? impl : NO_PIVOT_MODULE;
    }

    /** Without the pivot entity module the pivot types are those of the framework's pivot entity type (plain tables). */
    private static final AbstractFilterPivotEntityNT NO_PIVOT_MODULE = new AbstractFilterPivotEntityNT() {
        @Override
        public List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
            List<DFNewType<DFEntity>> pivot = new java.util.ArrayList<>();
            for (DFNewType<DFEntity> nt : newTypes) {
                if (com.im.df.impl.db.NewTypes.ENTITY_PIVOT.equals(nt.getType()) && !nt.isForAddingExistingItem()) {
                    pivot.add(nt);
                }
            }
            return pivot;
        }
    };

    public abstract List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes);
}
