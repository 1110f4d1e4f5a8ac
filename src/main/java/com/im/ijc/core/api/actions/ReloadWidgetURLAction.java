/*
 * Clears a cacheable widget's cache and then asks it to update its value. It is enabled only for
 * widgets implementing IJCWidget.Cacheable, even when they have no result set or are not bound.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Re-download data with the current downloader. Works with widgets having Cacheable properties.
 *
 */
@SuppressWarnings("serial")
public class ReloadWidgetURLAction extends AbstractIJCWidgetCookieAction {
	
	@Override
	protected void performAction(Node[] activatedNodes) {
		// The cast depends on enableAccordingToCurrentSelection having admitted only Cacheable
		// widgets.
		IJCWidget.Cacheable widget = (IJCWidget.Cacheable) findWidget(activatedNodes);
		// The cache is reset before updateValue, so the update starts from a cleared cache.
		widget.resetCache(true);
		widget.updateValue();
	}

	@Override
	protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
		return super.enableAccordingToCurrentSelection(widget) && (widget instanceof IJCWidget.Cacheable);
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(ReloadWidgetURLAction.class, "NAME_ReloadWidgetURL");
	}

	@Override
	protected String iconResource() {
		return "com/im/ijc/core/resources/actions/reloadData.png";
	}

	/**
	 * Returning true here and in enableWhenNotBound keeps the action available without a result
	 * set or binding.
	 */
	@Override
	protected boolean enableWhenNoResultSet() {
		return true;
	}

	@Override
	protected boolean enableWhenNotBound() {
		return true;
	}

}
