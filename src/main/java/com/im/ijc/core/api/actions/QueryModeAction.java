package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.ViewMode;

/**
 * Action that is used to switch the table into the query mode.
 */
public class QueryModeAction extends AbstractViewModeAction {
	
	/**
	 * Binds the bundle key for the name to the QUERY view mode.
	 */
	public QueryModeAction() {
		super("NAME_QueryModeAction", ViewMode.QUERY);
	}
}
