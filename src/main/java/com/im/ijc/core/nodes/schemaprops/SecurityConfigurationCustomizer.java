/*
 * Shows a `SecurityConfigurationPanel` built from the schema's login, user-details and provider
 * capabilities. The only values it persists are the connection activation and deactivation
 * scripts, stored as schema extended attributes under two fixed keys. `setObject` looks up the
 * capabilities, builds the panel, loads the scripts and then listens for edits. `applyChanges()`
 * takes the schema lock, builds a write environment, delegates to `applyChanges(env)` and releases
 * the lock in `finally`. `cancelChanges` re-reads both scripts from the attributes.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.ds.SecurityConfigurationPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.openide.util.NbBundle;

public final class SecurityConfigurationCustomizer extends JPanel implements DFCustomizer {

    private static final long serialVersionUID = 1L;
    private DFSchema schema;
    private XAttributeCapability schemaXAttrCap;
    private SecurityConfigurationPanel scp;
    private boolean modified;

    public SecurityConfigurationCustomizer() {
        initComponents();
        MacUtil.setTransparent(this);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        setLayout(new java.awt.BorderLayout());
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public void applyChanges() {
        final String msg = NbBundle.getMessage(SecurityConfigurationCustomizer.class, "ExtraPropsCustomizer.msg.writtingXAttrs");

        // The lock is obtained before the environment is created, and the `finally` below releases
        // it even if writing an attribute throws.
        final DFLock lock = DIFUtilities.getLockable(schema).obtainLock(msg);

        final DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg, false);

        try {
            applyChanges(env);
        } finally {
            lock.release();
        }
    }

    @Override
    public void applyChanges(final DFEnvironmentRW env) {

        // Each script is written under the same key that `loadConnectionScripts` reads, so a
        // reload after apply shows what was saved.
        String activationScript = scp.getConnectionScriptsPanel().getActivationScript();
        schemaXAttrCap.putXAttribute("XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT", activationScript, env);
        String deactivationScript = scp.getConnectionScriptsPanel().getDeactivationScript();
        schemaXAttrCap.putXAttribute("XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT", deactivationScript, env);

        // The flag is cleared only after both writes; if either `putXAttribute` throws, the
        // customizer stays modified.
        modified = false;
        firePropertyChange("modified", true, false);
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public void cancelChanges() {
        // Re-reads both scripts from the stored attributes, discarding any unsaved text.
        loadConnectionScripts();
        modified = false;
        firePropertyChange("modified", true, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setObject(Object bean) {
        // Clears the previous panel so that binding again does not add a second one.
        removeAll();
        schema = (DFSchema) bean;
        schemaXAttrCap = DIFUtilities.findCapability(schema, XAttributeCapability.class);
        SchemaProviderCookie schemaCookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);

        IJCUserLoginServiceAdmin loginService = DIFUtilities.findCapability(schema, IJCUserLoginServiceAdmin.class);
        IJCUserDetailsService userDetailsService = DIFUtilities.findCapability(schema, IJCUserDetailsService.class);

        scp = new SecurityConfigurationPanel(schemaCookie, loginService, userDetailsService);
        // The scripts are loaded before the listener is attached, so filling the fields cannot set
        // the modified flag.
        loadConnectionScripts();

        scp.getConnectionScriptsPanel().addPropertyChangeListener("modified", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Every event sets the flag and fires false→true, even when the customizer is
                // already modified.
                modified = true;
                firePropertyChange("modified", false, true);
            }
        });
        
        // When the schema lock is held forever, the scripts panel is disabled so the scripts
        // cannot be edited.
        final boolean locked = schema.getLockable().isLockedForever();
        scp.getConnectionScriptsPanel().setEnabled(!locked);
        
        add(scp, BorderLayout.CENTER);
        revalidate();

    }

    /**
     * Loads the connection scripts from the schema XAttributes and populates them in the UI.
     */
    private void loadConnectionScripts() {
        // get connection/disconnection scripts from schema xattrs
        scp.getConnectionScriptsPanel().setActivationScript(schemaXAttrCap.getXAttribute("XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT"));
        scp.getConnectionScriptsPanel().setDeactivationScript(schemaXAttrCap.getXAttribute("XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT"));
    }
}
