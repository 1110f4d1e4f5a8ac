/* Stand-in for the absent data framework's schema refresh client (com.chemaxon.dif.db.api.schema): only the members the IJC core module calls. */
package com.chemaxon.dif.db.api.schema;

import com.chemaxon.dif.db.support.SchemaRefreshFeedbackService;
import com.chemaxon.dif.db.support.SchemaRefreshVerificationService;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import org.openide.util.Lookup;

/**
 * Checks the connections to the servers that announce schema changes: the settings are first
 * shown to the verification service, then each base URL must answer over HTTP; for one that does
 * not, the feedback service asks the user whether to try again.
 */
public class PlexusConnectSchemaRefresh {

    private static final int TIMEOUT_MS = 5000;

    private final SchemaRefreshProperties properties;

    public PlexusConnectSchemaRefresh(SchemaRefreshProperties properties,
            IJCModificationServerService modificationServerService, IJCServerService serverService) {
        this.properties = properties;
    }

    /** Null when every connection works, otherwise the error text. */
    public String checkConnections() {
        SchemaRefreshVerificationService verification = Lookup.getDefault().lookup(SchemaRefreshVerificationService.class);
        if (verification != null && verification.isEnabled()) {
            verification.check(properties);
        }
        for (String url : properties.getBaseUrls()) {
            while (!answers(url)) {
                SchemaRefreshFeedbackService feedback = Lookup.getDefault().lookup(SchemaRefreshFeedbackService.class);
                if (feedback == null || !feedback.isEnabled()) {
                    return "Cannot connect to " + url;
                }
                feedback.connectionToConnectFailed(url);
                if (!feedback.isRetry()) {
                    return "Cannot connect to " + url;
                }
            }
        }
        return null;
    }

    private static boolean answers(String url) {
        try {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (!(c instanceof HttpURLConnection)) {
                return false;
            }
            ((HttpURLConnection) c).getResponseCode();
            ((HttpURLConnection) c).disconnect();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
