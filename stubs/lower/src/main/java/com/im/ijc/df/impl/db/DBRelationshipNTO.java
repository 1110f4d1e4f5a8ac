/* Stand-in for the absent database implementation of the data framework (com.im.ijc.df): only the members the IJC core module calls. */
package com.im.ijc.df.impl.db;

import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import java.util.Collection;
import java.util.function.Supplier;

/** The options of the database relationship new type: any relationship type, optionally with FK constraints. */
public class DBRelationshipNTO extends DFNewTypeWellKnownOptions.NewRelationshipMN {

    private boolean createConstraints;

    public DBRelationshipNTO(Supplier<? extends Collection<String>> takenNames, DFRelationship.Type relType) {
        super(takenNames, relType);
    }

    public boolean isCreateConstraints() {
        return createConstraints;
    }

    public void setCreateConstraints(boolean createConstraints) {
        boolean old = this.createConstraints;
        this.createConstraints = createConstraints;
        firePropertyChange("createConstraints", old, createConstraints);
    }
}
