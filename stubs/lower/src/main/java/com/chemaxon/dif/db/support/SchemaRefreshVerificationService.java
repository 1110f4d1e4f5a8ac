/* Stand-in for the absent data framework's schema refresh SPI (com.chemaxon.dif.db.support): only the members the IJC core module calls. */
package com.chemaxon.dif.db.support;

import com.im.df.api.friend.server.SchemaRefreshProperties;

/** Checks schema refresh settings and warns the user. */
public interface SchemaRefreshVerificationService {

    boolean isEnabled();

    void check(SchemaRefreshProperties props);
}
