/*
 * Opens the schema editor for the schema that owns the selected data tree and selects that tree in
 * it. If the editor is already open, it is brought forward and the tree is selected at once.
 * Otherwise the schema and tree are stored in two fields, a listener is attached to the schema
 * editor registry, and the editor is opened. When the registry reports an opened window, the
 * listener selects the tree on the event thread and clears the fields. enable requires the schema
 * to offer the IJCUserLoginServiceAdmin capability.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class EditDataTreeAction extends CookieAction
{
    /**
     * Acts only on WINDOW_OPENED while a schema is pending. Other events, or a pending schema that
     * still has no open editor, leave the pending fields untouched.
     */
    private final PropertyChangeListener openedSchemaListener = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("WINDOW_OPENED".equals(evt.getPropertyName()) && notOpenedSchema != null)
            {
                DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry
                                                                     = SchemaEditorTopComponent.getSchemaRegistry();
                final SchemaEditorTopComponent tc = schemaRegistry.getIfOpened(notOpenedSchema);
                if (tc != null && dataTreeToSelect != null)
                {
                    // Selecting the tree and clearing the pending fields both happen later on the
                    // event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            tc.selectDataTree(dataTreeToSelect);
                            notOpenedSchema = null;
                            dataTreeToSelect = null;
                        }

                    });
                }
            }
        }
    };
    /**
     * Holds the pending schema and tree from the open call until WINDOW_OPENED arrives. A second
     * invocation before that event overwrites them, so only the latest tree gets selected.
     */
    private DFSchema notOpenedSchema;
    private DFDataTree dataTreeToSelect;

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        DataTreeCookie cake = (DataTreeCookie) activatedNodes[0].getCookie(DataTreeCookie.class);
        if (cake == null || cake.getItem() == null)
        {
            return;
        }
        DFDataTree dt = cake.getItem();
        DFSchema schema = DFSchemas.find(dt);

        DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry =
                SchemaEditorTopComponent.getSchemaRegistry();
        SchemaEditorTopComponent tc = schemaRegistry.getIfOpened(schema);
        if (tc == null)
        {
            // Removing before adding keeps the listener registered at most once, however often the
            // action runs.
            schemaRegistry.removePropertyChangeListener(openedSchemaListener);
            schemaRegistry.addPropertyChangeListener(openedSchemaListener);
            notOpenedSchema = schema;
            dataTreeToSelect = dt;
            schemaRegistry.open(schema);
        }
        else
        {
            tc.requestVisible();
            if (tc != null)
            {
                tc.selectDataTree(dt);
            }
        }
    }

    @Override
    protected boolean enable(Node[] activatedNodes)
    {
        if (super.enable(activatedNodes))
        {
            DataTreeCookie cake = (DataTreeCookie) activatedNodes[0].getCookie(DataTreeCookie.class);
            if (cake != null)
            {
                DFSchema schema = DFSchemas.find(cake.getItem());
                // Editing the data tree is offered only where the schema provides the admin login
                // capability.
                return DIFUtilities.findCapability(schema, IJCUserLoginServiceAdmin.class) != null;

            }
        }
        return false;
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(EditDataTreeAction.class, "Name_EditDataTree");
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return new HelpCtx(this.getClass());
    }

    @Override
    protected Class<?>[] cookieClasses()
    {
        return new Class<?>[]
                {
                    DataTreeCookie.class
                };
    }

    @Override
    protected boolean asynchronous()
    {
        return false;

    }

    @Override
    protected int mode()
    {
        // MODE_ONE is used, and performAction reads only the first activated node.
        return MODE_ONE;
    }

}
