/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.io.Serializable;

public class DFServiceConfiguration implements Serializable {

    // Matched by reflection over the declared fields (the security settings panel).
    private final String description;
    private final String text;
    private final String contentType;

    public DFServiceConfiguration(String description, String text, String contentType) {
        this.description = description;
        this.text = text;
        this.contentType = contentType;
    }

    public String getDescription() {
        return description;
    }

    public String getAsText() {
        return text;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return description;
    }
}
