/*
 * Removes the selected rows from the result set of the chosen vertex state. The ids are collected
 * on the calling thread by getSelectedIdsSafely from the vertex state and widget. removeIds then
 * runs in a background runner holding the result set's lockable.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Removes records from DFResultSet corresponding to the currently selected Vertex State or IJCWidget
 *
 */
@SuppressWarnings("serial")
public class RemoveRowsFromResultSetAction extends AbstractBrowseVertexStateCookieAction {

	@Override
	protected void performAction(Node[] activatedNodes) {
		final DFResultSet.VertexState vs = findVS(activatedNodes);
		String msg = NbBundle.getMessage(RemoveRowsFromResultSetAction.class, "MSG_RemovingRowFromRS");
		// The ids are gathered before the runner starts, so the background phase works on a fixed
		// list.
		final List<? extends Comparable<?>> idsToRemove = getSelectedIdsSafely(msg, vs, findWidget(activatedNodes));
		
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
				vs.getResultSet().getLockable(), msg, false) {
			@Override
			public void phase1InRequestProcessor() {
				vs.removeIds(idsToRemove, getEnvironment());
			}
		};
		runner.start();
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(RemoveRowsFromResultSetAction.class, "NAME_RemoveRowFromRS");
	}

	@Override
	protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vertexState) {
		if (!super.enableAccordingToCurrentState(vertexState)) {
			return false;
		}
		int size = vertexState.getSize();
		int selected = vertexState.getSelection().getSelectedRowsCount();
		return size > 0 && selected < size;
	}

}
