/*
 * Shows a data tree as a node whose parent container is its schema's data tree list, with children
 * built by ViewsParentNode.ViewsChildren. Its lookup exposes the tree, its root vertex, its script
 * parent and the root vertex's state in the default result set. It also exposes a query cookie
 * whose panel runs queries and then brings up one of the tree's views. One listener on both the
 * tree and its root vertex refreshes the icon on edge changes and the tooltip on description
 * changes. Paste accepts views only.
 */
package com.im.ijc.core.nodes;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.actions.EditDataTreeAction;
import com.im.ijc.core.api.actions.NewDFViewAction;
import com.im.ijc.core.api.actions.NewDetailEntityAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.QueryCookie;
import com.im.ijc.core.api.cookie.ScriptParentCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.datatransfer.ViewPasteSupport;
import com.im.ijc.core.query.exec.ExecutableQueryPanel;
import com.im.ijc.core.query.exec.QueryPanelsRegistry;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;

import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.actions.RenameAction;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

public class DataTreeNode extends DFItemAbstractNode<DFDataTree> implements DataTreeCookie {

  private static final Logger LOG = Logger.getLogger(DataTreeNode.class.getName());
  /**
   * Same object as the superclass item, kept for the anonymous cookies and listeners.
   */
  private DFDataTree dataTree;
  /**
   * Strong reference that keeps the weakly registered listener alive as long as the node.
   */
  private PropertyChangeListener propChangeListener;

  public DataTreeNode(DFDataTree dataTree) {
    super(dataTree,
        dataTree.getRootVertex().getEntity().getSchema().getDataTrees(),
        new ViewsParentNode.ViewsChildren(dataTree));
    this.dataTree = dataTree;
    getCookieSet().add(new DataTreeCookie() {

      public DFDataTree getItem() {
        return DataTreeNode.this.dataTree;
      }
    });
    getCookieSet().add(new VertexCookie() {
      public DFDataTree.Vertex getVertex() {
        return DataTreeNode.this.dataTree.getRootVertex();
      }
    });
    getCookieSet().add(new QueryCookieImpl());
    getCookieSet().add(new ScriptParentCookie() {
      public DFScriptParent getItem() {
        return DataTreeNode.this.dataTree;
      }
    });
    getCookieSet().add(new VertexStateCookie() {
      public DFResultSet.VertexState getVertexState() {
        // Fetched anew on each call with a discarding environment, so the state comes from the
        // current default result set.
        DFResultSet resultSet= DFSchemas.find(dataTree).
            getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);
        return resultSet.getVertexState(dataTree.getRootVertex());
      }
    });
    propChangeListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // The same listener serves the tree and its root vertex and reacts to whichever of these
        // events arrives.
        if ("edges".equals(evt.getPropertyName())) {
          fireIconChange();
        } else if ("description".equals(evt.getPropertyName())) {
          updateDescription();
        }
      }
    };
    dataTree.addPropertyChangeListener(WeakListeners.propertyChange(propChangeListener, dataTree));
    dataTree.getRootVertex().addPropertyChangeListener(WeakListeners.propertyChange(propChangeListener, dataTree.getRootVertex()));
    // Sets the tooltip once at the start, since the listener only reacts to later changes.
    updateDescription();
  }
  
  private void updateDescription() {
    String description= dataTree.getDescription();
    if (description != null) {
      // Keeps tooltips on one line; for example "first\nsecond" becomes "first second". A null
      // description clears the tooltip.
      description= description.replaceAll("\n", " ");
    }
    setShortDescription(description);
  }

  @Override
  public String getName() {
    // Always the stored tree name, so, unlike in the superclass, a pending rename is not shown
    // until it is applied.
    return dataTree.getName();
  }

  @Override
  public Action[] getActions(boolean context) {
    // Null entries are separators. This list goes with the key and an empty trailing array to
    // IJCCoreUtils, which returns the final action set.
    Action[] actionsBefore = {
      SystemAction.get(NewDFViewAction.class),
      SystemAction.get(NewDetailEntityAction.class),
      null,// separator
      SystemAction.get(EditDataTreeAction.class),
      null,// separator
      SystemAction.get(PasteAction.class),
      null,// separator
      SystemAction.get(DeleteAction.class),
      SystemAction.get(RenameAction.class)
    };

    return IJCCoreUtils.loadActionsForNode("DataTreeInProjects", actionsBefore, new Action[0]);
  }

  @Override
  public Action getPreferredAction() {
    // No default action, so the node has nothing to run on double-click.
    return null;
  }

  @Override
  protected void createPasteTypes(Transferable transferable, List<PasteType> pasteTypes) {
    // Only view transfers yield a paste type. If reading the view fails, the error is logged at
    // info level and nothing is offered.
    if (transferable.isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_DF_VIEW)) {
      try {
        DFView view = (DFView) transferable.getTransferData(IJCDataTransferFlavors.FLAVOR_DF_VIEW);
        pasteTypes.add(ViewPasteSupport.create(transferable, dataTree, view));
      } catch (UnsupportedFlavorException ex) {
        LOG.log(Level.INFO, null, ex);
      } catch (IOException ex) {
        LOG.log(Level.INFO, null, ex);
      }
    }
  }

  public void destroy() throws IOException {
    // Replaces the inherited background delete, so destroying this node never removes the tree;
    // with assertions enabled the call fails.
    assert false;
  }

  private class QueryCookieImpl implements QueryCookie, Runnable {

    public String getName() {
      return dataTree.getName();
    }

    public JComponent getQueryPanel() {
      UIEnvironmentRO env = new UIEnvironmentRO(NbBundle.getMessage(DataTreeNode.class, "MSG_initQueryPanel"), false);
      try {
        DFResultSet rs = DFSchemas.find(dataTree).getDataProvider().getDefaultResultSet(dataTree, false, env);
        ExecutableQueryPanel eqp = QueryPanelsRegistry.getQP(rs);
        // The cookie itself runs after each query and brings up a view of the tree.
        eqp.setAfterQueryAction(this);
        return eqp.getPanel();
      } finally {
        if (env != null) {
          // Finished in all cases, including when fetching the result set or the panel throws.
          env.finish();
        }
      }
    }

    public void run() {
      List<DFView> views = dataTree.getViews().getItems();
      for (DFView v : views) {
        // Stops at the first view that is already open and can be activated.
        boolean opened = AbstractViewTopComponent.getViewRegistry().activateIfOpened(v);
        if (opened) {
          return ;
        }
      }
      // Example: with views A and B and neither open, A is opened. With no views, the user is told
      // that none exists.
      if (views.size()>0) {
        AbstractViewTopComponent.getViewRegistry().open(views.get(0));
      } else {
        Dialogs.showInfo(NbBundle.getMessage(DataTreeNode.class, "MSG_noViewCreated"));
      }
    }
  }
}
