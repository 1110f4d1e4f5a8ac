/*
 * Reloads the result set behind the selected vertex state. The reload runs in a background runner
 * that holds the result set's lockable.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.dml.DFResultSet;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Reloads data from the data source for the current Vertex State.
 *
 */
@SuppressWarnings("serial")
public class ReloadDataAction extends AbstractBrowseVertexStateCookieAction {
	@Override
	protected void performAction(Node[] activatedNodes) {
		DFResultSet.VertexState vs = findVS(activatedNodes);
		// A selection without a vertex state reloads nothing.
		if (vs == null) {
			return;
		}
		final DFResultSet rs = vs.getResultSet();
		String msg = NbBundle.getMessage(ReloadDataAction.class, "MSG_ReloadingData");
		// The third argument is true here, while the removal and rename actions pass false.
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), msg, true) {
			@Override
			public void phase1InRequestProcessor() {
				rs.reload(getEnvironment());
			}
		};
		runner.start();
	}

	@Override
	protected String iconResource() {
		return "com/im/ijc/core/resources/actions/reloadData.png";
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(ReloadDataAction.class, "NAME_ReloadData");
	}
}
