/* Stand-in for the absent URL module: URLs that name a view (or data tree, schema) of a project's schema connection,
   e.g. "ijc://open?action=OpenURLAction&project=/p&connection=s1&schema=ID&data_tree=ID&view=ID". */
package com.im.ijc.stubs.upper.url;

import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLProperties;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.core.api.url.URLContentFactory). */
public final class PlainURLContentFactory extends URLContentFactory {

    static final String PROTOCOL = "ijc:";
    static final String DEFAULT_BASE = "ijc://open";

    @Override
    public URLContent createURLContent(String baseURL) throws MalformedURLException {
        if (baseURL == null || !baseURL.startsWith(PROTOCOL)) {
            throw new MalformedURLException("Not an " + PROTOCOL + " URL: " + baseURL);
        }
        PlainURLProperties props = new PlainURLProperties();
        int q = baseURL.indexOf('?');
        props.setBaseURL(q < 0 ? baseURL : baseURL.substring(0, q));
        if (q >= 0) {
            for (String pair : baseURL.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    throw new MalformedURLException("Bad parameter '" + pair + "' in " + baseURL);
                }
                props.setProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return new PlainURLContent(props);
    }

    @Override
    public URLContent createURLContent(URLProperties urlProperties) {
        return new PlainURLContent(urlProperties);
    }

    @Override
    public URLProperties createProperties() {
        PlainURLProperties p = new PlainURLProperties();
        p.setBaseURL(DEFAULT_BASE);
        return p;
    }

    private static String decode(String s) throws MalformedURLException {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            throw new MalformedURLException(ex.getMessage());
        }
    }
}
