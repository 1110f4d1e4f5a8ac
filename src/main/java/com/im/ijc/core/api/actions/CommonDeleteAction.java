/*
 * Routes one delete command to the right delete action for the selected nodes. getAction walks two
 * parallel arrays: the first node class found in the lookup of every selected node picks the
 * action at the same index. The arrays must therefore stay the same length and in step. If no
 * class matches, the extended delete is tried, and after it the delete action exposed by the first
 * node's operation provider under the command name. enable accepts exactly one node and follows
 * the same order, except that it does not consult the extended delete.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.ds.FieldNode;
import com.im.ijc.core.ds.SchemaEditorNodes;
import com.im.ijc.core.edit.datatree.DataTreeRootNode;
import com.im.ijc.core.lists.actions.DeleteListOrQueryAction;
import com.im.ijc.core.lists.nodes.PermanentItemNodes;
import com.im.ijc.core.lists.nodes.TemporaryItemNodes;
import com.im.ijc.core.nodes.IJCExtentedDelete;
import com.im.ijc.core.nodes.IndexNode;
import com.im.ijc.core.nodes.RelationshipNode;
import com.im.ijc.core.nodes.VertexNode;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * A simple delete action which first tries a node-specific delete action,
 * then the extended delete, falling back to delegate's delete if neither applies.
 *
 * The action is NodeAction dependent - each Node type has a specific action.
 *
 */
public class CommonDeleteAction extends NodeAction {
    public static final String COMMAND = "delete"; // NOI18N
    private static final Logger LOG = Logger.getLogger(CommonDeleteAction.class.getName());

    /**
     * Order matters, because getAction stops at the first class that all nodes carry. Both list
     * node classes map to DeleteListOrQueryAction, so the second array repeats that entry to keep
     * the indexes aligned.
     */
    private final Class[] nodeClasses = {
        DataTreeRootNode.class,
        VertexNode.class,
        SchemaEditorNodes.EntityNode.class, RelationshipNode.class, FieldNode.class,
        IndexNode.class,
        TemporaryItemNodes.class, PermanentItemNodes.class,
    };

    private final Class[] actionClasses = {
        DeleteDFDataTreeAction.class,
        DeleteVertexAction.class,
        DeleteDFEntityAction.class, DeleteDFRelationshipAction.class, DeleteDFFieldSimpleAction.class,
        DeleteIndexAction.class,
        DeleteListOrQueryAction.class, DeleteListOrQueryAction.class
    };

    @Override
    protected void performAction(Node[] nodes) {
        try {
            NodeAction action = getAction(nodes);
            if (action != null) {
                // The chosen action runs against a lookup built from just these nodes, not from
                // the global selection.
                InstanceContent ic = new InstanceContent();
                for (Node n : nodes) {
                    ic.add(n);
                }
                Action contextAwareInstance = action.createContextAwareInstance(new AbstractLookup(ic));
                // A null event is passed, and the context-aware instance takes its nodes from the
                // lookup built above.
                contextAwareInstance.actionPerformed(null);
                return;
            }
            IJCExtentedDelete ed = new IJCExtentedDelete();
            if (ed.delete(nodes)) return; // the extended delete handled the nodes
            
            Action del = this.getDelegate(nodes);
            if (del != null) {
                // The event uses the first node as its source and the delete command string.
                ActionEvent evt = new ActionEvent(nodes[0], 0, COMMAND);
                del.actionPerformed(evt);
            }
        } catch (IOException ex) {
            // Failures are only logged as warnings.
            LOG.log(Level.WARNING, "Cannot delete nodes", ex);
        }
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/delete.png";
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    private Action getDelegate(Node[] nodes) {
        Node n = nodes[0];
        // Only the first node is asked, so in a multi-node selection the delegate comes from that
        // node alone.
        DFItemOperationProvider op = n.getCookie(DFItemOperationProvider.class);
        if (op == null) return null;
        return op.getAction(COMMAND);
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // Null, empty and multi-node selections are disabled, even though performAction loops over
        // several nodes.
        if (nodes != null && nodes.length == 1) {
            NodeAction action = getAction(nodes);
            if (action != null) return action.isEnabled();

            Action del = this.getDelegate(nodes);
            return del != null && del.isEnabled();
        }
        return false;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CommonDeleteAction.class, "ACTION_CommonDelete");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(CommonDeleteAction.class);
    }

    private NodeAction getAction(Node[] nodes) {
        // Example: for one node whose lookup lacks DataTreeRootNode but holds a VertexNode, the
        // second pass matches, and index 1 gives DeleteVertexAction.
        for (int i = 0; i < nodeClasses.length; i++) {
            Class<?> clazz = nodeClasses[i];
            boolean ok = true;
            for (Node node : nodes) {
                if (node.getLookup().lookup(clazz) == null) {
                    ok = false;
                    break;
                }
            }
            // SystemAction.get returns the shared instance of the action class.
            if (ok) return (NodeAction) SystemAction.get(actionClasses[i]);
        }
        return null;
    }
}
