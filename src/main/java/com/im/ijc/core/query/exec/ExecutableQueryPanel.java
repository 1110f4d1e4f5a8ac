/*
 * Builds a Swing panel around an advanced query builder: an upper toolbar with previous queries,
 * the domain combo and the filter and load-all toggles, the scrollable builder in the center, and
 * Clear, Show all and Search buttons below. Builder edits arrive in stateChanged, which copies the
 * options of lastQuery onto the new expression and stores it as the result set's working query on
 * a background runner. While that runs, ExecuteSearchAction is marked queued, so a search
 * requested meanwhile is deferred until the update finishes. Result-set events refill the builder
 * unless they echo the panel's own edit, and lock events decide whether Search is enabled.
 */
package com.im.ijc.core.query.exec;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.ijc.core.api.actions.ClearWorkingQueryAction;
import com.im.ijc.core.api.actions.ShowAllDataQueryAction;
import com.im.ijc.core.api.lists.TemporaryQuery;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.query.AdvancedQueryUIBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.Actions;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Panel wrapping the advanced query builder with added convenience Components
 * for executing queries.
 */
public final class ExecutableQueryPanel extends ComponentAdapter implements ChangeListener {

    private final DFResultSet resultSet;
    /**
     * Strong reference that keeps alive the listener registered weakly on both the result set and
     * its lockable.
     */
    private final RSListener rsListener;
    /**
     * Query builder UI.
     */
    private final AdvancedQueryUIBuilder queryBuilder;

    /**
     * A Weak Reference to a runnable to be executed after the Query has been
     * executed.
     */
    private WeakReference<Runnable> afterQueryAction = new WeakReference<Runnable>(null);
    private final JPanel executablePanel;
    private final JButton showAllButton;
    private final JButton searchButton;
    private final ExecuteSearchAction searchAction;
    private final JScrollPane scrollPane;
    /**
     * Last query put into or taken from the builder. stateChanged copies its options into each new
     * builder query, and RSListener compares the reported working query with it by identity. It is
     * set first thing in fillQuery, which the constructor calls.
     */
    private DFTermExpression lastQuery;

    ExecutableQueryPanel(DFResultSet resultSet) {
        this.resultSet = resultSet;
        queryBuilder = new AdvancedQueryUIBuilder(resultSet.getDataTree());
        scrollPane = new JScrollPane();
        scrollPane.getViewport().add(queryBuilder.getComponent());
        scrollPane.setBackground(Color.white);
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        // The panel receives viewport resizes in componentResized, which pins the builder's width
        // to the visible width.
        scrollPane.getViewport().addComponentListener(this);

        // Wrapped so the shared system action does the work and keeps its enabled state, while the
        // name and tooltip it reports lose their mnemonic ampersand.
        Action clearAction = new WrappedAction(SystemAction.get(ClearWorkingQueryAction.class));
        JButton clearButton = new JButton();
        Actions.connect(clearButton, clearAction);
        clearButton.setText(Actions.cutAmpersand((String) clearAction.getValue(Action.NAME)));
        Action showAllAction = new WrappedAction(SystemAction.get(ShowAllDataQueryAction.class));
        showAllButton = new JButton();
        Actions.connect(showAllButton, showAllAction);
        showAllButton.setText(Actions.cutAmpersand((String) showAllAction.getValue(Action.NAME)));

        // disable search button
        searchAction = new ExecuteSearchAction();
        searchButton = new JButton(searchAction);
        // Starts disabled; only a "locked" event re-enables it, after RSListener checks that the
        // working query is unlocked, not all-data and valid.
        searchButton.setEnabled(false);
        Icon icon = new ImageIcon(ImageUtilities.loadImage("com/im/ijc/core/resources/actions/executeWorkingQuery.png")); //NOI18N
        searchButton.setIcon(icon);

        // One row of three equal cells with 5 pixels between them.
        JPanel bp = new JPanel(new GridLayout(1, 3, 5, 0));
        bp.add(clearButton);
        bp.add(showAllButton);
        bp.add(searchButton);

        executablePanel = new JPanel(new BorderLayout());

        executablePanel.add(createUpperToolbar(), BorderLayout.NORTH);
        executablePanel.add(scrollPane, BorderLayout.CENTER);
        executablePanel.add(bp, BorderLayout.SOUTH);
        rsListener = new RSListener();

        resultSet.addPropertyChangeListener(WeakListeners.propertyChange(rsListener, resultSet));
        // The lockable reports "locked" changes and the result set reports "workingQuery" changes;
        // the one listener handles both.
        resultSet.getLockable().addPropertyChangeListener(WeakListeners.propertyChange(rsListener, resultSet.getLockable()));
        // The panel's stateChanged receives every builder edit; the weak wrapper stays effective
        // only while this panel is reachable.
        queryBuilder.addChangeListener(WeakListeners.change(this, queryBuilder));
        executablePanel.revalidate();
        executablePanel.repaint();

        // Enter pressed anywhere inside the panel runs searchAction, so it follows the same
        // deferral as the Search button.
        executablePanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        executablePanel.getActionMap().put("enter", searchAction);

        // retrieve latest working query
        fillQuery(resultSet.getWorkingQuery());
    }

