/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import java.util.List;

/** The data of a schema: result sets, entity and relationship data providers. */
public interface DFSchemaDataProvider {

    /** The result set shared by the views of a data tree; created when asked for. */
    DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean load, DFEnvironmentRO env);

    boolean hasDefaultResultSet(DFDataTree dataTree);

    DFEntityDataProvider getEntityDataProvider(DFEntity entity);

    DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction direction);

    /** Inserts the rows described, with their links to other rows. */
    DFUpdateInfo insert(DFInsertDescription description, DFEnvironmentRW env);

    /** The root ids of the data tree's rows matching the query; domain may be null (all rows). */
    List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            DFSearchDomain domain, DFEnvironmentRO env);

    /** The values of the fields (of the vertex and the vertices below it) for the rows with the given ids. */
    RelationalData queryForData(DFDataTree.Vertex vertex, List<? extends Comparable<?>> ids,
            List<? extends DFField> fields, DFEnvironmentRO env);
}
