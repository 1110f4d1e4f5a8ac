/*
 * Lets the user edit, in a modal dialog, the connection settings of the schema provider behind the
 * single selected node, and saves the edits. performAction reads the current properties through
 * the cookie's props provider and loads them into a SchemaConnectionSettingsEditorPanel along with
 * the connection names they contain. After OK, it writes back the entries the panel reports as
 * rewritten or cleared. cookieClasses, mode and enable together limit the action to exactly one
 * node that returns a SchemaProviderCookie. getSchema adds the node's DFSchema when the node also
 * exposes one through a DFItemCookie.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.ui.SchemaConnectionSettingsEditorPanel;
import com.im.ijc.core.ui.SelectConnectionPanel;

import java.io.IOException;
import java.util.Properties;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class EditSchemaConnectionSettingsAction extends AbstractToolbarCookieAction {

    
    @Override
    protected void performAction (Node [] activatedNodes) {
        
        // Only the first node is read; mode returns MODE_EXACTLY_ONE, so the action expects a
        // single activated node.
        SchemaProviderCookie schemaCookie = (SchemaProviderCookie) activatedNodes [0].getCookie (SchemaProviderCookie.class);
        
        if (schemaCookie != null) {
            DBImplSchemaProvider.PropsProvider provider = schemaCookie.getPropsProvider ();

            Properties props;            
            try {
                // If reading fails, the error is reported and the method returns before any dialog
                // is built, so nothing is ever written from incomplete properties.
                props = provider.readProperties ();
            } catch (IOException ex) {
                ErrorManager.getDefault().notify (ex);
                return;
            }
            
            // Encryption support is optional: it stays null unless the cookie object itself
            // implements EncryptionSupport, and the panel receives that null.
            SchemaProviderCookie.EncryptionSupport encryptionSupport = null;
            if (schemaCookie instanceof SchemaProviderCookie.EncryptionSupport)
                encryptionSupport = (SchemaProviderCookie.EncryptionSupport) schemaCookie;
            
            // Any provider state other than the initial one counts as connected; the flag is
            // handed to the panel.
            boolean isConnected = !schemaCookie.getSchemaProvider (false).getState ().isInitial ();
            DFSchema s = getSchema(activatedNodes);
            SchemaConnectionSettingsEditorPanel editorP = new SchemaConnectionSettingsEditorPanel (encryptionSupport, isConnected, schemaCookie.getSchemaType (), s);            
            
            // The panel gets both the property values and the connection names found in the same
            // Properties, with one of them preselected.
            editorP.putPropertiesToUI (props);
            editorP.setConnections (SelectConnectionPanel.getConnectionNames (props), SelectConnectionPanel.getPreselectedConectionName (props));
            
            DialogDescriptor dd = new DialogDescriptor (
                editorP, 
                NbBundle.getMessage (EditSchemaConnectionSettingsAction.class, "TITLE_confConnection")
            );
            
            dd.setModal (true);
            dd.setOptionType (DialogDescriptor.OK_CANCEL_OPTION);
            
            Object result = DialogDisplayer.getDefault ().notify (dd);
            
            // Only an explicit OK saves. Both the entries to rewrite and those to clear are
            // computed against the props read before the dialog opened.
            if (result == DialogDescriptor.OK_OPTION) {
                try {
                    provider.rewriteProperties (editorP.getPropertiesToRewrite (props), editorP.getPropertiesToClear (props));
                } catch (IOException ex) {
                    ErrorManager.getDefault().notify (ex);
                }
            }
        }                
    }
       
    /**
     * Returns null when the node has no DFItemCookie or its item is not a DFSchema; that null is
     * passed straight to the panel.
     */
    private DFSchema getSchema(Node[] activatedNodes) {
        DFItemCookie itemCookie = (DFItemCookie)activatedNodes[0].getCookie(DFItemCookie.class);  
        DFItem item = itemCookie == null ? null : itemCookie.getItem ();
        return item instanceof DFSchema ? (DFSchema)item : null;
    }

    protected int mode () {
        return CookieAction.MODE_EXACTLY_ONE;
    }
    
    public String getName () {
        return NbBundle.getMessage (EditSchemaConnectionSettingsAction.class, "EditSchemaConnectionSettingsAction.NAME_EditConnectionSettings");
    }
    
    @Override
    public HelpCtx getHelpCtx () {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
    protected Class [] cookieClasses () {
        return new Class [] { SchemaProviderCookie.class };
    }
    
    
    @Override
    public boolean enable (Node [] activatedNodes) {
        // On top of the inherited checks, the first node must actually return a
        // SchemaProviderCookie.
        if (super.enable (activatedNodes)) {
            SchemaProviderCookie schemaCoookie = (SchemaProviderCookie) activatedNodes [0].getCookie (SchemaProviderCookie.class);
            return schemaCoookie != null;
        } else {
            return false;
        }
    }

}
