/*
 * Adds or removes the selected row IDs in the entity's cherry picking list, depending on the
 * cached in-list state. If none or only some of the IDs are listed they are added; if all are
 * listed they are removed. On the toolbar it appears as a drop-down button whose icon follows that
 * state. Its menu holds the add, remove, execute, save and clear actions. Each button or item is
 * kept in step with its action by a weakly attached property listener that the component holds
 * strongly.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.lists.TemporaryList;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.awt.Actions;
import org.openide.awt.DropDownButtonFactory;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.SystemAction;

/**
 * Toggles the selected IDs in the cherry picking list.
 * On the toolbar it is shown as a drop-down button offering the other cherry picking actions.
 */
public class CherryPickingToggleAction extends CherryPickingAbstractAction {

  private static final Logger LOG = Logger.getLogger(CherryPickingToggleAction.class.getName());

  public CherryPickingToggleAction() {
    // The short description is the display name with its mnemonic ampersand removed.
    putProperty("ShortDescription", Actions.cutAmpersand(getName())); //NOI18N
  }

  /** Returns a drop-down button with the cherry picking actions. */
  @Override
  public Component getToolbarPresenter() {
    // The initial icon reflects the state at the time the presenter is created. Later changes swap
    // it through ActionPCL.
    ImageIcon image = ImageUtilities.loadImageIcon(iconResource(), true);

    //a JPopupMenu allows inserting separators
    JPopupMenu menu = new JPopupMenu();
    menu.add(createMenuItem(CherryPickingAddAction.class));
    menu.add(createMenuItem(CherryPickingRemoveAction.class));
    menu.addSeparator();
    menu.add(createMenuItem(CherryPickingExecuteAction.class));
    menu.add(createMenuItem(CherryPickingSaveAction.class));
    menu.addSeparator();
    menu.add(createMenuItem(CherryPickingClearAction.class));

    JButton button = DropDownButtonFactory.createDropDownButton(image, menu);
    // Actions.connect wires the button to this action. The second connect adds the listener that
    // also reloads the icon when PROP_IN_LIST_STATE changes.
    Actions.connect(button, this);
    connect(button, this);
    return button;
  }

  private static JMenuItem createMenuItem(Class<? extends CookieAction> actionClass) {
    CookieAction action = SystemAction.get(actionClass);
    // Each menu item is a presenter of the shared action instance. connect keeps the item's
    // enabled flag in step with that action.
    JMenuItem item = action.getMenuPresenter();
    connect(item, action);
    return item;
  }

  private static void connect(AbstractButton comp, CookieAction act) {
    ActionPCL pcl = new ActionPCL(comp, act);

    //the component keeps a hard reference so the weakly attached listener is not collected
    comp.putClientProperty("pcsHardRef", pcl);
    act.addPropertyChangeListener(WeakListeners.propertyChange(pcl, act));

    // The enabled flag is copied once here, because the listener only reacts to later changes.
    comp.setEnabled(act.isEnabled());
  }

  /**
   * Listens to changes in the model (CookieAction) and updates the view (AbstractButton).
   */
  private static final class ActionPCL implements PropertyChangeListener {

    private final AbstractButton comp;
    private final CookieAction action;

    private ActionPCL(AbstractButton comp, CookieAction action) {
      this.comp = comp;
      this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String propName = evt.getPropertyName();
      // The listener reacts only to the enabled property and to the in-list state; all other
      // property names are ignored.
      if ("enabled".equals(propName)) {
        comp.setEnabled(action.isEnabled());
      } else if (PROP_IN_LIST_STATE.equals(propName) && action instanceof CherryPickingToggleAction) {
        CherryPickingToggleAction cpta = (CherryPickingToggleAction) action;
        // iconResource reads the state that has just changed. Only the toggle action is handled,
        // because no other action shown here has a state-dependent icon.
        comp.setIcon(ImageUtilities.loadImageIcon(cpta.iconResource(), true));
      }
    }
  }

  @Override
  public final String getName() {
    return NbBundle.getMessage(CherryPickingToggleAction.class, "NAME_CherryPickingToggle");
  }

  @Override
  protected String iconResource() {
    // NO_CONTEXT shares the "all" icon. The action is disabled in that state anyway.
    switch (getInListState()) {
      case NO_CONTEXT:
      case ALL: return "com/im/ijc/core/resources/actions/CherryPickingToggle_all.png";
      case NONE: return "com/im/ijc/core/resources/actions/CherryPickingToggle_none.png";
      case SOME: return "com/im/ijc/core/resources/actions/CherryPickingToggle_some.png";
      default: throw new IllegalStateException();
    }
  }

  @Override
  protected void performAction(Node[] activatedNodes) {
    DFResultSet.VertexState vertexState = findVS(activatedNodes);
    List<? extends Comparable<?>> selectedRowsIds = vertexState.getSelectedRowsIds();
    TemporaryList cherryPickingList = findCherryPickingListFromVS(vertexState);
    Set cherryPickingListValues = new HashSet(cherryPickingList.getValues());

    // The state used is the one cached by the last enableAccordingTo call, not a fresh
    // computation. Example: selection {1,2} with list {2,5} is SOME, so the list becomes {1,2,5}.
    // Once the state updates to ALL, pressing again leaves {5}.
    switch (getInListState()) {
      case NONE:
      case SOME: cherryPickingListValues.addAll(selectedRowsIds); break;
      case ALL: cherryPickingListValues.removeAll(selectedRowsIds); break;
      // This branch is reached only for NO_CONTEXT, a state in which enableForInListState keeps
      // the action disabled.
      default: throw new IllegalStateException();
    }
    
    sortAndSetValues(cherryPickingListValues, cherryPickingList);    
  }

  @Override
  protected boolean enableForInListState(InListState state, TemporaryList cherryPickingList) {
    // A null state never reaches this method, because enableForCherryWorkingListInSelection
    // returns false.
    return state != InListState.NO_CONTEXT;
  }

  @Override
  protected boolean enableForCherryWorkingListInSelection() {
    // A directly selected cherry picking list therefore does not enable the toggle; the action
    // always needs a vertex state with selected rows.
    return false;
  }

}
