/*
 * Backs a wizard step that shows, for a newly created relationship, the edges it can add to data
 * trees, and applies them on validation. The visual panel is built lazily in getComponent and gets
 * the relationship there or from setNewDFItem, so either call order works. Its "valid" or unnamed
 * property changes are forwarded as change events to registered wizard listeners. validate queues
 * the per-tree edge updates on a background thread and returns at once, so it never blocks or
 * rejects the step.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardExtraPanel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public final class NewEdgesForRelshipStep implements WizardDescriptor.ValidatingPanel<WizardDescriptor>, NewDFItemWizardExtraPanel<DFRelationship>, PropertyChangeListener {

    private DFRelationship relship;
    private NewEdgesForRelshipPanel visualPanel;
    /**
     * Copy-on-write lets fireChangeEvent iterate while listeners are added or removed, without a
     * ConcurrentModificationException.
     */
    private final List<ChangeListener> listeners = Lists.newCopyOnWriteArrayList();

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
        // Nothing is read from or stored to the wizard; only a null descriptor is rejected.
        Preconditions.checkNotNull(settings, "settings");
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        Preconditions.checkNotNull(settings, "settings");
    }

    @Override
    public boolean isValid() {
        // The step never blocks Next or Finish; the panel's validity changes only cause listeners
        // to re-query.
        return true;
    }

    @Override
    public HelpCtx getHelp() {
        return new HelpCtx(NewEdgesForRelshipStep.class.getName());
    }

    @Override
    public Component getComponent() {
        // The panel is created once; relship can still be null here if setNewDFItem has not been
        // called yet, in which case setNewDFItem supplies it later.
        if (visualPanel == null) {
            visualPanel = new NewEdgesForRelshipPanel();
            visualPanel.addPropertyChangeListener(this);
            visualPanel.setName(NbBundle.getMessage(NewEdgesForRelshipStep.class, "TITLE_NewEdgesForRelshipStep_Title"));
            visualPanel.setData(relship);
        }
        return visualPanel;
    }

    /**
     * Never throws: the update runs asynchronously, so the wizard moves on before any tree is
     * written and failures only appear as reported exceptions.
     */
    @Override
    public void validate() throws WizardValidationException {
        // Apply the edge changes of every managed data tree in the background
        RequestProcessor.getDefault().execute(new Runnable() {
            @Override
            public void run() {
                // Each data tree gets its own progress handle. An IOException for one tree is
                // reported to the user, and the loop goes on with the next tree.
                for (DFDataTree dataTree : visualPanel.getManagedDataTrees()) {
                    ProgressHandle handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(NewEdgeWizardIterator.class, "PROGRESS_UpdatingDataTree", dataTree.getName()));
                    try {
                        NewEdgeWizardIterator.instantiateEx(dataTree, visualPanel.getCurrentEdges(dataTree), visualPanel.getRemovedEdges(dataTree), handle);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();

        // A null property name means an unspecified change, so it is treated like a validity
        // change.
        if (name == null || "valid".equals(name)) {
            fireChangeEvent();
        }
    }

    @Override
    public void setNewDFItem(DFRelationship relship) {
        Preconditions.checkNotNull(relship, "relship");

        this.relship = relship;

        // Before getComponent runs there is no panel; the stored relship is handed over when it is
        // built.
        if (visualPanel != null)
            visualPanel.setData(relship);
    }

    @Override
    public void setWizardDescriptor(WizardDescriptor wizardDescriptor) {
    }

    private void fireChangeEvent() {
        final ChangeEvent e = new ChangeEvent(this);

        for (ChangeListener l : listeners)
            l.stateChanged(e);
    }
}
