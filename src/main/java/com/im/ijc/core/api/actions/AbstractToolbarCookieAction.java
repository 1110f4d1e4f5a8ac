package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import org.openide.awt.Actions;
import org.openide.nodes.Node;
import org.openide.util.actions.CookieAction;

/**
 * Abstract class for cookie-aware actions which might be rendered on toolbars.
 */
public abstract class AbstractToolbarCookieAction extends CookieAction {

	/**
	 * Action when action is wrapped as the toolbar-button
	 * extends AbstractAction to allow setting and getting of various properties
	 * on toolbar-button
	 */
	public static class ToolBarAction extends AbstractAction {

		/**
		 * All enabled state, values and listeners are forwarded to this action, so the button
		 * tracks the real action rather than the wrapper's own fields.
		 */
		private final Action action;

		public ToolBarAction(Action action) {
			this.action = action;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			action.actionPerformed(e);
		}

		@Override
		public boolean isEnabled() {
			return action.isEnabled();
		}

		@Override
		public void setEnabled(boolean b) {
			action.setEnabled(b);
		}

		@Override
		public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
			action.removePropertyChangeListener(listener);
		}

		@Override
		public void putValue(String key, Object value) {
			action.putValue(key, value);
		}

		@Override
		public Object getValue(String key) {
			Object val = action.getValue(key);
			// Mnemonic ampersands are cut from the name and tooltip so the toolbar button does not
			// show them.
			if (val != null && ("Name".equals(key) || "ShortDescription".equals(key))) {
				val = Actions.cutAmpersand(val.toString());
			}
			return val;
		}

		@Override
		public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
			action.addPropertyChangeListener(listener);
		}
	}

	@Override
	public Component getToolbarPresenter() {
		JButton b = new JButton();
		// The button is bound to a wrapper that forwards everything to this action.
		Actions.connect(b, new ToolBarAction(this));
		return b;
	}

	/**
	 * Returns source Entity of given single node. The entity-data may be on
	 * following Cookies : EntityCookie, DataTreeCookie, FieldCookie.
	 * @param activatedNodes only array of single item is expected
	 * @return may return null if none of the above Cookies are found.
	 */
	protected static DFEntity findEntity(Node[] activatedNodes) {
		// An empty or multi-node selection yields null.
		if (activatedNodes.length != 1) {
			return null;
		}
		// Order of precedence: the entity cookie, then the entity of the data tree's root vertex,
		// then the entity of the field.
		EntityCookie ec = activatedNodes[0].getCookie(EntityCookie.class);
		if (ec != null) {
			return ec.getItem();
		}
		DataTreeCookie dtc = activatedNodes[0].getCookie(DataTreeCookie.class);
		if (dtc != null) {
			return dtc.getItem().getRootVertex().getEntity();
		}
		FieldCookie fc = activatedNodes[0].getCookie(FieldCookie.class);
		if (fc != null) {
			return fc.getItem().getEntity();
		}
		return null;
	}
}
