/*
 * Runs a one-step wizard in which the user edits the child edges of a data tree, then applies
 * those edits. show puts the vertex's data tree into the descriptor, opens the dialog and, on
 * Finish, returns one of the vertices created. The step stores current and removed edge lists in
 * the descriptor; instantiate(handle) reads them back and hands them to instantiateEx, which
 * NewEdgeStep.validate can also call directly. instantiateEx first removes edges, then posts
 * closing of the affected trees' open views, then adds the edges not yet present, taking a
 * separate lock for each edge, and returns the new destination vertices.
 */
package com.im.ijc.core.edit.datatree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.Dialog;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * A wizard iterator to create new edges
 *
 */
public final class NewEdgeWizardIterator implements WizardDescriptor.ProgressInstantiatingIterator<WizardDescriptor> {

	/**
	 * Descriptor property keys shared with NewEdgeStep, which reads the tree and writes both edge
	 * lists.
	 */
	public static final String PROP_DATA_TREE = "dataTree";
	public static final String PROP_REMOVED_EDGES = "removedEdges";
	public static final String PROP_CURRENT_EDGES = "currentEdges";
	private WizardDescriptor descriptor;

	/**
	 * The only step; false, false means the edit is applied by this iterator on Finish, and Finish
	 * stays disabled until at least one edge is added or removed.
	 */
	private final List<? extends WizardDescriptor.Panel<WizardDescriptor>> steps = ImmutableList.of(new NewEdgeStep(false, false));
	private final String[] stepNames = {NbBundle.getMessage(NewEdgeWizardIterator.class, "TITLE_NewEdgeStep_Title")};
	private final boolean[] initialized = new boolean[steps.size()];
	/**
	 * Fixed at 0 because there is one step; it is published to the panel as the selected step
	 * index.
	 */
	private final int index = 0;

	public NewEdgeWizardIterator() {
	}

	/**
	 * Listener registration is ignored because the single step never changes and hasNext and
	 * hasPrevious are constant.
	 */
	@Override
	public void removeChangeListener(ChangeListener l) {
	}

	@Override
	public void addChangeListener(ChangeListener l) {
	}

	@Override
	public void uninitialize(WizardDescriptor wizard) {
	}

	@Override
	public void initialize(WizardDescriptor wizard) {
		this.descriptor = wizard;
	}

	@Override
	public void previousPanel() {
	}

	@Override
	public void nextPanel() {
	}

	@Override
	public String name() {
		// Passes 1 and steps.size(), which is 1, to the bundle message.
		return NbBundle.getMessage(NewEdgeWizardIterator.class, "NAME_numFromNum", 1, steps.size());
	}

