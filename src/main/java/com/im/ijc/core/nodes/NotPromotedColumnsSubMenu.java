/*
 * Action shown in a popup as a submenu with one item per row of a ColumnTableModel built from an
 * entity and its database tables, sorted by database field name. Choosing an item promotes that
 * column to a field and then rebuilds the submenu. When there are rows, a multi-column promote
 * action and a separator come first; otherwise a single disabled message item is shown. The
 * submenu is created once, on the first getPopupPresenter call, and stays disabled and empty when
 * the entity is locked forever.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.menu.HugeJMenu;
import com.im.commons.ui.menu.HugeJPopupMenu;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsAction;
import com.im.ijc.core.nodes.promotefields.ColumnTableModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;

public class NotPromotedColumnsSubMenu extends AbstractAction implements Presenter.Popup {

	private final DFEntity entity;
	/**
	 * Created lazily by getPopupPresenter; until then updatePopup does nothing.
	 */
	private JMenu menu;

	public NotPromotedColumnsSubMenu(DFEntity entity) {
		this.entity = entity;
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Dereferences the entity's DBEntityCapability, so the entity must have one. Each action keeps
	 * its own column and, after promoting it, calls updatePopup so the submenu is rebuilt from a
	 * fresh model.
	 */
	private List<? extends Action> createActions() {
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		DBEntityCapability dbEntCap = DIFUtilities.findCapability(entity,
				DBEntityCapability.class);
		ColumnTableModel ctm = new ColumnTableModel(this.entity, dbEntCap.getTableInfos());
		ctm.changeSort(ColumnTableModel.JTColumn.DB_FIELD_NAME.ordinal());
		for (int i = 0; i < ctm.getRowCount(); i++) {
			final ColumnTableModel.Column column = (ColumnTableModel.Column)
					ctm.getValueAt(i, ColumnTableModel.JTColumn.DB_COLUMN.ordinal());
			actions.add(new AbstractAction(column.getColumnInfo().getColumnName()) {
				public void actionPerformed(ActionEvent e) {
					FieldCustomizer.promoteField(entity, column.getColumnInfo());
					updatePopup();
				}
			});
		}
		return actions;
	}

	/**
	 * Builds a new popup on each call, with the same content updatePopup puts into the submenu.
	 */
	public JPopupMenu createPopup() {
		JPopupMenu popup = new HugeJPopupMenu();
		List<? extends Action> actions = createActions();
		if (!actions.isEmpty()) {
			popup.add(SystemAction.get(PromoteMultipleColumnsAction.class).getPopupPresenter());
			popup.addSeparator();
			for (Action action : actions) {
				popup.add(action);
			}
		} else {
			JMenuItem item = new JMenuItem(getAllColumnsPromotedMsg());
			item.setEnabled(false);
			popup.add(item);
		}
		return popup;
	}

	private static String getAllColumnsPromotedMsg() {
		return NbBundle.getMessage(NotPromotedColumnsSubMenu.class,
				"NotPromotedColumnsSubMenu.lbl.AllColumnsArePromoted");
	}

	/**
	 * Only the first call builds the menu; later calls return the same instance. A lock checked
	 * here is not re-checked later.
	 */
	public JMenuItem getPopupPresenter() {
		if (menu == null) {
			menu = new HugeJMenu(NbBundle.getMessage(NotPromotedColumnsSubMenu.class, "NotPromotedColumnsSubMenu.label"));
			boolean locked = DIFUtilities.getLockable(entity).isLockedForever();
			menu.setEnabled(!locked);
			if (!locked) {
				updatePopup();
			}
		}
		return menu;
	}

	/**
	 * Clears and refills the existing submenu from a fresh createActions result.
	 */
	private void updatePopup() {
		if (menu != null) {
			menu.removeAll();
			List<? extends Action> actions = createActions();
			if (!actions.isEmpty()) {
				menu.add(SystemAction.get(PromoteMultipleColumnsAction.class).getPopupPresenter());
				menu.addSeparator();
				for (Action action : actions) {
					menu.add(action);
				}
			} else {
				JMenuItem item = new JMenuItem(getAllColumnsPromotedMsg());
				item.setEnabled(false);
				menu.add(item);
			}
		}
	}

}
