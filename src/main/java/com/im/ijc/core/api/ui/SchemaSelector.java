package com.im.ijc.core.api.ui;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * A component for selecting a schema and obtaining its provider.
 */
public interface SchemaSelector{
    
    /**
     * Property name for valid state of the selector.
     */
    public static final String PROP_VALID = "valid";
    /**
     * Property name for error message of the selector.
     */
    public static final String PROP_ERROR_MESSAGE = "errorMessage";

    /**
     * Property name for listeners registered below, like PROP_VALID and PROP_ERROR_MESSAGE.
     */
    public static final String PROP_SCHEMA = "schema";
    
    /**
     * Returns a reusable component which allows the user to choose
     * a concrete provider.
     *
     * @return SchemaSelector component.
     */
    public JComponent getComponent();
    
    /**
     * Message describing a validation error of the selector.
     */
    String getErrorMessage();
    
    
    /**
     * Is the selector in valid state?
     *
     * @return Selector's state.
     */
    public boolean isValidSelector();
         
    /**
     * Whether only writable schemas can be selected.
     */
    public boolean isSelectOnlyWritableSchema();
    
    /** Returns the provider of the currently selected schema item. */
    public SchemaProviderCookie getSelectedSchemaProvider();

    /**
     * Sets the message shown once connected.
     */
    public void setFinalMessageOnConnected(String finalTextMessage);

    /**
     * Register a PropertyChangeListener to the listener list.
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener);

    /**
     * Remove a PropertyChangeListener from the listener list.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void updateConnection(SchemaProviderCookie provider);

    /**
     * Visibility switches for the create-project and open-projects buttons.
     */
    void setVisibleCreateProjectButton(boolean visible);
    void setVisibleOpenProjectsButton(boolean visible);
    
}
