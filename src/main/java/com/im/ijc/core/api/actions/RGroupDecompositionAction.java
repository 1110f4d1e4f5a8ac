package com.im.ijc.core.api.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.Actions;
import org.openide.awt.Mnemonics;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;

/**
 * This action is used to allow users to choose what will be done with R-Groups -
 * will be they shown, hidden, or core of molecule will be hidden.
 * The action is created to be shown in the toolbar and in the menu.
 */
public class RGroupDecompositionAction extends AbstractRGroupDecompositionAction implements Presenter.Menu {

	/**
	 * Current mode; SHOW until a menu item changes it, and each change fires PROP_SHOW_R_GROUPS.
	 */
	private ShowRGroup showRGroups = ShowRGroup.SHOW;
	/** Name of the property that stores information about whether R-Groups are
	 * shown, hidden, or only decomposition core is hidden. */
	public static final String PROP_SHOW_R_GROUPS = "showRGroups";
	
	private static final Logger LOG = Logger.getLogger(RGroupDecompositionAction.class.getName());
	
	/**
	 * The action does nothing itself; the choices come from the radio items in its menu and
	 * toolbar popup.
	 */
	@Override
	protected void performAction(Node[] activatedNodes) {
		// no action is performed
	}

	@Override
	public JMenuItem getMenuPresenter() {
		// The menu listens to its own model so its items are rebuilt each time it is selected.
		UpdatingMenu menu = new UpdatingMenu(this);
		menu.getModel().addChangeListener(menu);
		return menu;
	}
	
	public ShowRGroup getShowRGroups() {
		return showRGroups;
	}
	
	@Override
	public Component getToolbarPresenter() {
		// One-element arrays let the anonymous classes share references that are assigned after
		// those classes are created.
		final JButton[] button = new JButton[1];

		// the button's visibility follows the enabled state of this action
		// while the button is displayed
	    final PropertyChangeListener[] pcl = new PropertyChangeListener[1];
		button[0] = new JButton() {
		    // Listens only while the button is displayed, so a removed button stops receiving
		    // enabled changes.
		    @Override
		    public void addNotify() {
		        super.addNotify();
		        RGroupDecompositionAction.this.addPropertyChangeListener(pcl[0]);
		    }

		    @Override
		    public void removeNotify() {
		        super.removeNotify();
		        RGroupDecompositionAction.this.removePropertyChangeListener(pcl[0]);
		    }
		};

		Actions.connect(button[0], new AbstractToolbarCookieAction.ToolBarAction(this));

		pcl[0] = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if("enabled".equals(evt.getPropertyName())) {
					RGroupDecompositionAction action = (RGroupDecompositionAction) evt.getSource();
					// The button is hidden, not just disabled, while the action is disabled.
					button[0].setVisible(action.isEnabled());
				}
			}
		};

		button[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPopup(button[0]);
			}

		});
		// Sets the initial visibility, since the listener reacts only to later changes.
		button[0].setVisible(isEnabled());
		return button[0];
	}

	@Override
	public String getName() {
		// name of this action is used as an item of a menu, it is important to
		// remove mnemonic ampersands
		return NbBundle.getMessage(RGroupDecompositionAction.class, "NAME_RGroupDecompositionAction").replace("&", "");
	}
	
	@Override
	protected String iconResource() {
		return "com/im/ijc/core/resources/actions/RGroupDecomposition.png";
	}
	
	@Override
	protected boolean enableWhenNotBound() {
		return false;
	}

	@Override
	protected boolean enableWhenNoResultSet() {
		return false;
	}
	
	/**
	 * A new popup each time, so the checked radio item matches the current mode.
	 */
	private static void showPopup(JButton button) {
		JPopupMenu menu = new JPopupMenu();
		for(ShowRGroup showRGroup : ShowRGroup.values()) {
			menu.add(showRGroup.getMenuItem());
		}
		// Opens just below the button.
		menu.show(button, 0, button.getHeight());
	}
	
	/**
	 * Menu that changes its items when it is selected. Used to proper handle
	 * selection of items. Icons of disabled items were not created 
	 * automatically. Also mnemonic for the main item was set here.
	 */
	private static class UpdatingMenu extends JMenu implements ChangeListener {

		public UpdatingMenu(Action action) {
			super(action);
			setDisabledIcon(ImageUtilities.createDisabledIcon(getIcon()));
			String msg = NbBundle.getMessage(RGroupDecompositionAction.class, "NAME_RGroupDecompositionAction");
			// The mnemonic is the character after the ampersand, e.g. "R&Group" gives index 1 and
			// mnemonic 'G'; -1 means there is none.
			int mnemonic = Mnemonics.findMnemonicAmpersand(msg);
			if(mnemonic != -1) {
				setMnemonic(msg.charAt(mnemonic+1));
			}
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			// Items are rebuilt on selection so the checked radio item reflects the current mode.
			if(getModel().isSelected()) {
				removeAll();
				for(ShowRGroup showRGroup : ShowRGroup.values()) {
					add(showRGroup.getMenuItem());
				}
			}
		}
	}
	
	/**
	 * Values used for selection of the show mode for R-Groups.
	 */
	public enum ShowRGroup {
		
		/** R-Groups are shown. */
		SHOW("RGroupDecompositionAction.lbl.show"),
		/** Core of compounds (where substituents were attached) are hidden. */
		HIDE_CORE("RGroupDecompositionAction.lbl.hideCore"),
		/** Data of R-Groups are hidden. */
		HIDE("RGroupDecompositionAction.lbl.hide");
		
		private String bundle;
		
		private ShowRGroup(String bundle) {
			this.bundle = bundle;
		}
		
		/**
		 * Gets label of the action described by this value.
		 * @return label of the action described by this value
		 */
		public String getLabel() {
			// The label keys are read from ShowRGroupAction's bundle, not from this class's.
			return NbBundle.getMessage(ShowRGroupAction.class, bundle);
		}
		
		JMenuItem getMenuItem() {
			final ShowRGroup action = this;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(getLabel());
			// The mode lives in the shared action instance, so every item reads and changes it
			// there.
			final RGroupDecompositionAction mainAction = SystemAction.get(RGroupDecompositionAction.class);
			ShowRGroup selectedGroup = mainAction.getShowRGroups();
			boolean selected = selectedGroup == this;
			item.setSelected(selected);
			// Only unselected items get a listener; choosing the current mode fires nothing.
			if(selected == false) {
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The old value is read before the assignment so the event carries both
						// the previous and the new mode.
						ShowRGroup selectedGroup = mainAction.getShowRGroups();
						mainAction.showRGroups = action;
						mainAction.firePropertyChange(PROP_SHOW_R_GROUPS, selectedGroup, action);
					}
				});
			}
			return item;
		}
		
	}
	
}
