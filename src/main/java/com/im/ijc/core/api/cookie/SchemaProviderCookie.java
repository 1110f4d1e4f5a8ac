package com.im.ijc.core.api.cookie;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.SchemaType;
import com.im.df.api.ddl.DFCapability;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.io.IOException;

import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/**
 * Interface exposing schema providers capabilities
 */
public interface SchemaProviderCookie extends Node.Cookie, DFCapability {

    /**
     * returns a connected schema prover is configured. Here properties are both accepted for DFSrvSchema providers and DFDBSchema
     * providers find implementation of DFSchemaProvider.findClassForType
     *
     * @param forceConnect if true force to connect after SchemaProvider created
     * @return null id not yet connected or configured
     */
    DFSchemaProvider getSchemaProvider(boolean forceConnect);

    /**
     *
     * @return data object that contains props
     */
    DataObject getDataObject();

    /**
     * if schema provider is external based on db provider then  props provider that instantiate the propsEditor and keeps the props
     */
    DBImplSchemaProvider.PropsProvider getPropsProvider();

    /**
     *
     * @return schema type
     */
    SchemaType getSchemaType();


    /**
     * if set to true then connect to it at IJC startup , other just instantiate it without connection
     *
     * @return true if schema provider come disconnected from saved state and not forced by a service
     */
    boolean isAutoConnect();


    /**
     * This nested interface is not a supertype of SchemaProviderCookie, so implementations opt in
     * separately and callers must check for it before use. isEncrypted and needsPassword are
     * separate questions: an encrypted provider file need not ask for a password again.
     * setContentPassword with all set to true applies the password to every other provider that
     * needs it, and it can fail with IOException.
     */
    interface EncryptionSupport {
        /**
         *
         * @return true if password needed for schema provider file
         */
        boolean isEncrypted();

        /**
         *
         * @return true if we need to request a password to read providers
         */
        boolean needsPassword();

        /**
         *
         * @param password password to set props provider
         * @param all      all the others schema providers that needs the same
         */
        void setContentPassword(String password, boolean all) throws IOException;

    }


}
