package com.im.ijc.core.lists.actions;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.options.ListsManagementSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.openide.util.WeakListeners;

/**
 * Listens to result sets and, when a query finishes running, stores the
 * query as a temporary query and its results as a temporary list.
 */
public final class TemporaryListListeners implements PropertyChangeListener{

    private TemporaryListListeners(){
        
    }
    
    /**
     * One shared listener serves all result sets. This static field keeps it strongly reachable,
     * which the weak wrapper registered with each result set depends on.
     */
    private static final TemporaryListListeners TEMPORARY_LIST_LISTENER = 
            new TemporaryListListeners();
    /**
     * Backed by a WeakHashMap, so tracking a result set never keeps it alive, and its entry
     * disappears once the result set is collected.
     */
    private static final Set<DFResultSet> LISTENED_RESULT_SETS = 
            TemporaryListListeners.<DFResultSet>newWeakHashSet();
    
    private static <E> Set<E> newWeakHashSet(){
        return Collections.<E>newSetFromMap(
            new WeakHashMap<E, Boolean>());
    }
    
    /**
     * Registers at most once per result set while it stays reachable, so each finished query
     * produces one temporary query and one list.
     */
    public static void addTemporaryListListener(DFResultSet resultSet){
        /*
         * We need to listen only once to the given result set
         */
        if(!LISTENED_RESULT_SETS.contains(resultSet)){
            LISTENED_RESULT_SETS.add(resultSet);
            resultSet.addPropertyChangeListener(WeakListeners.propertyChange(
                    TEMPORARY_LIST_LISTENER, resultSet));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt){
        Object source = evt.getSource();
        if(source instanceof DFResultSet &&
                "queryIsRunning".equals(evt.getPropertyName())){
            /*
             * When a query stops running, we store it as a temporary query
             * and its results as a temporary list.
             */
            if (!(Boolean) evt.getNewValue()) {
                DFResultSet rs = (DFResultSet) source;
                DFTermExpression lastExecutedQuery = rs.getLastExecutedQuery();
                /*
                 * if all data is selected, No point in saving it as a
                 * temporary query and list
                 */
                if (lastExecutedQuery.isAllData()) {
                    return;
                }
                DFDataTree dataTree = rs.getDataTree();
                DFDataTree.Vertex rootVertex = dataTree.getRootVertex();
                DFResultSet.VertexState vs = rs.getVertexState(rootVertex);
                int vsSize = vs.getSize();
                if (ListsManagementSettings.getIgnoreQueriesReturningNoRows() &&
                        vsSize == 0) {
                    return;
                }
                DFEntity entity = rootVertex.getEntity();
                // The total row count is fetched only when this setting is on. A query matching
                // every row, for example 250 of 250, is then skipped.
                if (ListsManagementSettings.getIgnoreQueriesReturningAllRows()) {
                    int totalRows = DFEntityDataProviders.find(entity).getRowCount
                            (DFEnvironmentRO.DEV_NULL);
                    if (vsSize == totalRows) {
                        return;
                    }
                }

                /* Adding a query to the container */
                TemporaryQueriesContainer queriesContainer =
                        TemporaryListsAndQueries.getQueriesFor(dataTree);
                queriesContainer.addQuery(lastExecutedQuery, vsSize);
                
                /* Adding a new list to the container */
                TemporaryListsContainer listsContainer =
                        TemporaryListsAndQueries.getListsFor(entity);
                List<? extends Comparable<?>> ids = vs.getIds();
                // The list name is the query text, a space, then a generated list name.
                listsContainer.addList(ids,
                        lastExecutedQuery.toString() + " " + IJCCoreUtils.generateNewListName(), true);
            }
        }
    }

}
