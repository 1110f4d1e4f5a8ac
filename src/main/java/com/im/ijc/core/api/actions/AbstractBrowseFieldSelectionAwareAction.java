/*
 * Limits field-selection enablement to widgets whose form is in BROWSE mode; the inherited
 * selection checks run only after the null and mode tests pass.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;

public abstract class AbstractBrowseFieldSelectionAwareAction extends
		AbstractFieldSelectionAwareAction {

	public AbstractBrowseFieldSelectionAwareAction() {

	}

	public AbstractBrowseFieldSelectionAwareAction(boolean listenOnWidget,
			boolean listenOnVertexState) {
		super(listenOnWidget, listenOnVertexState);
	}

	@Override
	protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
		// The null checks come first because getForm() is called twice and must not be reached on
		// a null widget.
		return widget != null && widget.getForm() != null
				&& widget.getForm().getMode() == ViewMode.BROWSE
				&& super.enableAccordingToCurrentSelection(widget);
	}

}
