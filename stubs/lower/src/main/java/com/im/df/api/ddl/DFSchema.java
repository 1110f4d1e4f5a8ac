/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.dml.DFSchemaDataProvider;

public interface DFSchema extends DFScriptParent {

    DFContainer<DFEntity> getEntities();

    DFContainer<DFDataTree> getDataTrees();

    DFContainer<DFRelationship> getRelationships();

    DFSchemaDataProvider getDataProvider();

    DFSchemaProvider getSchemaProvider();

    DFLockable getLockable();

    DFLockable getUserLockable();

    DFLockable getUserLockable(DFUserItem item);
}
