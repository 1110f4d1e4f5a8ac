/*
 * Edits a schema's connection properties through the properties provider of its
 * `SchemaProviderCookie`. `setObject` reads the current properties and builds a
 * `SchemaConnectionSettingsEditorPanel` from them. It then listens to that panel for modification
 * events. `applyChanges` writes the differences back through the provider, and `cancelChanges`
 * restores the UI from the properties read at binding time. `setObject` must succeed before apply
 * or cancel, because `provider`, `props` and `editorP` are only assigned there.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.ui.SchemaConnectionSettingsEditorPanel;
import com.im.ijc.core.ui.SelectConnectionPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.openide.util.WeakListeners;

/**
 * Customizer for the connection properties of the schema
 */
public class SchemaSettingsCustomizer extends JPanel implements DFCustomizer {

    private DFSchema schema;
    private SchemaConnectionSettingsEditorPanel editorP;
    private static final Logger LOG = Logger.getLogger(SchemaSettingsCustomizer.class.getName());
    /**
     * Set by the editor listener on the first edit, and cleared after a successful apply or a
     * cancel.
     */
    private boolean modified;
    DBImplSchemaProvider.PropsProvider provider;
    Properties props;
    /**
     * Held in a field because the panel registration goes through `WeakListeners`, which keeps
     * only a weak reference. Without this strong reference the listener could be garbage-collected
     * and edits would stop marking the customizer modified.
     */
    PropertyChangeListener propChangeListener;

    /**
     * Creates new form SchemaSettingsCustomizer
     */
    public SchemaSettingsCustomizer() {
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
        try {
            // The editor works out which keys to rewrite and which to clear by comparing its UI
            // with `props`, the snapshot read in `setObject`.
            provider.rewriteProperties(editorP.getPropertiesToRewrite(props), editorP.getPropertiesToClear(props));
            modified = false;
            firePropertyChange("modified", true, false);
        } catch (IOException ex) {
            // On an I/O failure the error is only logged. `modified` stays true and no change
            // event is fired.
            LOG.log(Level.INFO, null, ex);
        }
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        // The env is ignored; the props provider writes the properties itself.
        applyChanges();
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public void cancelChanges() {
        // Discards edits by pushing the binding-time snapshot back into the editor.
        editorP.putPropertiesToUI(props);
        modified = false;
        firePropertyChange("modified", true, false);
    }

    @Override
    public void setObject(Object bean) {
        schema = (DFSchema) bean;
        // Drops any previously built editor, so that binding again replaces the panel instead of
        // stacking a second one.
        removeAll();

        SchemaProviderCookie schemaCookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        // Without the cookie the panel stays empty and `provider`/`editorP` remain unset.
        if (schemaCookie != null) {
            provider = schemaCookie.getPropsProvider();
            try {
                props = provider.readProperties();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
                // If reading fails the panel is left empty, because the editor is only built after
                // a successful read.
                return;
            }

            SchemaProviderCookie.EncryptionSupport encryptionSupport = null;
            // Encryption support is optional; the editor receives null when the cookie does not
            // implement it.
            if (schemaCookie instanceof SchemaProviderCookie.EncryptionSupport) {
                encryptionSupport = (SchemaProviderCookie.EncryptionSupport) schemaCookie;
            }

            // The editor's second argument is true only when the schema provider's state is not
            // initial.
            final boolean isInitialState = schemaCookie.getSchemaProvider(false).getState().isInitial();

            editorP = new SchemaConnectionSettingsEditorPanel(
                    encryptionSupport, !isInitialState, schemaCookie.getSchemaType(), schema);
            
            editorP.putPropertiesToUI(props);
            editorP.setConnections(SelectConnectionPanel.getConnectionNames(props), SelectConnectionPanel.getPreselectedConectionName(props));
            add(editorP, BorderLayout.CENTER);
            revalidate();

            propChangeListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only the first modification event after a reset flips the flag and fires.
                    // Later events are ignored while `isModified()` is already true.
                    if ("MODIFIED_PROPERTY".equals(evt.getPropertyName()) && !isModified()) {
                        modified = true;
                        firePropertyChange("modified", false, true);
                    }
                }
            };
            editorP.addPropertyChangeListener(WeakListeners.propertyChange(propChangeListener, editorP));

        }
    }
}
