/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.Date;

/** A user of a schema and their current session. */
public interface DFUserLoginInfo {

    String getUsername();

    /** Whether the user is connected to the schema now. */
    boolean isConnected();

    /** When the current session started; null when not connected. */
    Date getSessionStartedTime();
}
