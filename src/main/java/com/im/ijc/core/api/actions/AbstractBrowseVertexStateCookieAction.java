/*
 * Makes vertex-state actions opt in to browse-mode-only enablement.
 */
package com.im.ijc.core.api.actions;

public abstract class AbstractBrowseVertexStateCookieAction extends
		AbstractVertexStateCookieAction {

	@Override
	protected boolean enableOnlyInBrowseMode() {
		return true;
	}

}
