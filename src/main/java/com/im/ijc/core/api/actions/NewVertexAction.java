/*
 * Adds a child table under the entity of the single selected data-tree vertex node. enable allows
 * the action only when that node carries a VertexCookie and its schema is not locked forever.
 * performAction runs NewEdgeWizardIterator for the vertex; when the wizard returns a new vertex,
 * it selects that vertex's node in the schema editor, but only if the editor is open and the
 * activated node is its sole selection.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.edit.datatree.NewEdgeWizardIterator;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Action allowing to create a new child table of the Entity contained in the
 * selected node.
 */
public final class NewVertexAction extends AbstractToolbarCookieAction {

    /**
     * Used only to record a vetoed selection change at INFO level.
     */
    private static final Logger LOG = Logger.getLogger(NewVertexAction.class.getName());

    @Override
    protected void performAction(org.openide.nodes.Node[] activatedNodes) {
        // Only the first node is read, because mode() restricts the action to exactly one selected
        // node.
        VertexCookie cake = activatedNodes[0].getCookie(VertexCookie.class);
        if (cake == null) {
            return;
        }
        DFDataTree.Vertex v = cake.getVertex();
        DFDataTree.Vertex newVertex = NewEdgeWizardIterator.show(v);
        // A null result means the wizard produced no vertex, so nothing further is done.
        if (newVertex == null) {
            return;
        }
        final DFSchema schema = v.getDataTree().getSchema();
        SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(schema);
        // When no editor is open for the schema there is no explorer manager, and the selection
        // step is skipped.
        ExplorerManager em = tc == null ? null : tc.getExplorerManager();
        // if the activated node is the only selected node, select the new node
        if (em != null && em.getSelectedNodes().length == 1 && em.getSelectedNodes()[0] == activatedNodes[0]) {
            // The new child node is looked up by the new entity's name among the activated node's
            // children. If none matches, the selection stays as it is.
            Node newNode = activatedNodes[0].getChildren().findChild(newVertex.getEntity().getName());
            if (newNode != null) {
                try {
                    em.setSelectedNodes(new Node[]{newNode});
                } catch (PropertyVetoException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // The inherited conditions are checked first, and null or empty node arrays are rejected
        // before the first element is indexed.
        if (!super.enable(activatedNodes) || activatedNodes == null || activatedNodes.length == 0) {
            return false;
        }
        VertexCookie cake = activatedNodes[0].getCookie(VertexCookie.class);
        if (cake == null) {
            return false;
        }
        // A schema whose lockable is locked forever keeps the action disabled even when a vertex
        // is selected.
        return !DIFUtilities.getLockable(cake.getVertex().getEntity().getSchema()).isLockedForever();
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewVertexAction.class, "NAME_NewVertex");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(NewVertexAction.class);
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{VertexCookie.class};
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/relationship-new.png";
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
