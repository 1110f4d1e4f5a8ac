package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

/**
 * Adds the results of the last V/A search to the previous result set.
 *
 */
@SuppressWarnings("serial")
public class SearchByValueAddAction extends AbstractSearchByValueAction {
	@Override
	public String getName() {
		return NbBundle.getMessage(SearchByValueAddAction.class, "NAME_SearchByValueAddAction");
	}

	@Override
	protected String iconResource() {
		return
			"com/im/ijc/core/resources/actions/SearchByValueAdd.png";
	}

	@Override
	protected boolean clearPreviousQuery() {
		return false;
	}
}
