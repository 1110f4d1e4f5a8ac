/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MIME types a field can be tagged with, with their display names and file extensions. */
public enum WellKnownMimeTypeXAttributes {

    IMAGE("image", "Image"),
    IMAGE_JPEG("image/jpeg", "JPEG Image", "jpg", "jpeg", "jpe"),
    IMAGE_PNG("image/png", "PNG Image", "png"),
    IMAGE_GIF("image/gif", "GIF Image", "gif"),
    IMAGE_TIFF("image/tiff", "TIFF Image", "tif", "tiff"),
    IMAGE_BMP("image/bmp", "BMP Image", "bmp");

    private final String key;
    private final String displayName;
    private final List<String> extensions;

    WellKnownMimeTypeXAttributes(String key, String displayName, String... extensions) {
        this.key = key;
        this.displayName = displayName;
        this.extensions = Collections.unmodifiableList(Arrays.asList(extensions));
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Lower-case file extensions, without the dot. */
    public List<String> extensions() {
        return extensions;
    }

    /** The display name of the MIME type with this key, or the key itself when it is not well known. */
    public static String getDisplayName(String key) {
        for (WellKnownMimeTypeXAttributes t : values()) {
            if (t.key.equals(key)) {
                return t.displayName;
            }
        }
        return key;
    }
}
