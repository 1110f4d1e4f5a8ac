/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;

/** The server that announces schema modifications. */
public interface IJCModificationServerService extends DFCapability {
}
