/*
 * Represents a DFView as an openable leaf node and adds cookies for querying it and for its view,
 * data tree and root vertex state. It listens weakly to StartupWindow and fires display-name
 * changes so that the HTML name can switch to the "startup" formats when the startup page's
 * preferred URL resolves to this view. shouldUpdateDisplayKey remembers the last parsed URL and
 * the view it resolved to, so the URL is parsed again only when it changes. The query cookie
 * builds a query panel on the view's default result set and opens the view once a query has run.
 */
package com.im.ijc.core.nodes;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.actions.DuplicateDFViewAction;
import com.im.ijc.core.api.actions.GiveOwnershipAction;
import com.im.ijc.core.api.actions.OpenOnStartAction;
import com.im.ijc.core.api.actions.ShareAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.QueryCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.datatransfer.DFItemTransferable;
import com.im.ijc.core.query.exec.ExecutableQueryPanel;
import com.im.ijc.core.query.exec.QueryPanelsRegistry;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;

import org.openide.actions.CopyAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.OpenAction;
import org.openide.actions.RenameAction;
import org.openide.cookies.OpenCookie;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 *
 * View node.
 *
 */
public class ViewNode
        extends DFSharedItemAbstractNode<DFView> implements OpenCookie {

    private static final Logger LOG = Logger.getLogger(ViewNode.class.getName());
    /**
     * Strong reference for the weak registration made on StartupWindow at the end of the
     * constructor.
     */
    private PropertyChangeListener startupListener;
    /**
     * The last preferred startup URL that was parsed; cachedPreferedView holds what that URL
     * resolved to.
     */
    private String cachedUrl;
    private DFView cachedPreferedView;

    public ViewNode(DFView view, DFContainer<DFView> container) {
        super(view, container, Children.LEAF);
        getCookieSet().add(this);
        // QueryCookieImpl doubles as the Runnable that the query panel calls after a query.
        getCookieSet().add(new QueryCookieImpl());
        getCookieSet().add(new ViewCookie() {

            public DFView getItem() {
                return view;
            }
        });
        getCookieSet().add(new DataTreeCookie() {

            public DFDataTree getItem() {
                return view.getDataTree();
            }
        });
        getCookieSet().add(new VertexStateCookie() {

            public DFResultSet.VertexState getVertexState() {
                // Looks up the schema of the data tree on every call and asks its data provider
                // for the default result set, passing DFEnvironmentRO.DEV_NULL as the environment;
                // the state returned is that of the root vertex.
                DFDataTree dataTree = view.getDataTree();
                DFResultSet resultSet = DFSchemas.find(dataTree).
                        getDataProvider().getDefaultResultSet(dataTree, false,
                        DFEnvironmentRO.DEV_NULL);
                return resultSet.getVertexState(dataTree.getRootVertex());
            }
        });
        startupListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Events that reach a listener which is no longer the node's current one are
                // ignored.
                if (startupListener == this) {
                    // Null values make the explorer call getHtmlDisplayName again, which
                    // re-evaluates shouldUpdateDisplayKey.
                    ViewNode.this.fireDisplayNameChange(null, null);
                }
            }
        };
        StartupWindow.getInstance().addPropertyChangeListener(
                WeakListeners.propertyChange(startupListener,
                StartupWindow.getInstance()));
    }

    @Override
    protected String getNodeTypeName() {
        return NbBundle.getMessage(ViewNode.class, "Node_View");
    }

    @Override
    public String getHtmlDisplayName() {
        String keyOwner;
        String keyOther;
        // The startup formats are used, for example, when the startup page prefers a URL whose
        // deployed project holds exactly one view and that view is this node's item.
        if (shouldUpdateDisplayKey()) {
            keyOwner = "FMT_ViewNameHtmlStartup";
            keyOther = "FMT_ViewNameOtherUserHtmlStartup";
        } else {
            keyOwner = "FMT_ViewNameHtml";
            keyOther = "FMT_ViewNameOtherUserHtml";
        }
        // IJCCoreUtils picks between the owner key and the other-user key for the view.
        return IJCCoreUtils.getNameWithOwner(getItem(),
                ViewNode.class,
                keyOwner, keyOther);
    }

    @Override
    public String getDisplayName() {
        return IJCCoreUtils.getNameWithOwner(getItem(),
                ViewNode.class,
                "FMT_ViewName", "FMT_ViewNameOtherUser"); //NOI18N
    }

    public void open() {
        AbstractViewTopComponent.getViewRegistry().open(getItem());
    }

    /**
     * Null entries become menu separators.
     */
    public Action[] getActions(boolean context) {
        return new Action[]{
                    SystemAction.get(OpenAction.class),
                    null,
                    SystemAction.get(DuplicateDFViewAction.class),
                    null,
                    SystemAction.get(ShareAction.class),
                    SystemAction.get(GiveOwnershipAction.class),
                    null,
                    SystemAction.get(CopyAction.class),
                    null,
                    SystemAction.get(DeleteAction.class),
                    SystemAction.get(RenameAction.class),
                    null,
                    SystemAction.get(OpenOnStartAction.class),
                };
    }

    @Override
    public Action getPreferredAction() {
        // The default action, for example a double-click, opens the view just as open() does.
        return SystemAction.get(OpenAction.class);
    }

    public Transferable clipboardCopy() throws IOException {
        // Wrapping the view with FLAVOR_DF_VIEW lets paste targets recognise the clipboard content
        // as a view.
        return new DFItemTransferable(getItem(),
                IJCDataTransferFlavors.FLAVOR_DF_VIEW);
    }

    private boolean shouldUpdateDisplayKey() {
        StartupWindow sw = StartupWindow.getInstance();
        if (sw.getPrefered() == StartupWindow.Variant.URL) {
            String url = sw.getPreferedUrl();
            if (url != null) {
                // The URL is parsed again only when it differs from cachedUrl. cachedUrl is set
                // before parsing, so a malformed URL is logged once and is not retried until it
                // changes. In that case cachedPreferedView keeps its previous value.
                if (!url.equals(cachedUrl)) {
                    try {
                        cachedUrl = url;
                        URLContent urlContent =
                                URLContentFactory.getDefault().createURLContent(
                                url);
                        // A URL that is not a deployed project, or has no schema, clears the
                        // preferred view.
                        if (urlContent.isDeployedProject() &&
                                urlContent.getSchema(false) != null) {
                            List<DFView> views = urlContent.getDFViews();
                            // Only a project with exactly one view sets the preferred view; with
                            // zero or several views, this field is not assigned here.
                            if (views.size() == 1) {
                                cachedPreferedView = views.get(0);
                            }
                        } else {
                            cachedPreferedView = null;
                        }
                    } catch (MalformedURLException ex) {
                        LOG.log(Level.INFO, ex.getMessage(), ex);
                    }
                }
                // The match is by reference against this node's view.
                if (cachedPreferedView == getItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    private class QueryCookieImpl implements QueryCookie, Runnable {

        public String getName() {
            return ViewNode.this.getItem().getName();
        }

        public JComponent getQueryPanel() {
            DFDataTree dt = ViewNode.this.getItem().getDataTree();
            // The progress environment is finished in the finally block, so its indication ends
            // even when fetching the result set or building the panel throws.
            UIEnvironmentRO env = new UIEnvironmentRO(NbBundle.getMessage(
                    ViewNode.class, "MSG_initQueryPanel"), false);
            try {
                DFResultSet rs =
                        DFSchemas.find(ViewNode.this.getItem()).getDataProvider().
                        getDefaultResultSet(dt, false, env);
                ExecutableQueryPanel eqp = QueryPanelsRegistry.getQP(rs);
                // After a query runs, the panel calls run(), which opens the view.
                eqp.setAfterQueryAction(this);
                return eqp.getPanel();
            } finally {
                if (env != null) {
                    env.finish();
                }
            }
        }

        public void run() {
            ViewNode.this.open();
        }
    }
}
