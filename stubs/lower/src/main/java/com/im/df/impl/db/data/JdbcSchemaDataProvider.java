/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import java.util.List;

/** The rows of a schema kept in a JDBC database; the schema implements {@link com.im.df.impl.db.JdbcAccess}. */
public class JdbcSchemaDataProvider implements DFSchemaDataProvider {

    private final DFSchema schema;

    public JdbcSchemaDataProvider(DFSchema schema) {
        this.schema = schema;
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean load, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction direction) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public DFUpdateInfo insert(DFInsertDescription description, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            DFSearchDomain domain, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }

    @Override
    public RelationalData queryForData(DFDataTree.Vertex vertex, List<? extends Comparable<?>> ids,
            List<? extends DFField> fields, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("needs the JDBC data layer");
    }
}
