/* Stand-in for the absent data framework's schema refresh client (com.chemaxon.dif.db.api.schema): only the members the IJC core module calls. */
package com.chemaxon.dif.db.api.schema;

import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;

/** Checks the connections to the servers that announce schema changes. */
public class PlexusConnectSchemaRefresh {

    private final SchemaRefreshProperties properties;
    private final IJCModificationServerService modificationServerService;
    private final IJCServerService serverService;

    public PlexusConnectSchemaRefresh(SchemaRefreshProperties properties,
            IJCModificationServerService modificationServerService, IJCServerService serverService) {
        this.properties = properties;
        this.modificationServerService = modificationServerService;
        this.serverService = serverService;
    }

    /** Null when every connection works, otherwise the error text. */
    public String checkConnections() {
        throw new UnsupportedOperationException("Checking schema refresh connections needs the schema refresh server client");
    }
}
