/*
 * Lists the queries of a data tree. A fixed caption entry comes first, then temporary queries,
 * then the data tree's saved queries. Listeners on the data tree ("queries" or "valid") and on the
 * temporary-queries container rebuild the model at once, on the thread that fired the event.
 */
package com.im.ijc.core.query.exec;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFQuery;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.ijc.core.api.lists.TemporaryQuery;
import com.im.ijc.core.lists.ListsAndQueriesRenderer;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

class QuerySelectorCombo extends WideContentComboBox {

    private final DFDataTree dataTree;

    /**
     * Kept in a field because WeakListeners holds the listener only weakly.
     */
    private final ContaintersListener dtListener;

    private final ContaintersListener temporaryQueriesContainerListener;

    QuerySelectorCombo(final DFDataTree dataTree) {
        // The model is built by a static method before super runs, from the constructor argument
        // rather than the field.
        super(createModel(dataTree));
        this.dataTree = dataTree;
        setMinimumSize(new Dimension(50, getPreferredSize().height));
        setToolTipText(NbBundle.getMessage(QuerySelectorCombo.class, "HINT_RecentQueries"));
        setRenderer(new ListsAndQueriesRenderer());
        dtListener = new ContaintersListener();
        dataTree.addPropertyChangeListener(WeakListeners.propertyChange(dtListener, dataTree));
        temporaryQueriesContainerListener = new ContaintersListener();
        TemporaryQueriesContainer container = TemporaryListsAndQueries.getQueriesFor(dataTree);
        container.addChangeListener(WeakListeners.change(temporaryQueriesContainerListener, container));
    }

    private static ComboBoxModel createModel(DFDataTree dataTree) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        updateModel(model, dataTree);
        return model;
    }

    private static void updateModel(DefaultComboBoxModel model, DFDataTree dataTree) {
        model.removeAllElements();
        // The caption entry is added before the validity check, so the model holds it even when
        // the data tree is invalid.
        model.addElement(NbBundle.getMessage(QuerySelectorCombo.class, "LBL_RecentQueries"));
        if (!dataTree.isValid()) {
            return;
        }
        TemporaryQueriesContainer container = TemporaryListsAndQueries.getQueriesFor(dataTree);
        for (TemporaryQuery query : container.getItems()) {
            model.addElement(query);
        }
        for (DFQuery query : dataTree.getQueries().getItems()) {
            model.addElement(query);
        }
    }

    private class ContaintersListener implements PropertyChangeListener, ChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A "valid" change also rebuilds the model, so an invalidated tree is reduced to the
            // caption entry alone.
            if (ImmutableList.of("queries", "valid").contains(evt.getPropertyName())) {
                updateModel((DefaultComboBoxModel) getModel(), dataTree);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            updateModel((DefaultComboBoxModel) getModel(), dataTree);
        }

    }

}
