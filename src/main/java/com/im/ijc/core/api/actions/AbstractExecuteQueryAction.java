/*
 * Runs a query on the result set of the activated vertex state and then shows the results.
 * Subclasses supply confirm, the working message and phase1. confirm runs on the calling thread
 * before any work starts. Every open view of the data tree is switched to BROWSE, phase1 runs in
 * the background with the result set's lockable, and its success flag decides whether phase 2
 * opens the view and reports an empty root vertex.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.ViewMode;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public abstract class AbstractExecuteQueryAction extends
		AbstractVertexStateCookieAction {

	@Override
	protected void performAction(final Node[] activatedNodes) {
		final DFResultSet rs = findVS(activatedNodes).getResultSet();
		final Object confirmation = confirm(rs);
		IJCCoreUtils.switchAllOpenedViewsMode(rs.getDataTree(), ViewMode.BROWSE);
		final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
				rs.getLockable(), getWorkingMessage(), true) {
			// This flag is written in the background phase and read in phase2InAWT, hence
			// volatile.
			private volatile boolean ok = false;

			@Override
			public void phase1InRequestProcessor() {
				ok = AbstractExecuteQueryAction.this.phase1(rs, confirmation,
						getEnvironment());
			}
			
			@Override
			public boolean phase1Exception(Exception exc) {
				// A license-expiry exception counts as handled and still lets phase 2 open the
				// view.
				if (IJCCoreUtils.showLicenseExpiredDialog(exc, false)) {
					ok = true;
					return true;					
				} else {
					return super.phase1Exception(exc);
				}
			}

			@Override
			public void phase2InAWT() {
				if (!ok) {
					return;
				}
				DFDataTree dt = rs.getDataTree();
				IJCCoreUtils.openView(dt, activatedNodes);
				DFDataTree.Vertex vertex = dt.getRootVertex();
				DFResultSet.VertexState vs = rs.getVertexState(vertex);
				int currentCount = vs.getSize();
				if (currentCount == 0) {
					Dialogs.showInfo(NbBundle.getMessage(
							AbstractExecuteQueryAction.class, "MSG_NoHits"));
				}
			}
		};
		runner.start();
	}

	protected abstract String getWorkingMessage();

	protected abstract boolean phase1(DFResultSet rs, Object confirmation,
			DFEnvironmentRW environment);

	protected abstract Object confirm(DFResultSet rs);

}
