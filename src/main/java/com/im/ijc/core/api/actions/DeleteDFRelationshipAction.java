/*
 * Deletes the relationships behind the selected nodes after the user confirms in a dialog.
 * performAction adds one line per data-tree edge that uses a selected relationship and shows those
 * lines in a relationship confirmation panel. On Delete it stores the database-artefact choice,
 * then removes each relationship on a background runner that locks the first relationship's
 * schema. enable requires every relationship to be destroyable and all of them to share one
 * schema, so that single lock covers the whole batch.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.RelationshipCookie;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class DeleteDFRelationshipAction extends AbstractToolbarCookieAction {
    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteDFRelationshipAction.class, "NAME_Delete_entities");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected int mode() {
        // Every activated node must carry a RelationshipCookie for the base enable check to pass.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {
            RelationshipCookie.class
        };
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        final List<DFRelationship> relationships = IJCCoreUtils.findRelationships(activatedNodes);
        List<String> cascadeDeleteInfo = new ArrayList();
        MessageFormat msgTree = new MessageFormat(NbBundle.getMessage(DeleteDFRelationshipAction.class, "FMT_DependencyRelToDataTree")); //NOI18N
        // Each edge that uses a relationship adds a line with its origin's data-tree name. A tree
        // with several such edges therefore appears several times.
        for (DFRelationship rel:relationships) {
            List<DFDataTree.Edge> edges = DIFUtilities.findUsages(rel);
            for (DFDataTree.Edge e:edges) {
                DFDataTree dt = e.getOrigin().getDataTree();
                cascadeDeleteInfo.add(msgTree.format(new Object[] { dt.getName() }));
            }
        }
        // Here the checkbox always starts from the saved setting, with no caller override.
        final DeleteDFItemConfirmPanel panel = DeleteDFItemConfirmPanel.createRelationshipConfirmPanel(relationships, cascadeDeleteInfo, ConfirmationsSettings.getRemoveAlsoDBArtefacts());
        String title = NbBundle.getMessage(DeleteDFRelationshipAction.class, "TITLE_deleteItem");
        DialogDescriptor dd = new DialogDescriptor(panel, title);
        JButton deleteButton = new JButton(NbBundle.getMessage(DeleteDFRelationshipAction.class, "LBL_Delete")); //NOI18N
        dd.setOptions(new Object[] { deleteButton, DialogDescriptor.CANCEL_OPTION });
        dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
        dd.setModal(true);
        // Only the Delete button proceeds. Cancelling or closing the modal dialog changes nothing.
        Object result = DialogDisplayer.getDefault().notify(dd);
        if (result == deleteButton) {
            final DFSchema schema = DFSchemas.find(relationships.get(0));
            final boolean dbDelete = panel.isDeleteDbArtefacts();
            // The choice is always written back to the same setting that the entity deletion
            // reads.
            ConfirmationsSettings.setRemoveAlsoDBArtefacts(dbDelete);
            // Only the background phase is overridden. The removal runs under the schema lock with
            // the checkbox choice.
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(DeleteDFRelationshipAction.class, "MSG_deletingEntities"), false) {  //NOI18N
                @Override
                public void phase1InRequestProcessor() {
                    DFEnvironmentRW env = getEnvironment();
                    for (DFRelationship e:relationships) {
                        // Each relationship is removed from the relationship container of the
                        // schema that owns the entity of its forward destination field.
                        DFContainer<DFRelationship> owner = e.getForward().getDestField().getEntity().getSchema().getRelationships();
                        owner.remove(e, dbDelete, env);
                    }
                }

            };
            
            runner.start();
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            List<DFRelationship> rels = IJCCoreUtils.findRelationships(activatedNodes);
            // An empty selection disables the action, and so does any relationship that cannot be
            // destroyed.
            if (!rels.isEmpty()) {
                for (DFRelationship r:rels) {
                    if (!DIFUtilities.canDestroy(r)) {
                        return false;
                    }
                }
                return allFromTheSameSchema(rels);
            }
        }
        return false;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
    
    private static boolean allFromTheSameSchema(List<DFRelationship> rels) {
        // Zero or one relationship needs no comparison. Otherwise every relationship's schema must
        // equal the first one's.
        if (rels.size() <= 1) {
            return true;
        }
        DFSchema schema = DFSchemas.find(rels.get(0));
        for (DFRelationship r:rels) {
            if (!schema.equals(DFSchemas.find(r))) {
                return false;
            }
        }
        return true;
    }
}
