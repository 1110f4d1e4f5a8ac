/*
 * Provides the wizard step that lets the user add and remove edges of a data tree through a lazily
 * built NewEdgePanelWithTree. The tree arrives either from the wizard descriptor in readSettings
 * or directly through setNewDFItem, and it is cached so a panel created later still receives it.
 * storeSettings writes the panel's current and removed edges back into the descriptor for
 * NewEdgeWizardIterator. Property changes from the panel are relayed to change listeners so the
 * wizard re-queries isValid. When built with instantiateOnValidate, validate applies the edits
 * itself on a background thread instead of leaving that to the iterator.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardExtraPanel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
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

public final class NewEdgeStep implements WizardDescriptor.ValidatingPanel<WizardDescriptor>, PropertyChangeListener, NewDFItemWizardExtraPanel<DFDataTree> {

	/**
	 * When true, validate applies the panel's added and removed edges itself through
	 * NewEdgeWizardIterator.instantiateEx.
	 */
	private final boolean instantiateOnValidate;
	/**
	 * When true, isValid accepts the step even if the user has made no edit.
	 */
	private final boolean isValidWhenEmpty;

	public NewEdgeStep(boolean instantiateOnValidate, boolean isValidWhenEmpty) {
		this.instantiateOnValidate = instantiateOnValidate;
		this.isValidWhenEmpty = isValidWhenEmpty;
	}

	/**
	 * The visual component that displays this panel. If you need to access the
	 * component from this class, just use getComponent().
	 */
	private NewEdgePanelWithTree visualPanel;
	/**
	 * Copy-on-write list: add and remove swap in a new unmodifiable copy under the monitor, so
	 * fireChangeEvent can iterate a snapshot without holding the lock while listeners run.
	 */
	private List<ChangeListener> listeners = Collections.emptyList();

	@Override
	public void addChangeListener(ChangeListener l) {
		synchronized (this) {
			// A listener added twice stays in the list twice and is notified twice.
			List<ChangeListener> nue = new LinkedList<>(this.listeners);
			nue.add(l);
			this.listeners = Collections.unmodifiableList(nue);
		}
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		synchronized (this) {
			List<ChangeListener> nue = new LinkedList<>(this.listeners);
			// LinkedList.remove drops only the first matching occurrence.
			nue.remove(l);
			this.listeners = Collections.unmodifiableList(nue);
		}
	}


	@Override
	public void storeSettings(WizardDescriptor settings) {
		Preconditions.checkNotNull(settings, "settings");
		// Before getComponent has built the panel there is nothing to store, so the descriptor
		// properties are left as they were.
		if (visualPanel != null) {
			settings.putProperty(NewEdgeWizardIterator.PROP_CURRENT_EDGES, this.visualPanel.getCurrentEdges());
			settings.putProperty(NewEdgeWizardIterator.PROP_REMOVED_EDGES, this.visualPanel.getRemovedEdges());
		}
	}

	private DFDataTree tree;

	@Override
	public void readSettings(WizardDescriptor settings) {
		Preconditions.checkNotNull(settings, "settings");
		this.tree = (DFDataTree) settings.getProperty(NewEdgeWizardIterator.PROP_DATA_TREE);
		if (visualPanel != null) {
			visualPanel.setData(tree);
		}
	}

	@Override
	public boolean isValid() {
		// If it is always OK to press Next or Finish, then:
		if (this.isValidWhenEmpty) {
			return true;
		} else {
			// Otherwise Next or Finish is allowed only after at least one edit; for example, one
			// added edge and zero removed edges gives true.
			return !this.visualPanel.getAddedEdges().isEmpty() || !this.visualPanel.getRemovedEdges().isEmpty();
		}
	}

	@Override
	public HelpCtx getHelp() {
		return new HelpCtx("com.im.ijc.core.edit.datatree.NewEdgeStep");
	}

	@Override
	public Component getComponent() {
		// The panel is built once, registered so its property changes reach propertyChange, and
		// given whatever tree is known at that moment.
		if (visualPanel == null) {
			visualPanel = new NewEdgePanelWithTree();
			visualPanel.addPropertyChangeListener(this);
			visualPanel.setName(NbBundle.getMessage(NewEdgeStep.class, "TITLE_NewEdgeStep_Title"));
			visualPanel.setData(tree);
		}
		return visualPanel;
	}

	@Override
	public void validate() throws WizardValidationException {
		if (this.instantiateOnValidate) {
			final ProgressHandle handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(NewEdgeWizardIterator.class, "PROGRESS_CreatingEdge"));
			// validate() returns at once and the edit runs on the default RequestProcessor. An
			// IOException is reported to the user, but it never blocks the wizard.
			RequestProcessor.getDefault().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The tree and the panel's edge lists are read when the task runs, not at
						// the moment validate was called.
						NewEdgeWizardIterator.instantiateEx(tree, visualPanel.getAddedEdges(), visualPanel.getRemovedEdges(), handle);
					} catch (IOException ex) {
						Exceptions.printStackTrace(ex);
					}
				}
			});
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		// A null property name means any property may have changed, so it is handled like a
		// "valid" change.
		if (name == null || "valid".equals(name)) {
			fireChangeEvent();
		}
	}

	private void fireChangeEvent() {
		List<ChangeListener> list;
		synchronized (this) {
			list = this.listeners;
		}
		if (!list.isEmpty()) {
			// One event object is shared by all listeners, and none is created when nobody
			// listens.
			ChangeEvent e = new ChangeEvent(this);
			for (ChangeListener l : list) {
				l.stateChanged(e);
			}
		}
	}

	@Override
	public void setNewDFItem(DFDataTree dataTree) {
		Preconditions.checkNotNull(dataTree, "dataTree");
		// Unlike readSettings, this path rejects a null tree before caching it.
		tree = dataTree;
		if (visualPanel != null) {
			visualPanel.setData(tree);
		}
	}

	@Override
	public void setWizardDescriptor(WizardDescriptor wizardDescriptor) {
		// TODO implement?
	}
}
