/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFResultSet;
import java.beans.PropertyChangeListener;
import java.util.List;

public interface DFDataTree extends DFScriptParent {

    DFSchema getSchema();

    Vertex getRootVertex();

    DFContainer<DFView> getViews();

    DFContainer<DFQuery> getQueries();

    DFResultSet getDefaultResultSet(boolean create, DFEnvironmentRO env);

    /** A node of the tree: one entity, reached from its parent by the incoming edge. */
    interface Vertex {

        DFDataTree getDataTree();

        DFEntity getEntity();

        List<Edge> getEdges();

        Edge getIncomingEdge();

        boolean isValid();

        Edge addEdge(DFRelationship.Direction direction, DFEnvironmentRW env);

        void removeEdge(Edge edge, DFEnvironmentRW env);

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }

    /** A link from a parent vertex to a child vertex along one direction of a relationship. */
    interface Edge {

        Vertex getOrigin();

        Vertex getDestination();

        DFRelationship.Direction getRelationshipDir();
    }
}
