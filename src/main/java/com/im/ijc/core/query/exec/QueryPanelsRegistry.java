package com.im.ijc.core.query.exec;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.lists.actions.TemporaryListListeners;
import com.im.ijc.core.query.AdvancedQueryUIBuilder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The container for caching opened <code>ExecutableQueryPanel</code>-s.
 * 
 * @see ExecutableQueryPanel
 */
public final class QueryPanelsRegistry {

    private QueryPanelsRegistry() {
    }

    /**
     * Keys are weak and every access is synchronized on this map.
     */
    private static final Map<DFResultSet, ExecutableQueryPanel> QUERY_PANELS = new WeakHashMap<DFResultSet, ExecutableQueryPanel>();

    /**
     * Gets an executable query panel for the given result set.
     * 
     * @param resultSet the result set.
     * @return the executable query panel for the given result set.
     */
    public static ExecutableQueryPanel getQP(final DFResultSet resultSet) {
        // Creation and registration happen under the same lock, so each result set gets at most
        // one panel.
        synchronized(QUERY_PANELS) {
            ExecutableQueryPanel qp = QUERY_PANELS.get(resultSet);
            if (qp == null) {
                qp = new ExecutableQueryPanel(resultSet);
                QUERY_PANELS.put(resultSet, qp);
                TemporaryListListeners.addTemporaryListListener(resultSet);
                // Drops the cached panel once the data tree becomes invalid.
                final PropertyChangeListener[] validListener = new PropertyChangeListener[1];
                validListener[0] = new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (!resultSet.getDataTree().isValid()) {
                            resultSet.getDataTree().removePropertyChangeListener(validListener[0]);
                            // The registry entry is removed here while holding the map lock.
                            synchronized(QUERY_PANELS) {
                                QueryPanelsRegistry.QUERY_PANELS.remove(resultSet);
                            }
                            AdvancedQueryUIBuilder.clearReferences();
                        }
                    }

                };
                resultSet.getDataTree().addPropertyChangeListener(validListener[0]);
            }
            return qp;
        }
    }
}
