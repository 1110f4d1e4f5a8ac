/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import java.util.List;

/** Options of a new data tree; knows the schema's entities, among which the root is chosen. */
public class DataTreeOptions extends DFNewTypeWellKnownOptions.NewDataTree {

    private final DBSchema schema;

    DataTreeOptions(DBSchema schema) {
        super(schema.dataTrees()::getNames);
        this.schema = schema;
    }

    public List<DFEntity> getEntities() {
        return schema.getEntities().getItems();
    }
}
