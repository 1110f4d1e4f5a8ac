/*
 * Handles explorer delete requests for a selection of nodes, returning true when the request was
 * handled here and false when the default delete should run. Schema nodes are passed to a schema
 * delete action on the event thread. Data tree nodes are gathered and confirmed in a panel that
 * performs the deletion itself. Other selections either fall through when every node is a
 * DataNode, or get a plain confirmation dialog.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.actions.DeleteSchemaAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.edit.datatree.DataTreeRootNode;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.explorer.ExtendedDelete;
import org.openide.loaders.DataNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class IJCExtentedDelete implements ExtendedDelete {

    @Override
    public boolean delete(Node[] nodes) throws IOException {
        // Any schema node in the selection makes the whole request count as handled, so the other
        // selected nodes are left alone by this call.
        if (deleteSchema(nodes)) {
            return true;
        }
        List<DFDataTree> dataTrees = new ArrayList<DFDataTree>();
        for (Node node : nodes) {
            // A node counts as a data tree only if it exposes a data tree node or root node and
            // also carries a DataTreeCookie that supplies the item.
            if (node.getLookup().lookup(DataTreeNode.class) != null || node.getLookup().lookup(DataTreeRootNode.class) != null) {
                DataTreeCookie cookie = node.getLookup().lookup(DataTreeCookie.class);
                if (cookie != null) {
                    dataTrees.add(cookie.getItem());
                }
            }
        }

        JButton deleteButton = new JButton(NbBundle.getMessage(DataTreeNode.class, "DataTreeNode.Delete.buttonLbl"));
        Object[] options = new Object[]{deleteButton, DialogDescriptor.CANCEL_OPTION};
        if (dataTrees.isEmpty()) {
            //delete another node type
            boolean exit = true;
            // exit stays true only if every node is a DataNode; then no dialog is shown and the
            // default delete proceeds. An empty selection also returns false here.
            for (Node node : nodes) {
                if (node.getLookup().lookup(DataNode.class) == null) {
                    exit = false;
                }
            }
            if (exit) {
                return false;
            }

            if (nodes.length > 0) {
                // The message receives the node count and the first node's display name, for
                // example 3 and the name of the first of three selected nodes.
                String msg = NbBundle.getMessage(IJCExtentedDelete.class, "IJCExtendedDelete.Msg_DoYouWantDel", nodes.length, nodes[0].getDisplayName());
                DialogDescriptor dd = new DialogDescriptor(
                        msg,
                        NbBundle.getMessage(IJCExtentedDelete.class, "IJCExtentedDelete.MSG_Delete"),
                true, options, deleteButton, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null, true);
                dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
                // false lets the default delete run; true means the deletion was cancelled here
                return DialogDisplayer.getDefault().notify(dd) != deleteButton;
            }

            return false;
        }
        DelDataTreePanel panel = new DelDataTreePanel(dataTrees);
        DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(DataTreeNode.class, "DataTreeNode.deleteDlgTitle"),
                true, options, deleteButton, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
        dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
        // The dialog is modal, so the chosen option is read only after it closes.
        DialogDisplayer.getDefault().createDialog(dd).setVisible(true);
        if (dd.getValue() == deleteButton) {
            panel.doDelete();
        }
        // True is returned even on cancel, so the default delete never runs for data trees.
        return true;

    }

    /**
     * Returns true if at least one schema node was found. Each schema node gets its own deferred
     * action, which runs on the event thread after delete has already returned.
     */
    private boolean deleteSchema(Node[] nodes) {
        boolean deleted = false;
        for (Node node : nodes) {
            final SchemaDataNode schemaNode = node.getLookup().lookup(SchemaDataNode.class);
            if (schemaNode != null) {
                deleted = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DeleteSchemaAction dsa = SystemAction.get(DeleteSchemaAction.class);
                        Action action = dsa.createContextAwareInstance(Lookups.singleton(schemaNode));
                        action.actionPerformed(new ActionEvent(this, 0, null));
                    }
                });
            }
        }

        return deleted;
    }
}
