/* Stand-in for the absent data framework's schema refresh SPI (com.chemaxon.dif.db.support): only the members the IJC core module calls. */
package com.chemaxon.dif.db.support;

/** Tells the user that a schema refresh server cannot be reached and asks whether to retry. */
public interface SchemaRefreshFeedbackService {

    boolean isEnabled();

    boolean isRetry();

    void connectionToConnectFailed(String urlValue);
}