	@Override
	public boolean hasPrevious() {
		return false;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public WizardDescriptor.Panel<WizardDescriptor> current() {
		if (!initialized[0]) {
			// getComponent builds the step's panel on first use, so the client properties below
			// are attached to that panel.
			Object c = steps.get(0).getComponent();
			if (c instanceof JComponent) {
				JComponent jc = (JComponent) c;
				// Sets step number of a component
				jc.putClientProperty("WizardPanel_contentSelectedIndex", index);
				// Sets steps names for a panel
				jc.putClientProperty("WizardPanel_contentData", stepNames);
				// Turn on subtitle creation on each step
				jc.putClientProperty("WizardPanel_autoWizardStyle", true); //NOI18N
				// Show steps on the left side with the image on the background
				jc.putClientProperty("WizardPanel_contentDisplayed", true);
				// Turn on numbering of all steps
				jc.putClientProperty("WizardPanel_contentNumbered", true);
			}
		}
		return steps.get(0);
	}

	@Override
	public Set<? extends DFDataTree.Vertex> instantiate() throws IOException {
		// Only the progress variant is used
		throw new IllegalStateException("This should never be called");
	}

	@Override
	public Set<? extends DFDataTree.Vertex> instantiate(ProgressHandle handle) throws IOException {
		// The tree was put by show and the two edge lists by NewEdgeStep.storeSettings.
		DFDataTree dataTree = (DFDataTree) descriptor.getProperty(PROP_DATA_TREE);
		@SuppressWarnings("unchecked")
		List<? extends DFRelationship.Direction> removedEdges = (List<? extends DFRelationship.Direction>) descriptor.getProperty(PROP_REMOVED_EDGES);
		@SuppressWarnings("unchecked")
		List<? extends DFRelationship.Direction> currentEdges = (List<? extends DFRelationship.Direction>) descriptor.getProperty(PROP_CURRENT_EDGES);
		return instantiateEx(dataTree, currentEdges, removedEdges, handle);
	}

	public static Set<? extends DFDataTree.Vertex> instantiateEx(DFDataTree dataTree, List<? extends DFRelationship.Direction> currentEdges, List<? extends DFRelationship.Direction> removedEdges, ProgressHandle handle) throws IOException {
		String msg = NbBundle.getMessage(NewEdgeWizardIterator.class, "PROGRESS_CreatingEdge");
		// One work unit per removed edge and per current edge, plus one at the start and one at
		// the end; for example, 2 removed and 3 current edges give 7 units, reported as 1 here,
		// then 3 after removals and 6 after additions, and 7 just before finish.
		handle.start(currentEdges.size() + removedEdges.size() + 2);
		int workUnitsDone = 0;
		handle.progress(msg, ++workUnitsDone);
		
		//1. Edges to remove:
		Set<DFDataTree> affectedDataTrees = new HashSet<>();
		for (DFRelationship.Direction fromParent : removedEdges) {
			// The parent vertex is found by searching from the root for the entity of the
			// relationship's source field.
			DFDataTree.Vertex parentVertex = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), fromParent.getSrcField().getEntity());
			affectedDataTrees.add(parentVertex.getDataTree());
			// Each removal takes its own lock and environment; the finally block finishes feedback
			// and releases the lock even if removeEdge throws.
			DFLock lock = DIFUtilities.getLockable(parentVertex).obtainLock(msg);
			DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg, false);
			try {
				for (DFDataTree.Edge edge : parentVertex.getEdges()) {
					// Only the first edge whose relationship direction equals the requested one is
					// removed; if none matches, nothing changes but progress still advances.
					if (edge.getRelationshipDir().equals(fromParent)) {
						parentVertex.removeEdge(edge, env);
						break;
					}
				}
			} finally {
				env.getFeedback().finish();
				lock.release();
			}
			handle.progress(++workUnitsDone);
		}

		//Close the opened views of the affected data trees
		UIUtilities.invokeInAwtOrLater(new Runnable() {
			@Override
			public void run() {
				IJCCoreUtils.closeOpenedViews(affectedDataTrees);               
			}
		});
		
		//2. Edges to add:
		Set<DFDataTree.Vertex> newVertices = Sets.newHashSet();
		// All current edges are visited, not only new ones; containsEdge skips those already
		// present, so running again with the same list adds nothing.
		for (DFRelationship.Direction fromParent : currentEdges) {
			DFDataTree.Vertex v = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), fromParent.getSrcField().getEntity());
			DFLockable lockable = DIFUtilities.getLockable(v);
			DFLock lock = lockable.obtainLock(msg);
			DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg, false);
			try {
				if (!containsEdge(v, fromParent)) {
					DFDataTree.Edge newEdge = v.addEdge(fromParent, env);
					// Only destinations of edges actually created are returned; if every edge
					// already existed, the set is empty and show returns null.
					newVertices.add(newEdge.getDestination());
				}
			} finally {
				env.getFeedback().finish();
				lock.release();
			}
			handle.progress(++workUnitsDone);
		}
		handle.progress(++workUnitsDone);
		handle.finish();
		return newVertices;
	}

	/**
	 * Shows the wizard and returns the first newly created vertex, or null if
	 * the user cancels or no vertex was created.
	 *
	 * @param current a vertex of the data tree to edit
	 * @return the first new vertex or null
	 */
	public static DFDataTree.Vertex show(DFDataTree.Vertex current) {
		NewEdgeWizardIterator iterator = new NewEdgeWizardIterator();
		WizardDescriptor wizardDescriptor = new WizardDescriptor(iterator);
		// {0} will be replaced by WizardDescriptor.Panel.getComponent().getName()
		wizardDescriptor.setTitleFormat(new MessageFormat("{0} ({1})"));
		wizardDescriptor.setTitle(NbBundle.getMessage(NewEdgeWizardIterator.class, "TITLE_NewEdgeWizardIterator"));
		wizardDescriptor.putProperty(PROP_DATA_TREE, current.getDataTree());
		wizardDescriptor.setHelpCtx(new HelpCtx("editing_child_data"));
		Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
		dialog.setVisible(true);
		dialog.toFront();
		// Any way of closing the dialog other than Finish, such as Cancel or closing the window,
		// counts as cancelled.
		boolean cancelled = wizardDescriptor.getValue() != WizardDescriptor.FINISH_OPTION;
		if (!cancelled) {
			Set<? extends DFDataTree.Vertex> s = wizardDescriptor.getInstantiatedObjects();
			// The instantiated objects are the set returned by instantiate(handle), a HashSet, so
			// with several new vertices which one comes first is not defined.
			return Iterables.getFirst(s, null);
		} else {
			return null;
		}
	}

	/**
	 * Linear scan comparing relationship directions with equals, the same test the removal loop
	 * uses to pick an edge.
	 */
	private static boolean containsEdge(DFDataTree.Vertex v, DFRelationship.Direction dir) {
		for (DFDataTree.Edge edge : v.getEdges()) {
			if (edge.getRelationshipDir().equals(dir)) {
				return true;
			}
		}
		return false;
	}
}
