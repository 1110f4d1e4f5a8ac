/*
 * Deletes the entities behind the selected nodes after the user confirms in a dialog. delete first
 * builds readable dependency lines for each entity: the data trees that use it, the relationships
 * that reference it, and the data-tree edges over those relationships. It shows these lines in a
 * DeleteDFItemConfirmPanel inside a modal dialog. Only on the Delete button does it remove each
 * entity on a background runner that locks the first entity's schema, then close the views of the
 * affected data trees. enable allows the action only when every selected entity can be destroyed
 * and all of them share one schema.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class DeleteDFEntityAction extends AbstractToolbarCookieAction {
    @Override
    public String getName() {
        return NbBundle.getMessage(DeleteDFEntityAction.class, "NAME_Delete_entities");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected int mode() {
        // Every activated node must carry an EntityCookie for the base enable check to pass.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {
            EntityCookie.class
        };
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        List<DFEntity> entities = IJCCoreUtils.findEntities(activatedNodes);
        // Passing null makes delete take the checkbox default from the saved confirmation setting
        // and store the user's choice back.
        delete(entities, null);
    }

    private static MessageFormat getMsgFmt(String bundle) {
        return new MessageFormat(NbBundle.getMessage(DeleteDFEntityAction.class, bundle));
    }

    /**
     * deleteDbArtefacts null means the database-artefact choice is read from ConfirmationsSettings
     * and written back to it. A non-null value presets the checkbox and leaves the setting
     * untouched. entities must be non-empty, because both the panel constructor and the schema
     * lookup read element 0.
     */
    public static void delete(List<? extends DFEntity> entities, final Boolean deleteDbArtefacts) {
        List<String> cascadeDeleteInfo = new ArrayList();
        MessageFormat msgRel = getMsgFmt("FMT_DependencyEntityToRel"); //NOI18N
        MessageFormat msgRelToEntity = getMsgFmt("FMT_DependencyRelToEntity"); //NOI18N
        MessageFormat msgEntityToDTPart = getMsgFmt("FMT_DependencyEntityToDataTreePart"); //NOI18N
        MessageFormat msgEntityToDTWhole = getMsgFmt("FMT_DependencyEntityToDataTreeWhole"); //NOI18N
        // This is a set, so a data tree that uses several of the entities is closed once. Only
        // trees where an entity is a vertex are added here, not trees reached through relationship
        // edges.
        Set<DFDataTree> affectedDataTrees = new HashSet();
        for (DFEntity entity:entities) {
            List<DFDataTree.Vertex> vertexes = DIFUtilities.findUsagesInDataTrees(entity);
            for (DFDataTree.Vertex v:vertexes) {
                DFDataTree dt = v.getDataTree();
                // A usage at the tree's root vertex gets the Whole format, and a usage at any
                // other vertex gets the Part format.
                MessageFormat fmt = v.equals(dt.getRootVertex()) ? msgEntityToDTWhole: msgEntityToDTPart;
                cascadeDeleteInfo.add(fmt.format(new Object[] { entity.getName(), dt.getName() }));
                affectedDataTrees.add(dt);
            }
            List<DFRelationship> rels = DIFUtilities.findUsagesInRelationships(entity);
            for (DFRelationship rel:rels) {
                cascadeDeleteInfo.add(msgRel.format(new Object[] { entity.getName(), rel.getName() }));
                // For each relationship, every data-tree edge that uses it adds a line naming the
                // edge's origin entity, its destination entity and the origin's data tree.
                List<DFDataTree.Edge> edges = DIFUtilities.findUsages(rel);
                for (DFDataTree.Edge e:edges) {
                    cascadeDeleteInfo.add(msgRelToEntity.format(new Object[] { e.getOrigin().getEntity().getName(), e.getDestination().getEntity().getName(), e.getOrigin().getDataTree().getName() }));
                }
            }
        }
        // The checkbox starts from the caller's value, or from the saved setting when that value
        // is null. The panel may still disable and clear the checkbox when nothing in the database
        // can be dropped.
        DeleteDFItemConfirmPanel panel = DeleteDFItemConfirmPanel.createEntitiesConfirmPanel(entities, cascadeDeleteInfo, deleteDbArtefacts == null ? ConfirmationsSettings.getRemoveAlsoDBArtefacts() : deleteDbArtefacts);
        String title = NbBundle.getMessage(DeleteDFEntityAction.class, "TITLE_deleteItem");
        DialogDescriptor dd = new DialogDescriptor(panel, title);
        JButton deleteButton = new JButton(NbBundle.getMessage(DeleteDFEntityAction.class, "LBL_Delete")); //NOI18N
        dd.setOptions(new Object[] { deleteButton, DialogDescriptor.CANCEL_OPTION });
        dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
        dd.setModal(true);
        // notify blocks because the dialog is modal. Any result other than the Delete button,
        // including Cancel or closing the window, leaves everything unchanged.
        Object result = DialogDisplayer.getDefault().notify(dd);
        if (result == deleteButton) {
            // The lock is taken on the schema of the first entity only. When the action is invoked
            // from nodes, enable's same-schema check makes that lock cover all of the entities.
            final DFSchema schema = DFSchemas.find(entities.get(0));
            final boolean dbDelete = panel.isDeleteDbArtefacts();
            if (deleteDbArtefacts == null) {
                // The choice is persisted only when the caller did not force a value.
                ConfirmationsSettings.setRemoveAlsoDBArtefacts(dbDelete);
            }
            // phase1InRequestProcessor removes the entities under the schema lock with the
            // checkbox choice. phase2InAWT then closes the views of the data trees collected
            // above.
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(DeleteDFEntityAction.class, "MSG_deletingEntities"), false) {  //NOI18N
                @Override
                public void phase1InRequestProcessor() {
                    DFEnvironmentRW env = getEnvironment();
                    for (DFEntity entity:entities) {
                        // Each entity is removed from the entity container of its own schema.
                        DFContainer<DFEntity> entityContainer = entity.getSchema().getEntities();
                        entityContainer.remove(entity, dbDelete, env);
                    }
                }

                @Override
                public void phase2InAWT() {
                    IJCCoreUtils.closeOpenedViews(affectedDataTrees);
                }
            };
            
            runner.start();
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            List<DFEntity> entities = IJCCoreUtils.findEntities(activatedNodes);
            // An empty entity list disables the action, and so does any entity that cannot be
            // destroyed.
            if (!entities.isEmpty()) {
                for (DFEntity e:entities) {
                    if (!DIFUtilities.canDestroy(e)) {
                        return false;
                    }
                }
                return allFromTheSameSchema(entities);
            }
        }
        return false;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
    
    private static boolean allFromTheSameSchema(List<DFEntity> entities) {
        // Zero or one entity needs no comparison. Otherwise every entity's schema must equal the
        // first one's.
        if (entities.size() <= 1) {
            return true;
        }
        DFSchema schema = DFSchemas.find(entities.get(0));
        for (DFEntity e:entities) {
            if (!schema.equals(DFSchemas.find(e))) {
                return false;
            }
        }
        return true;
    }
}
