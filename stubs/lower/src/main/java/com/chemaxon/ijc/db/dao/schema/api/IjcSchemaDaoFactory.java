/* Stand-in for the absent schema metadata DAO (com.chemaxon.ijc.db.dao.schema.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.db.DatabasePlatform;

import org.openide.util.Lookup;

/**
 * Creates the DAOs over a database's schema tables. The data framework registers the working
 * factory in the default Lookup; without one the DAOs cannot be made.
 */
public abstract class IjcSchemaDaoFactory {

    public static IjcSchemaDaoFactory getInstance() {
        IjcSchemaDaoFactory factory = Lookup.getDefault().lookup(IjcSchemaDaoFactory.class);
        return factory != null ? factory : Missing.INSTANCE;
    }

    public abstract IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform);

    public abstract IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform);

    private static final class Missing extends IjcSchemaDaoFactory {

        static final Missing INSTANCE = new Missing();

        @Override
        public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
            throw new UnsupportedOperationException("Schema records need the schema metadata tables of the data framework");
        }

        @Override
        public IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform) {
            throw new UnsupportedOperationException("User details need the schema metadata tables of the data framework");
        }
    }
}
