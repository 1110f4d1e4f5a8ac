/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of a data tree selected by a query: one {@link VertexState} (ids, selection, sort) per
 * vertex. Fires property changes such as "workingQuery", "lastExecutedQuery", "queryIsRunning",
 * "searchDomain".
 */
public interface DFResultSet {

    DFDataTree getDataTree();

    DFLockable getLockable();

    VertexState getVertexState(DFDataTree.Vertex vertex);

    VertexState getRootVertexState();

    /** The query being edited; not run until {@link #applyWorkingQuery}. */
    DFTermExpression getWorkingQuery();

    void setWorkingQuery(DFTermExpression query, DFEnvironmentRW env);

    /** Runs the working query. */
    void applyWorkingQuery(DFEnvironmentRW env);

    /** Runs the query, leaving the working query as it is. */
    void applyQuery(DFTermExpression query, DFEnvironmentRW env);

    /** Shows the rows with the given root ids. */
    void applyList(List<?> ids, DFEnvironmentRW env);

    DFTermExpression getLastExecutedQuery();

    DFSearchDomain getSearchDomain();

    void setSearchDomain(DFSearchDomain domain, DFEnvironmentRW env);

    boolean isQueryRunning();

    boolean isQueryCancelRequested();

    void requestStopQuery();

    /** Runs the last executed query again. */
    void reload(DFEnvironmentRW env);

    /** Loads the data unless loaded already. */
    void ensureLoaded(DFEnvironmentRW env);

    /** An independent result set over the same data tree, with the same queries and rows. */
    DFResultSet createCopy();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * The rows of one vertex (for a child vertex: of the selected parent rows). Fires "ids",
     * "selection", "sort".
     */
    interface VertexState {

        DFResultSet getResultSet();

        DFDataTree.Vertex getVertex();

        int getSize();

        List<? extends Comparable<?>> getIds();

        Comparable<?> getIdAt(int index);

        /** The index of the id, or -1. */
        int indexOfId(Comparable<?> id);

        SelectionDescription getSelection();

        void setSelection(SelectionDescription selection, DFEnvironmentRO env);

        List<? extends Comparable<?>> getSelectedRowsIds();

        SortDirective getSort();

        void setSort(SortDirective sort, DFEnvironmentRW env);

        /** The rows (field id to value) of the given ids, all fields. */
        Map<Comparable<?>, Map<String, Object>> getData(List<?> ids, DFEnvironmentRO env);

        Map<Comparable<?>, Map<String, Object>> getData(List<?> ids,
                Set<? extends DFField> fields, DFEnvironmentRO env);

        /** Adds an existing row to these rows; select it if asked. */
        void insertId(Comparable<?> id, boolean select, DFEnvironmentRW env);

        /** Takes rows out of these rows (the data stay). */
        void removeIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }
}
