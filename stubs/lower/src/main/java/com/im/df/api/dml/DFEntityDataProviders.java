/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

/** Finds the data provider of an entity. */
public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    public static DFEntityDataProvider find(DFEntity entity) {
        return entity.getSchema().getDataProvider().getEntityDataProvider(entity);
    }

    public static DFEntityDataProvider find(DFResultSet.VertexState vertexState) {
        return find(vertexState.getVertex().getEntity());
    }
}
