/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.impl.db.api;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFCapability;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/** Creates the providers of schemas kept in a database, from the connection properties of a schema file. */
public final class DBImplSchemaProvider {

    private DBImplSchemaProvider() {
    }

    public static DFSchemaProvider createSchemaProvider(PropsProvider propsProvider) {
        return new com.im.df.impl.db.DBSchemaProviderImpl(propsProvider);
    }

    /** When the connection dialog shows a user name field. */
    public enum ShowOpts {
        ALWAYS,
        DEFAULT
    }

    /** Reads and writes the connection properties of one schema (its .ijs file). */
    public interface PropsProvider {

        Properties readProperties() throws IOException;

        /** Sets the given properties, removes the listed keys and stores the result. */
        void rewriteProperties(Properties propsToWrite, List<String> propsToClear) throws IOException;
    }

    /** A properties provider that can also add a capability to the opened schema. */
    public interface PropsProviderExtra extends PropsProvider {

        /** A capability to add to the schema once it is open; null for none. */
        DFCapability getCapabilityToAddToSchema();
    }
}
