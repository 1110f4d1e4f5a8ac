/* Stand-in for the absent pivot entity module (com.chemaxon.dif.pivot.spi): only the members the IJC core module calls. */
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

    /** Without the pivot entity module no entity type is a pivot type: pivot actions stay disabled. */
    private static final AbstractFilterPivotEntityNT NO_PIVOT_MODULE = new AbstractFilterPivotEntityNT() {
        @Override
        public List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
            return new java.util.ArrayList<>();
        }
    };

    public abstract List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes);
}
