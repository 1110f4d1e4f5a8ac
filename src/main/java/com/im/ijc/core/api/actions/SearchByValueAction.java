/*
 * Supplies the name, the icon and a true clearPreviousQuery answer to AbstractSearchByValueAction,
 * which provides the search behaviour itself.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

/**
 * Replaces previous Find V/A result set with new one.
 *
 */
@SuppressWarnings("serial")
public class SearchByValueAction extends AbstractSearchByValueAction {
	@Override
	public String getName() {
		return NbBundle.getMessage(SearchByValueAction.class, "NAME_SearchByValueAction");
	}

	@Override
	protected String iconResource() {
		return
		"com/im/ijc/core/resources/actions/SearchByValue.png";
	}
	
	@Override
	protected boolean clearPreviousQuery() {
		return true;
	}
}
