/*
 * Root node of the data tree editor, standing for the tree's root vertex and showing the tree's
 * name, icon and description. It listens weakly to the data tree and resyncs its name and short
 * description on name or description events. It also listens to the root vertex and refreshes the
 * icon when edges change. Cookies expose the data tree, the schema's provider capability and the
 * root vertex state. A rename shows the new name at once through quickName while a background
 * runner validates and applies it, then settles the node name on the AWT thread.
 */
package com.im.ijc.core.edit.datatree;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.ObjectOwnedByOtherUserException;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteDFDataTreeAction;
import com.im.ijc.core.api.actions.NewDFFieldAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDetailEntityAction;
import com.im.ijc.core.api.actions.NewVertexAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.nodes.NotPromotedColumnsSubMenu;
import com.im.ijc.core.nodes.VertexNode;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import org.openide.actions.RenameAction;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Root node for editing the Data Tree. The root node represents the root
 * of the tree (the singular Root Vertex).
 */
public class DataTreeRootNode extends VertexNode implements PropertyChangeListener {
    private DFDataTree dataTree;
    //name shown while a rename is in progress
    private String quickName;
    private DFSchema schema;
    //required for fired icon change
    PropertyChangeListener vertexListener;

    public DataTreeRootNode( DFDataTree dataTree ) {
        super(dataTree.getRootVertex(), false);
        this.dataTree = dataTree;

        dataTree.addPropertyChangeListener(
        WeakListeners.propertyChange(this, dataTree));
        // updateState uses only dataTree, so it can run before the schema is looked up.
        updateState();

        schema = DFSchemas.find(dataTree);
        // When no schema is found, or it lacks the capability, no schema provider cookie is added.
        if (schema != null) {
            SchemaProviderCookie cake = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
            //add on condition (if not null)
            if (cake != null) {
                getCookieSet().add(cake);
            }
        }

        getCookieSet().add(new DataTreeCookie() {
            @Override
            public DFDataTree getItem() {
                return dataTree;
            }
        });

        getCookieSet().add(new VertexStateCookie() {
            @Override
            public DFResultSet.VertexState getVertexState() {
                // The vertex state is computed each time it is asked for by fetching the default
                // result set, not cached on the node.
                DFResultSet resultSet = schema.getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);
                return resultSet.getVertexState(dataTree.getRootVertex());
            }
        });

        //required to fire the icon change
        this.vertexListener  = new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                if( "edges".equals(evt.getPropertyName())){
                    DataTreeRootNode.this.fireIconChange();
                }
            }
        } ;
          dataTree.getRootVertex().addPropertyChangeListener(
              WeakListeners.propertyChange(vertexListener, dataTree.getRootVertex()));
    }

    @Override
    public String getDisplayName() {
        return dataTree.getName();
    }

    @Override
    public Image getIcon( int type ) {
        return CommonImageUtilities.findIcon(dataTree, type);
    }

    @Override
    public Image getOpenedIcon( int type ) {
        return getIcon(type);
    }

    private void updateState() {
        // super.setName bypasses the overridden setName, so syncing the name here never starts a
        // rename runner.
        super.setName(dataTree.getRootVertex().getEntity().getName());
        String description = dataTree.getRootVertex().getDataTree().getDescription();

        if (description != null) {
            // Line feeds become spaces so the description fits on one line, e.g. "a\nb" becomes "a
            // b".
            description = description.replaceAll("\n", " ");
        }
        super.setShortDescription(description);
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if ( "name".equals(evt.getPropertyName()) ||
             "description".equals(evt.getPropertyName()) ) {
            updateState();
        }
    }

    @Override
    public Action[] getActions( boolean context ) {
        // Null entries are separators; unlike the entity node, this list is returned as is rather
        // than merged with registered actions.
        return new Action[]{SystemAction.get(NewVertexAction.class),
                    SystemAction.get(NewDetailEntityAction.class),
                    null,
                    SystemAction.get(NewDFFieldAction.class),
                    SystemAction.get(NewDFFieldChemTermsAction.class),
                    SystemAction.get(NewDFFieldCalculatedAction.class),
                    new NotPromotedColumnsSubMenu(dataTree.getRootVertex().getEntity()),
                    null,
                    SystemAction.get(DeleteDFDataTreeAction.class),
                    SystemAction.get(RenameAction.class)
                };
    }

    @Override
    public boolean canRename() {
        // Renaming is refused only when the tree's lockable reports it is locked forever.
        return !DIFUtilities.getLockable(dataTree).isLockedForever();
    }

    @Override
    public boolean canCut() {
        return canDestroy();
    }

    protected boolean canRemoveDatabaseArtifacts() {
        return true;
    }

    @Override
    public String getName() {
        // While a rename is pending, the requested name is reported in place of the tree's stored
        // name.
        return quickName != null ? quickName : dataTree.getName();
    }

    @Override
    public void setName( final String name ) {
        // quickName is set before the runner starts so getName shows the new name immediately.
        quickName = name;

        final String taskName = getMessage("NAME_settingsName"); //NOI18N
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(dataTree), taskName, false) {
            private String validationError = null;

            @Override
            public void phase1InRequestProcessor() {
                try {
                    DBNameUtils.DefaultValidator validator = DBNameUtils.DefaultValidator.forItem(dataTree);
                    // Without a validator the name is applied unvalidated.
                    if( validator != null ) {
                        validationError = validator.validate(name);
                    }

                    if( validationError == null ) {
                        dataTree.setName(name, getEnvironment());
                    }
                } finally {
                    // Clearing in finally means getName falls back to the tree's stored name even
                    // if validation or setName throws.
                    quickName = null;
                }
            }

            @Override
            public void phase2InAWT() {
                if (validationError == null) {
                    // superSetName reaches VertexNode's setName, not this override, so no second
                    // runner is started.
                    superSetName(name);
                } else {
                    // need to reset the name in original form
                    superSetName(DataTreeRootNode.this.getName());
                    Dialogs.showError(validationError);
                }
            }

            @Override
            public boolean phase1Exception( Exception exc ) {
                // A tree owned by another user is reported in the status bar and the method
                // returns false; every other exception goes to the default handling.
                if( exc instanceof ObjectOwnedByOtherUserException ) {
                    String msg = DataTreeRootNode.getMessage("MSG_CantRenameOwnedByOtherUser", dataTree.getName());
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, exc);
                    return false;
                }

                return super.phase1Exception(exc);
            }
        };
        runner.start();
    }

    protected void superSetName( String name ) {
        super.setName(name);
    }

    @Override
    public String getTooltip() {
        StringBuilder builder = new StringBuilder();
        // The tooltip always names the tree and its root entity; the description part is appended
        // only when the description is non-null.
        builder.append(getMessage("DataTreeRootNode.tooltip", dataTree.getName(), dataTree.getRootVertex().getEntity().getName()));

        if (dataTree.getDescription() != null) {
            builder.append(getMessage("DataTreeRootNode.tooltipDescription",  dataTree.getDescription()));
        }

        return builder.toString();
    }

    private static String getMessage( String key, Object... params ) {
        // Keys resolve against this class's resource bundle, with params filling the message
        // placeholders.
        return NbBundle.getMessage(DataTreeRootNode.class, key, params);
    }
}
