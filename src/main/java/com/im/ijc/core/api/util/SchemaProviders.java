/*
 * Provides an abstract service that lists schema provider cookies, with a static accessor that
 * finds the registered implementation through the NetBeans default Lookup.
 */
package com.im.ijc.core.api.util;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.List;

import org.openide.util.Lookup;

public abstract class SchemaProviders {
    public static SchemaProviders getSchemaProviders() {
        // Returns null when no implementation is registered in the default Lookup.
        return Lookup.getDefault().lookup(SchemaProviders.class);
    }
    
    public abstract List<SchemaProviderCookie> getSchemaProviders(boolean all);
}