    private JToolBar createToolbar() {
        JToolBar t = new JToolBar();
        t.setFloatable(false);
        t.setBorderPainted(false);
        t.setRollover(true);
        return t;
    }

    private JToolBar createUpperToolbar() {
        JToolBar t = createToolbar();

        final QuerySelectorCombo previousQueriesCombo = new QuerySelectorCombo(resultSet.getDataTree());
        previousQueriesCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Only DFQuery and TemporaryQuery entries carry an expression; any other item
                // leaves the builder and the working query untouched.
                Object selected = previousQueriesCombo.getSelectedItem();
                if (selected != null) {
                    DFTermExpression expression = null;
                    if (selected instanceof DFQuery) {
                        expression = ((DFQuery) selected).getExpression();
                    } else if (selected instanceof TemporaryQuery) {
                        expression = ((TemporaryQuery) selected).getExpression();
                    }
                    if (expression != null) {
                        // The builder is filled at once on the event thread, while the result
                        // set's working query is updated afterwards on the background runner under
                        // the lockable.
                        ExecutableQueryPanel.this.fillQuery(expression);
                        // Final copy so the anonymous runner can capture the expression.
                        final DFTermExpression fq = expression;
                        String msg = NbBundle.getMessage(ExecutableQueryPanel.class, "MSG_Updating_working_query");
                        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(), msg, false) {

                            @Override
                            public void phase1InRequestProcessor() {
                                resultSet.setWorkingQuery(fq, getEnvironment());
                            }
                        };
                        runner.start();
                    }
                    // Whatever was picked, the combo's selection returns to its first entry.
                    if (previousQueriesCombo.getItemCount() > 0) {
                        previousQueriesCombo.setSelectedIndex(0);
                    }
                }
            }
        });
        t.add(previousQueriesCombo);

        t.add(QueryDomainCombo.createLabel());
        QueryDomainCombo domainCombo = new QueryDomainCombo(resultSet);
        t.add(domainCombo);

        /**
         * Filter Button
         */
        JToggleButton filter = FilterToggleButton.createQueryButton(resultSet);

        JToggleButton showAll = LoadAllChildRowsToggleButton.createQueryButton(resultSet);

        t.addSeparator();
        t.add(filter);
        t.add(showAll);

        return t;
    }

    /**
     * Returns null when no field of the root vertex or any vertex below it is queryable, so
     * callers must handle a missing panel; the first queryable field found ends the search.
     */
    public JComponent getPanel() {

        for (DFField field : getAllFields(resultSet.getRootVertexState().getVertex())) {
            if (field.isQueryable()) {
                return executablePanel;
            }
        }
        return null;
    }

    /**
     * recursively find all the fields in a view
     *
     * @param vertex being searched for fields
     * @return a list of fields in the view
     */
    private static List<? extends DFField> getAllFields(DFDataTree.Vertex vertex) {

        // Collects depth-first: the vertex's own entity fields first, then those under each edge
        // in edge order. A field is listed once per vertex whose entity holds it.
        ImmutableList.Builder<DFField> result = ImmutableList.builder();
        result.addAll(vertex.getEntity().getFields().getItems());
        List<DFDataTree.Edge> edges = vertex.getEdges();
        for (DFDataTree.Edge edge : edges) {
            result.addAll(getAllFields(edge.getDestination()));
        }
        return result.build();
    }

    // <editor-fold defaultstate="collapsed" desc=" Layout stuff ">
    @Override
    public void componentResized(ComponentEvent e) {
        // keep the view as wide as the viewport
        Dimension extent = scrollPane.getViewport().getExtentSize();
        // Example: an extent of 400x300 and a view of 650x900 give a view of 400x900, so only
        // vertical scrolling remains.
        Dimension viewSize = scrollPane.getViewport().getViewSize();
        Dimension newViewSize = new Dimension();
        newViewSize.setSize(extent.getWidth(), viewSize.getHeight());
        scrollPane.getViewport().setViewSize(newViewSize);
    }// </editor-fold>

    private void searchImpl() {
        String msg = NbBundle.getMessage(ExecutableQueryPanel.class, "MSG_Applying_working_query");
        // searchImpl can also run from setQueued on the runner's background thread, so the
        // view-mode switch is posted to the event queue instead of run inline.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                IJCCoreUtils.switchAllOpenedViewsMode(resultSet.getDataTree(), ViewMode.BROWSE);
            }
        });
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(), msg, true) {

            @Override
            public void phase1InRequestProcessor() {
                resultSet.applyWorkingQuery(getEnvironment());
            }

            @Override
            public boolean phase1Exception(Exception exc) {
                // A license-expired exception shown in its dialog, and a cancellation reported in
                // the status bar, both return false here instead of reaching the superclass
                // handler; any other exception gets the default handling.
                if (IJCCoreUtils.showLicenseExpiredDialog(exc)) {
                    return false;
                }
                if (exc instanceof CancelException) {
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(ExecutableQueryPanel.class, "MSG_Query_execution_cancelled"));
                    return false;
                }
                return super.phase1Exception(exc);
            }

            @Override
            public void phase2InAWT() {
                // open the view: through the after-query action when one is set
                Runnable after = afterQueryAction.get();
                if (after != null) after.run(); else IJCCoreUtils.openView(resultSet.getDataTree(), new Node[0]);
            }
        };
        runner.start();
    }

    public void setAfterQueryAction(Runnable afterQueryAction) {
        // Held only weakly: the caller must keep its own reference, or the search falls back to
        // opening the view.
        this.afterQueryAction = new WeakReference<Runnable>(afterQueryAction);
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        // The builder's query, or ALL_DATA when it has none, takes lastQuery's options so filter
        // and load-all settings survive each edit. lastQuery is updated before scheduling, so when
        // the result set reports that same instance back, RSListener does not refill the builder.
        DFTermExpression query = queryBuilder.getQuery();
        if (query == null) {
            query = DFTermExpression.ALL_DATA;
        }
        query = DFTermExpressions.putOptions(query, lastQuery.getOptions());
        lastQuery = query;
        scheduleFireUpdate(query);
    }

    /**
     * Marks the search action queued before the runner starts; phase1Finally clears it on the
     * background thread, and that call runs any search requested meanwhile. Example: the user
     * edits a term and presses Enter before setWorkingQuery returns; needsExecute becomes true and
     * the search runs right after the new working query is stored.
     */
    private synchronized void scheduleFireUpdate(final DFTermExpression query) {
        searchAction.setQueued(true);
        String msg = NbBundle.getMessage(ExecutableQueryPanel.class, "MSG_Updating_working_query");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(), msg, false) {

            @Override
            public void phase1InRequestProcessor() {
                resultSet.setWorkingQuery(query, getEnvironment());
            }

            @Override
            public void phase1Finally() {
                super.phase1Finally();
                searchAction.setQueued(false);
            }
        };
        runner.start();
    }

    private final class RSListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            if ("workingQuery".equals(propertyName)) {
                final DFTermExpression query = resultSet.getWorkingQuery();
                // Refills the builder for all-data queries or for any instance other than
                // lastQuery, so working queries set elsewhere are shown while the echo of the
                // panel's own edit is ignored.
                if (query.isAllData() || query != lastQuery) { // restore the action only if we are not building a query
                    UIUtilities.invokeInAwtOrLater(new Runnable() {

                        @Override
                        public void run() {
                            fillQuery(query);
                        }
                    });
                }
            } else if ("locked".equals(propertyName)) {
                // Validity is computed on the listener's thread; only the button update is moved
                // to the AWT thread.
                final boolean enable = isWorkingQueryValid();
                UIUtilities.invokeInAwtOrLater(new Runnable() {

                    @Override
                    public void run() {
                        searchButton.setEnabled(enable);
                    }
                });
            }
        }

        /**
         * False while the lockable is locked, for an all-data query, or when validation against
         * the data tree reports errors, so Search stays disabled during an update and for empty or
         * invalid queries.
         */
        private boolean isWorkingQueryValid() {
            if (resultSet.getLockable().isLocked()) {
                return false;
            }

            DFTermExpression query = resultSet.getWorkingQuery();
            if (query.isAllData()) {
                return false;
            }
            return !(query.validate(resultSet.getDataTree()).hasErrors());
        }
    }

    /**
     * Sets lastQuery first, then loads the expression into the builder and relays out the panel;
     * used by the constructor, the previous-queries combo and RSListener.
     */
    public void fillQuery(DFTermExpression query) {
        lastQuery = query;
        queryBuilder.fillQuery(query);
        executablePanel.revalidate();
        executablePanel.repaint();
    }

    public DFTermExpression getCurrentQuery() {
        // Unlike stateChanged, no options from lastQuery are merged in; a builder without a query
        // yields ALL_DATA.
        DFTermExpression t = queryBuilder.getQuery();
        return t == null ? DFTermExpression.ALL_DATA : t;
    }

    /**
     * Search action that defers itself while a working-query update runs: isQueued mirrors that
     * update and needsExecute records a request made during it.
     */
    private final class ExecuteSearchAction extends AbstractAction {

        private static final long serialVersionUID = -8077565867857669886L;

        private boolean isQueued = false;
        private boolean needsExecute = false;

        public ExecuteSearchAction() {
            super(NbBundle.getMessage(ExecutableQueryPanel.class, "LBL_search"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a pending update the search starts at once; otherwise it is remembered and
            // setQueued(false) starts it later.
            if (!isQueued) {
                searchImpl();
                needsExecute = false;
            } else {
                needsExecute = true;
            }
        }

        public synchronized void setQueued(boolean b) {
            // Clearing the queued state starts at most one deferred search however many requests
            // were made, because needsExecute is a single flag.
            if (!b) {
                if (needsExecute) {
                    needsExecute = false;
                    searchImpl();
                }
            }
            isQueued = b;
        }
    }

    /**
     * Delegates running, enabled state, values and listener registration to the wrapped action, so
     * buttons connected to this wrapper follow the original's enabled changes.
     */
    private static final class WrappedAction extends AbstractAction {

        private final Action action;

        private WrappedAction(Action action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            action.actionPerformed(e);
        }

        @Override
        public boolean isEnabled() {
            return action.isEnabled();
        }

        @Override
        public void setEnabled(boolean b) {
            action.setEnabled(b);
        }

        @Override
        public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
            action.removePropertyChangeListener(listener);
        }

        @Override
        public void putValue(String key, Object value) {
            action.putValue(key, value);
        }

        @Override
        public Object getValue(String key) {
            Object val = action.getValue(key);
            // NAME and SHORT_DESCRIPTION come back without the mnemonic ampersand; other keys and
            // null values pass through unchanged.
            if (Action.NAME.equals(key) && val != null) {
                val = Actions.cutAmpersand(val.toString());
            } else if (Action.SHORT_DESCRIPTION.equals(key) && val != null) {
                val = Actions.cutAmpersand(val.toString());
            }
            return val;
        }

        @Override
        public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
            action.addPropertyChangeListener(listener);
        }
    }
}
