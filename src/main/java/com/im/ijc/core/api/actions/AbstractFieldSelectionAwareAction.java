/*
 * Base for actions whose enablement follows the fields selected in a widget. The widget listener
 * is registered on the widget itself, and only selectedFields changes count as interesting.
 * findFields prefers the widget's selection and falls back to IJCCoreUtils.findFields for other
 * nodes.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;

public abstract class AbstractFieldSelectionAwareAction extends AbstractIJCWidgetCookieAction {

	public AbstractFieldSelectionAwareAction() {
	}

	public AbstractFieldSelectionAwareAction(boolean listenOnWidget, boolean listenOnVertexState) {
		super(listenOnWidget, listenOnVertexState);
	}
	
	@Override
	protected boolean isEventInteresting(PropertyChangeEvent evt) {
		return evt.getPropertyName().equals("selectedFields");
	}
	
	@Override
	protected void addListenerTo(IJCWidget widget, PropertyChangeListener selectionListener) {
		widget.addPropertyChangeListener(selectionListener);
	}
	
	@Override
	protected void removeListenerFrom(IJCWidget widget, PropertyChangeListener selectionListener) {
		widget.removePropertyChangeListener(selectionListener);
	}
	
	protected static List<DFField> findFields(Node[] activatedNodes) {
		List<DFField> fields = new ArrayList<DFField>();
		IJCWidget widget = findWidget(activatedNodes);
		// A widget is found only when exactly one node is activated; its selected fields are
		// copied into a fresh list, so callers may modify the result.
		if (widget != null) {
			fields.addAll(widget.getSelectedFields());
			return fields;
		}
		return IJCCoreUtils.findFields(activatedNodes);
	}
	
	/**
	 * If set when fields from more than one vertex state are selected, action
	 * should work for all of them.
	 */
	protected boolean enableForFieldsFromDifferntVertexStates() {
		return false;
	}
}
