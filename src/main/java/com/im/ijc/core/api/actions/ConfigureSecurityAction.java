/*
 * Opens the schema editor for the schema of the single selected node and selects its security
 * properties node. If the editor is already open, a task on the Swing event thread brings it to
 * the front and selects the node. Otherwise the schema is stored in notOpenedSchema, the listener
 * is registered on the schema registry, and the editor is opened. When the registry then reports a
 * window opened and an editor for that schema exists, the listener selects the node and clears the
 * field. The action is enabled only for schemas that expose a login service admin or a user
 * details capability.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.ds.SecurityConfigurationPanel;
import com.im.ijc.core.nodes.schemaprops.SchemaPropsRootNode;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class ConfigureSecurityAction extends AbstractSecurityAction {

    /**
     * Shared across invocations; it acts only while notOpenedSchema is set.
     */
    private final PropertyChangeListener openedSchemaListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("WINDOW_OPENED".equals(evt.getPropertyName()) && notOpenedSchema != null) {
                DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry = SchemaEditorTopComponent.getSchemaRegistry();
                final SchemaEditorTopComponent tc = schemaRegistry.getIfOpened(notOpenedSchema);
                if (tc != null) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            tc.selectExtraSchemaPropNode(SchemaPropsRootNode.PropType.SECURITY);
                            // Cleared on the event thread after the selection, so later window
                            // openings are ignored until the action stores another schema.
                            notOpenedSchema = null;
                        }
                    });
                }
            }
        }
    };
    /**
     * Set in performAction before the editor opens and read by the listener; null means no
     * selection is pending.
     */
    private DFSchema notOpenedSchema;

    @Override
    protected void performAction(Node[] activatedNodes) {
        // mode() restricts the selection to exactly one node, so only the first node is read. The
        // schema read below may be null, in which case nothing happens.
        SchemaProviderCookie schemaCoookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        if (schemaCoookie != null) {
            final DFSchema schema = schemaCoookie.getSchemaProvider(false).getState().getSchema();
            if (schema != null) {
                final DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> schemaRegistry = SchemaEditorTopComponent.getSchemaRegistry();
                final SchemaEditorTopComponent tc = schemaRegistry.getIfOpened(schema);
                if (tc == null) {
                    // Removing before adding keeps the listener registered only once, however
                    // often the action runs.
                    schemaRegistry.removePropertyChangeListener(openedSchemaListener);
                    schemaRegistry.addPropertyChangeListener(openedSchemaListener);
                    notOpenedSchema = schema; // the listener selects the security node once the schema tc is opened
                    schemaRegistry.open(schema);
                } else {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // The editor is looked up again when the task runs, and the task does
                            // nothing if it is no longer open.
                            SchemaEditorTopComponent schemaTc = schemaRegistry.getIfOpened(schema);
                            if (schemaTc != null) {
                                schemaTc.requestVisible();
                                schemaTc.selectExtraSchemaPropNode(SchemaPropsRootNode.PropType.SECURITY);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ConfigureSecurityAction.class, "NAME_configureSecurity");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/users.png"; // NOI18N
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(SecurityConfigurationPanel.class);
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{SchemaProviderCookie.class};
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // Either capability is enough; a schema with neither keeps the action disabled.
        if (super.enable(activatedNodes)) {
            SchemaProviderCookie schemaCoookie = (SchemaProviderCookie) activatedNodes[0].getCookie(SchemaProviderCookie.class);
            if (schemaCoookie != null) {
                DFSchema schema = schemaCoookie.getSchemaProvider(false).getState().getSchema();
                // Enable either for login service admin or for user details service
                if (DIFUtilities.findCapability(schema, IJCUserLoginServiceAdmin.class) != null) {
                    return true;
                } else if (DIFUtilities.findCapability(schema, IJCUserDetailsService.class) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
