/* Stand-in for the absent schema definition layer (com.im.ijcs): only the members the IJC core module calls. */
package com.im.ijcs.api.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Obscures secret values (passwords) in stored properties so that they are not readable at a
 * glance. This is not protection: anyone with the file can read them back.
 */
public final class CryptoUtils {

    private static final String MARKER = "{obscured}";

    private CryptoUtils() {
    }

    /** Obscures the values of the given keys (values already obscured are left as they are). */
    public static void encryptProperties(Properties props, String... keys) {
        for (String key : keys) {
            String value = props.getProperty(key);
            if (value != null && !value.startsWith(MARKER)) {
                props.setProperty(key, MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /** Restores every obscured value. */
    public static void decryptProperties(Properties props) {
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (value.startsWith(MARKER)) {
                byte[] plain = Base64.getDecoder().decode(value.substring(MARKER.length()));
                props.setProperty(key, new String(plain, StandardCharsets.UTF_8));
            }
        }
    }
}
