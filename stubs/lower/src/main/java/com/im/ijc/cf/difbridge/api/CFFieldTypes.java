/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

/** The kinds of field values conditional formatting can work on. */
public enum CFFieldTypes {

    INTEGER(DFFieldIntegerCapability.class),
    FLOAT(DFFieldFloatCapability.class),
    TEXT(DFFieldTextCapability.class),
    DATE(DFFieldDateCapability.class),
    BOOLEAN(DFFieldBooleanCapability.class);

    private final Class<? extends DFCapability> capability;

    CFFieldTypes(Class<? extends DFCapability> capability) {
        this.capability = capability;
    }

    /** The kind of the field's values, or null when conditional formatting does not support it. */
    public static CFFieldTypes findTypeFor(DFField field) {
        if (field == null) {
            return null;
        }
        for (CFFieldTypes t : values()) {
            if (DIFUtilities.findCapability(field, t.capability) != null) {
                return t;
            }
        }
        return null;
    }
}
