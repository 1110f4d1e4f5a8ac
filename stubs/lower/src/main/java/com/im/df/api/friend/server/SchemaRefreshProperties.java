/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;
import java.util.List;

/** Settings of the schema refresh: the servers' base URLs and whether plain http gets a warning. */
public interface SchemaRefreshProperties extends DFCapability {

    List<String> getBaseUrls();

    boolean isHttpWarning();
}
