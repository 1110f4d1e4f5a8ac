/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.ddl.DFCapability;
import java.util.Collection;

/**
 * Service (default Lookup) giving further capabilities to each schema as it opens, e.g. the
 * sign-in and user services of a security module.
 */
public interface DBSchemaCapabilityProvider {

    Collection<? extends DFCapability> createCapabilities(DBSchema schema);
}
