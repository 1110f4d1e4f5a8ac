/* Stand-in for the absent database implementation of the data framework (com.im.ijc.df): only the members the IJC core module calls. */
package com.im.ijc.df.api.friend.extraproperties;

/** The extra attribute of a field that holds its MIME type. */
public class FieldMimeTypeProperty {

    public static final String PROPERTY_NAME = "mimetype";

    public String getPropertyName() {
        return PROPERTY_NAME;
    }
}
