/*
 * Opens the new-data-tree wizard for the schema of the selected node and, once the wizard's
 * creation task completes, selects the new data tree in the projects view. When the node also
 * carries an entity cookie, each new-type with new-data-tree options is given that entity as its
 * root before the wizard opens. One extra step for adding edges is appended to the wizard. The
 * action is enabled only when a schema is available without forcing initialisation and that schema
 * is not locked forever.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.Task;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.edit.datatree.NewEdgeStep;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.Collections;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class NewDFDataTreeAction extends CookieAction {

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] {SchemaProviderCookie.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Passes true so the schema provider is initialised if needed, whereas enable() asks with
        // false. Nothing happens when the resulting schema is null.
        SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        DFSchema parent = cookie.getSchemaProvider(true).getState().getSchema();
        if (parent != null) {
            DFEntity ent = null;
            if (activatedNodes.length > 0) {
                EntityCookie ec = activatedNodes[0].getCookie(EntityCookie.class);
                if (ec != null) {
                    ent = ec.getItem();
                }
            }
            createDataTree(parent, ent);
        }
    }

    /**
     * The entity may be null, in which case the new-types are passed to the wizard without a root
     * entity being set.
     */
    public static void createDataTree(DFSchema parent, DFEntity entity) {
        List<DFNewType<DFDataTree>> newTypes = parent.getDataTrees().getNewTypes();
        if (entity != null) {
            for (DFNewType<DFDataTree> nt : newTypes) {
                DFNewTypeOptions options = nt.getOptions();
                // Only new-data-tree options receive the root entity; options of any other kind
                // are left unchanged.
                if (options instanceof DFNewTypeWellKnownOptions.NewDataTree) {
                    ((DFNewTypeWellKnownOptions.NewDataTree) options).setRootEntity(entity);
                }
            }
        }
        // The singleton list adds one NewEdgeStep page. The returned iterator is kept so that its
        // creation task and new item can be read once the wizard ends.
        NewDFItemWizardIterator<DFDataTree> wizIter =
                NewDFItemWizardIterator.showWizard(parent, newTypes, null, NewDFItemWizardIterator.WizardType.DATA_TREE,
                        Collections.singletonList(new NewEdgeStep(true, true)), null);
        // If the user has finished the wizard set the DataTree to be the selected MEO in the
        // projects pane
        Task task = wizIter.getCreationTask();
        // With no creation task nothing is selected. Otherwise the selection is chained to the
        // task, so getNewItem() is read only after the task has run.
        if (task != null) {
            task.thenRun(() -> {
                DFDataTree dt = wizIter.getNewItem();
                IJCCoreUtils.selectInProjects(dt, true);
            });
        }
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/datatree-existing.png";
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            DFSchema schema = findSchema(activatedNodes);
            if (schema != null) {
                // A schema that is locked forever disables the action, even though the cookie
                // check passed.
                return !DIFUtilities.getLockable(schema).isLockedForever();
            }
        }
        return false;
    }

    private DFSchema findSchema(Node[] activatedNodes) {
        SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        return cookie == null ? null : cookie.getSchemaProvider(false).getState().getSchema();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewDFDataTreeAction.class, "NAME_addDataTree");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }


}
