package com.im.ijc.core.lists.actions;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractIJCAction;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;

/**
 * Abstract class for cherry picking actions.
 */
public abstract class CherryPickingAbstractAction extends AbstractIJCAction {

  /** Name of the bound property inListState. */
  public static final String PROP_IN_LIST_STATE = "inListState";

        /** The current state related to the cherry picking list */
        public enum InListState {

                /**
                 * Also set whenever the vertex state is missing, locked, invalid, empty or has no
                 * selection.
                 */
                NO_CONTEXT, // nothing selected in a cherry picking able tree
                ALL, // all selected IDs found in the cherry picking list
                NONE, // no selected ID in the cherry picking list
                SOME // some selected IDs found in the cherry picking list
        }
  
  /** Holds the last computed {@code inListState}. */
  private InListState lastState = InListState.NO_CONTEXT;
  
  /** Holds a weak reference on the last computed cherry picking list. */
  private Reference<TemporaryList> lastCherryPickingListRef;
  
  /** Listens on changes of the last cherry picking list. */
  private final PropertyChangeListener lastCherryPickingListListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only changes of the list values matter; other properties of the list leave the state as it
      // is.
      if ("values".equals(evt.getPropertyName())) {
        //the values may be changed outside the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Refreshes the enabled state after the list values changed, which recomputes the
            // in-list state.
            CherryPickingAbstractAction.this.updateEnabledState();
          }
        });        
      }
    }
  };
  
  /** Gets the current state. */
  public InListState getInListState() {
    return lastState;
  }
  
  /** Sets the current state. */
  private void setInListState(InListState newState) {
    // Fires only on a real change, so listeners such as the toolbar icon are not updated for
    // repeated equal states.
    if (newState != lastState) {
      InListState old = lastState;
      lastState = newState;
      firePropertyChange(PROP_IN_LIST_STATE, old, newState);
    }
  }
  
  /** Sets the last cherry picking list. */
  private void setLastCherryPickingList(TemporaryList newCherryPickingList) {
    // The referent may already be collected, in which case no listener is removed from it.
    TemporaryList lastCherryPickingList = lastCherryPickingListRef != null ? lastCherryPickingListRef.get() : null;
    // An equal list keeps its listener; otherwise the listener moves, so at most one list notifies
    // this action.
    if (!Objects.equal(lastCherryPickingList, newCherryPickingList)) {
      if (lastCherryPickingList != null) {
        lastCherryPickingList.removePropertyChangeListener(lastCherryPickingListListener);
      }
      if (newCherryPickingList != null) {
        // A weak reference keeps this action from holding the list alive.
        lastCherryPickingListRef = new WeakReference(newCherryPickingList);
        newCherryPickingList.addPropertyChangeListener(lastCherryPickingListListener);
      }
      else {
        lastCherryPickingListRef = null;
      }
    }
  }
  
  @Override
  protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
    // Tracks the list first so later changes to its values refresh the state computed here.
    if (checkVS(vs)) {
      TemporaryList cherryPickingList = findCherryPickingListFromVS(vs);
      setLastCherryPickingList(cherryPickingList);
      List<? extends Comparable<?>> selectedRowsIds = vs.getSelectedRowsIds();
      InListState state = computeInListState(cherryPickingList, selectedRowsIds);
      setInListState(state);
      return enableForInListState(state, cherryPickingList);
    }
    else {
      // Without a usable selection the listener is detached from the previous list.
      setInListState(InListState.NO_CONTEXT);
      setLastCherryPickingList(null);
      return false;
    }
  }

  /** Checks the specified {@code VertexState}. */
  private static boolean checkVS(DFResultSet.VertexState vs) {
    // Short-circuit order matters: vs is checked for null before any use.
    return vs != null && !DIFUtilities.getLockable(vs).isLocked()
            && vs.getVertex().isValid() && vs.getSize() > 0 && !vs.getSelection().isEmpty();
  }

  /** Computes the cherry picking state. */
  private static InListState computeInListState(TemporaryList cherryPickingList, List<? extends Comparable<?>> selectedRowsIds) {
    // Raw set: selected IDs are matched by equals and hashCode against the stored values, so both
    // must use the same ID type.
    Set cherryPickingListValues = cherryPickingList.getValuesAsSet();
    
    // An empty ID list gives ALL, because containsAll of nothing is true. Example: list {1, 2};
    // selection {1, 2} gives ALL, {2, 3} gives SOME, {3} gives NONE.
    if (cherryPickingListValues.containsAll(selectedRowsIds)) {
      return InListState.ALL;
    }
    
    for (Comparable<?> selValue : selectedRowsIds) {
      if (cherryPickingListValues.contains(selValue)) {
        return InListState.SOME;
      }
    }
    return InListState.NONE;
  }
  
  /** Sorts the values and sets them into the specified list. */
  static void sortAndSetValues(Set values, TemporaryList list) {
    List result = Lists.newArrayList(values);
    // Values must be mutually comparable; a mix of ID types throws ClassCastException.
    Collections.sort(result);
    list.setValues(result);
  }
  
  /** 
   * Must declare whether the action is enabled for the specified {@code inListState}
   * and {@code cherryPickingList}.
   *
   * When a cherry picking list is selected directly, the state passed is {@code null}.
   */
  protected abstract boolean enableForInListState(InListState inListState, TemporaryList cherryPickingList);

  @Override
  public boolean enable(Node[] activatedNodes) {
    DFEntity entity = findEntity(activatedNodes);
    // The simple class name is the key for isItemActionEnabled, so renaming a subclass changes
    // which setting applies.
    String actionName = getClass().getSimpleName();
    boolean itemActionEnabled = DIFUtilities.isItemActionEnabled(entity, actionName);
    
    if (enableForCherryWorkingListInSelection()) {
      //a selected cherry picking list is checked directly, without a vertex state
      TemporaryList cherryPickingList = findCherryPickingListIfItIsSelected(activatedNodes);
      // Only a single selected node carrying a cherry picking list takes this path; otherwise the
      // vertex state decides.
      if (cherryPickingList != null) {
        return itemActionEnabled && enableForInListState(null, cherryPickingList);
      }
    }
    
    // The item setting disables the action even when the vertex state would enable it.
    return itemActionEnabled && super.enable(activatedNodes);
  }

  @Override
  protected DFResultSet.VertexState findVS(Node[] activatedNodes) {
    DFResultSet.VertexState vs = IJCCoreUtils.findVertexState(activatedNodes);
    // Any vertex state of the result set maps to its root, so actions always work on the root
    // entity and its selection.
    return vs == null ? null : vs.getResultSet().getRootVertexState();
  }
  
  /** Gets the cherry picking list which is related to the selection. */
  protected TemporaryList findCherryPickingList(Node[] nodes) {
    if (enableForCherryWorkingListInSelection()) {
      TemporaryList list = findCherryPickingListIfItIsSelected(nodes);
      if (list != null) {
        return list;
      }
    }
    
    DFResultSet.VertexState vertexState = findVS(nodes);
    // Without a selected list node, the list belonging to the root entity is used.
    return TemporaryListsAndQueries.getCherryPickingListFor(vertexState.getVertex().getEntity());
  }
  
  /** Gets the cherry picking list which is related to the {@code VertexState}. */
  protected TemporaryList findCherryPickingListFromVS(DFResultSet.VertexState vertexState) {
    return TemporaryListsAndQueries.getCherryPickingListFor(vertexState.getVertex().getEntity());
  }
  
  private TemporaryList findCherryPickingListIfItIsSelected(Node[] nodes) {
    // With several selected nodes the vertex state decides instead.
    if (enableForCherryWorkingListInSelection() && nodes.length == 1) {
      Node node = nodes[0];
      TemporaryListCookie cookie = node.getLookup().lookup(TemporaryListCookie.class);
      if (cookie != null) {
        TemporaryList list = cookie.getList();
        if (list.isCherryPicking()) {
          return list;
        }
      }
    }
    return null;
  }
  
  /** 
   * Override by returning {@code true} to indicate that the action can be enabled for cherry picking lists
   * which are activated by the explorer.
   * If this method returns {@code true}, then
   * {@code enableForInListState(InListState, TemporaryList)} is also called with a {@code null} state.
   */
  protected abstract boolean enableForCherryWorkingListInSelection();
}
