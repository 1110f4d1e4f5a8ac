/* Stand-in for the absent schema metadata DAO (com.chemaxon.ijc.db.dao.schema.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.db.DatabasePlatform;

import org.openide.util.Lookup;

/**
 * Creates the DAOs over a database's schema tables. A factory registered in the default Lookup
 * wins; otherwise the JDBC data framework's own one is used.
 */
public abstract class IjcSchemaDaoFactory {

    public static IjcSchemaDaoFactory getInstance() {
        IjcSchemaDaoFactory factory = Lookup.getDefault().lookup(IjcSchemaDaoFactory.class);
        return factory != null ? factory : com.im.df.impl.db.JdbcIjcSchemaDaoFactory.INSTANCE;
    }

    public abstract IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform);

    public abstract IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform);
}
