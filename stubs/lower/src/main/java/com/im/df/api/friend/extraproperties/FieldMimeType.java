/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.extraproperties;

/** MIME types that mark what a field's text holds. */
public enum FieldMimeType {

    /** Chemical structures as text (any structure format). */
    STRUCTURE("chemical/x-structure");

    private final String value;

    FieldMimeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
