/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import java.util.Set;

/** Writes the links of one relationship direction (e.g. rows of a join table). */
public interface DFRelationDataProvider {

    DFLockable getLockable();

    /** Links the source row to the destination rows. */
    void addRelation(Comparable<?> srcId, Set<? extends Comparable<?>> destIds, DFEnvironmentRW env);

    /** Unlinks the destination rows from the source row (null: from any source row). */
    void removeRelation(Comparable<?> srcId, Set<? extends Comparable<?>> destIds, DFEnvironmentRW env);
}
