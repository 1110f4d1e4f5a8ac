/*
 * Keeps the lists window's data tree in step with the node selected anywhere in the application.
 * While the window is open, the controller listens to the global action context for Node results.
 * When the selection changes, it finds the data tree of the first selected node and passes it to
 * the window. listsTCOpened must run before listsTCClosed, because closing removes the listener
 * that opening added.
 */
package com.im.ijc.core.lists;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.actions.CommonDeleteAction;
import com.im.ijc.core.api.util.ListsAndQueriesNodes;

import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.openide.windows.WindowManager;

final class ListsController implements LookupListener {

  /**
   * Template used to query the global context for Node instances only.
   */
  private static final Lookup.Template<Node> NODES = new Lookup.Template<Node>(Node.class);
  @GuardedBy("EDT") private final ListsTopComponent listsTC;
  @GuardedBy("EDT") private Lookup.Result<Node> nodes;

  ListsController(final ListsTopComponent listsTC) {
    this.listsTC = listsTC;
  }

  void listsTCOpened() {
    UIUtilities.checkEDT(); // we need to make sure this is on EDT
    // The result is kept in a field so that the same object can be unsubscribed on close.
    nodes = Utilities.actionsGlobalContext().lookup(NODES);
    nodes.addLookupListener(this);
    // let's pick up the current situation
    updateContext();
  }

  void listsTCClosed() {
    UIUtilities.checkEDT(); // we need to make sure this is on EDT
    nodes.removeLookupListener(this);
    // Clearing the field makes findFirstNode return null after the window closes.
    nodes = null;
  }

  @Override public void resultChanged(final LookupEvent ev) {
    UIUtilities.invokeInAwtOrLater(
        new Runnable() {
          @Override public void run() {
            // Selection changes made while the lists window is itself active are ignored, so a
            // selection inside it does not replace its own data tree.
            if(!listsTC.equals(WindowManager.getDefault().getRegistry().getActivated())) {
              updateContext();
            }
          }
        }
    );
  }

  private void updateContext() {
    final DFDataTree dataTree = ListsAndQueriesNodes.findDataTree(findFirstNode());
    // The tree is found right away, but setting it is queued to run later on the event thread.
    SwingUtilities.invokeLater(
        new Runnable() {
          @Override public void run() {
            listsTC.setDataTree(dataTree); // call on EDT
          }
        }
    );
  }

  private Node findFirstNode() {
    // Returns null when the window is not subscribed or nothing is selected; only the first of
    // several selected nodes counts.
    if(nodes == null) return null;
    final Collection<? extends Node> nodeList = nodes.allInstances();
    return nodeList.isEmpty() ? null : nodeList.iterator().next();
  }

  void installActions() {
    UIUtilities.checkEDT(); // we need to make sure this is on EDT
    final KeyStroke delKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    // Delete works whenever focus is anywhere inside the window, through the shared delete system
    // action.
    listsTC.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(delKey, "delete");
    listsTC.getActionMap().put("delete", SystemAction.get(CommonDeleteAction.class));
  }

}
