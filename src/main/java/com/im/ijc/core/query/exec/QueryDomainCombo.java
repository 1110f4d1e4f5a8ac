/*
 * Lets the user pick where a result set's query searches: the whole database, the result set's
 * current results, or one of the temporary or permanent lists of its root entity. updateModel
 * fills the model from the root entity. Listeners on the entity, its temporary-list container and
 * the result set queue a rebuild on the event thread when lists or ids change. A user pick goes
 * through setDomainToRS, which wraps the item in a SearchDomainsImpl domain and applies it through
 * a background runner. A "searchDomain" change fired by the result set comes back through
 * updateSelection, and ignoreSelectionChange keeps model rebuilds from counting as user picks.
 */
package com.im.ijc.core.query.exec;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFSearchDomain;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.lists.ListsAndQueriesRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public class QueryDomainCombo extends WideContentComboBox {

    private static final Logger LOG = Logger.getLogger(QueryDomainCombo.class.getName());

    private DFResultSet resultSet;

    /**
     * The listeners are registered only through WeakListeners, which hold them weakly, so these
     * fields keep them alive as long as the combo lives.
     */
    private RSListener rsListener;

    private ContaintersListener entityListener;

    private ContaintersListener temporaryLContainerListener;

    /**
     * True only while ModelUpdaterWithIgnoringChanges rebuilds the model, so the selection changes
     * caused by clearing and refilling are not pushed to the result set.
     */
    private boolean ignoreSelectionChange;

    /**
     * One shared runnable is queued by every listener, so each queued run rebuilds from the
     * current state.
     */
    private final ModelUpdaterWithIgnoringChanges modelUpdaterInstance = new ModelUpdaterWithIgnoringChanges();

    private static final Image ENTIRE_DB_ICON;
    static {
        ENTIRE_DB_ICON = ImageUtilities.loadImage("com/im/ijc/core/resources/entireDBSearchDomain.gif");
    }

    /** Creates a combo for selecting the search domain of the given result set. */
    public QueryDomainCombo(DFResultSet resultSet) {
        // The model must exist before super runs, so it is built by a static method from the
        // constructor argument rather than from the field.
        super(createModel(resultSet));
        // The initial selection is set before the item listener is added, so showing the result
        // set's current domain does not trigger setDomainToRS.
        updateSelection(resultSet.getSearchDomain());
        this.resultSet = resultSet;
        rsListener = new RSListener();
        resultSet.addPropertyChangeListener(WeakListeners.propertyChange(rsListener, resultSet));
        // A minimum width of 50 is kept with the preferred height, so the combo can shrink without
        // collapsing vertically.
        setMinimumSize(new Dimension(50, getPreferredSize().height));
        setToolTipText(NbBundle.getMessage(QueryDomainCombo.class, "HINT_SearchDomain"));
        setRenderer(new SearchDomainRenderer());

        //fixme: share the listener (and other listeners :-)) among all similar components
        DFEntity entity = resultSet.getDataTree().getRootVertex().getEntity();
        entityListener = new ContaintersListener();
        entity.addPropertyChangeListener(WeakListeners.propertyChange(entityListener, entity));
        TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(entity);
        temporaryLContainerListener = new ContaintersListener();
        container.addChangeListener(WeakListeners.change(temporaryLContainerListener, container));
        ignoreSelectionChange = false;

        // Added last, so only selections made after construction reach the result set.
        addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!ignoreSelectionChange) {
                    // Only SELECTED events are handled, so the DESELECTED event for the previous
                    // item does not cause a second call.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setDomainToRS();
                    }
                }
            }

        });

    }

    /**
     * Builds the caption label that goes next to the combo; it shares the combo's tooltip.
     */
    public static JLabel createLabel() {
        JLabel domainLabel = new JLabel(NbBundle.getMessage(QueryDomainCombo.class, "LBL_SearchDomain"));
        domainLabel.setToolTipText(NbBundle.getMessage(QueryDomainCombo.class, "HINT_SearchDomain"));
        return domainLabel;
    }

    private static ComboBoxModel createModel(DFResultSet resultSet) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        updateModel(model, resultSet);
        return model;
    }

    /**
     * Clearing first keeps repeated rebuilds from adding duplicates. The order is the
     * entire-database entry, then the result set itself standing for its current results, then
     * temporary lists, then permanent lists. Because the model is empty when DEFAULT is added,
     * DefaultComboBoxModel makes it the selected item.
     */
    private static void updateModel(DefaultComboBoxModel model, DFResultSet resultSet) {
        model.removeAllElements();

        model.addElement(DFSearchDomain.DEFAULT);
        DFEntity entity = resultSet.getDataTree().getRootVertex().getEntity();
        model.addElement(resultSet);

        TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(entity);
        for (TemporaryList list : container.getItems()) {
            model.addElement(list);
        }
        for (DFList list : entity.getLists().getItems()) {
            model.addElement(list);
        }


    }

    /**
     * Maps the selected item to a domain: a DFSearchDomain is used as is, a DFList or
     * TemporaryList is wrapped in its list domain, and the result set becomes a CurrentResults
     * snapshot of this combo's result set.
     */
    private void setDomainToRS() {
        Object selected = getSelectedItem();
        DFSearchDomain newDomain = null;
        if (selected instanceof DFSearchDomain) {
            newDomain = (DFSearchDomain) selected;
        } else if (selected instanceof DFList) {
            newDomain = new SearchDomainsImpl.PermanentListSearchDomain((DFList) selected);
        } else if (selected instanceof TemporaryList) {
            newDomain = new SearchDomainsImpl.TemporaryListSearchDomain((TemporaryList) selected);
        } else if (selected instanceof DFResultSet) {
            newDomain = new SearchDomainsImpl.CurrentResults(resultSet);
        }


        // A list domain is unwrapped to its list, because the combo holds the raw list and the
        // comparison below is against that item.
        Object current = resultSet.getSearchDomain();
        if (current instanceof SearchDomainsImpl.ListSearchDomainImpl) {
            current = ((SearchDomainsImpl.ListSearchDomainImpl) current).getList();
        }

        // This skips the background set when the pick already matches the result set. For example,
        // after updateSelection selects list L for a domain wrapping L, the listener calls back
        // here, current becomes L, and no runner starts.
        if (!current.equals(selected)) {
            final DFSearchDomain newDomain2 = newDomain;
            // The runner is built over the result set's lockable and calls setSearchDomain in its
            // phase1InRequestProcessor step once start() is called.
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(resultSet.getLockable(),
                    NbBundle.getMessage(QueryDomainCombo.class, "MSG_SettingSearchDomain"),
                    false) {

                @Override
                public void phase1InRequestProcessor() {
                    resultSet.setSearchDomain(newDomain2, getEnvironment());
                }

            };
            runner.start();
        }
    }

    /**
     * Turns a domain into its model item: DEFAULT maps to itself, a list domain to its list, and
     * CurrentResults to its result set. An unknown domain is only logged and the selection is left
     * alone.
     */
    private void updateSelection(DFSearchDomain domain) {
        Object current = getSelectedItem();
        Object newVal = null;
        if (domain == DFSearchDomain.DEFAULT) {
            newVal = DFSearchDomain.DEFAULT;
        } else if (domain instanceof SearchDomainsImpl.ListSearchDomainImpl) {
            newVal = ((SearchDomainsImpl.ListSearchDomainImpl) domain).getList();
        } else if (domain instanceof SearchDomainsImpl.CurrentResults) {
            newVal = ((SearchDomainsImpl.CurrentResults) domain).getResultSet();
        } else {
            LOG.log(Level.INFO, "Unknown DFSearchDomain: {0}", domain);
        }
        // Items are compared by identity; when the item is already selected nothing is set, so no
        // item event fires.
        if (newVal != null && current != newVal) {
            setSelectedItem(newVal);
        }
    }

    /**
     * Changes the text of only the entire-database row and the current-results row, and gives the
     * entire-database row its icon. All other rows keep the superclass rendering.
     */
    private static class SearchDomainRenderer extends ListsAndQueriesRenderer {        
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel lab = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == DFSearchDomain.DEFAULT) {
                lab.setText(NbBundle.getMessage(SearchDomainsImpl.class, "LBL_EntireDB"));
                lab.setIcon(new ImageIcon(ENTIRE_DB_ICON));
            } else if (value instanceof DFResultSet) {
                // The label reports the root vertex state's size; for example, 120 rows are passed
                // as the message argument 120.
                int size = ((DFResultSet) value).getRootVertexState().getSize();
                String text = NbBundle.getMessage(QueryDomainCombo.class, "LBL_CurrentResultsDomain", size);
                lab.setText(text);
            }
            return lab;
        }

    }

    /**
     * Serves both the entity, where only "lists" property changes count, and the temporary-list
     * container, where any change event counts. Both defer the rebuild with
     * EventQueue.invokeLater.
     */
    private class ContaintersListener implements PropertyChangeListener, ChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("lists".equals(evt.getPropertyName())) {
                EventQueue.invokeLater(modelUpdaterInstance);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            EventQueue.invokeLater(modelUpdaterInstance);
        }

    }

    /**
     * Keeps the combo in step with the result set. A "searchDomain" change is shown through
     * updateSelection, and an "ids" change triggers a rebuild because the current-results row
     * shows the row count.
     */
    private class RSListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("searchDomain".equals(evt.getPropertyName())) {
                // Captured in a final local so the runnable queued for the event thread can read
                // it later.
                final Object newValue = evt.getNewValue();
                if (newValue instanceof DFSearchDomain) {
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            updateSelection((DFSearchDomain) newValue);
                        }

                    });
                } else {
                    LOG.log(Level.INFO, "PROP_SEARCH_DOMAIN fired without newValue.");
                    resultSet.getSearchDomain();
                }
            }
            if ("ids".equals(evt.getPropertyName())) {
                EventQueue.invokeLater(modelUpdaterInstance);
            }
        }

    }

    /**
     * Rebuilds the model while keeping the user's selection where possible. When the data tree is
     * no longer valid, nothing is done.
     */
    private class ModelUpdaterWithIgnoringChanges implements Runnable {

        @Override
        public void run() {
            if (!resultSet.getDataTree().isValid()) {
                return;
            }
            Object selected = getSelectedItem();
            //If there is an messed selection issue, than it is OK...
            ignoreSelectionChange = true;
            try {
                updateModel((DefaultComboBoxModel) getModel(), resultSet);
            } finally {
                // Runs in finally, so the old selection is restored and the flag is cleared even
                // if the rebuild throws.
                setSelectedItem(selected);
                ignoreSelectionChange = false;

                //Now maybe there is a selection inconsistency problem, so set it to our new component...
                if (getSelectedItem() != selected) {
                    setDomainToRS();
                }

            }
        }

    }

}
