/* Stand-in for the absent data convertors (com.chemaxon.ijc.data.convertors): only the members the IJC core module calls. */
package com.chemaxon.ijc.data.convertors;

/**
 * Options a data convertor may take (see DFDataConvertor.createOptions). Convertors that take
 * none give other objects or null, which the static setter leaves alone.
 */
public class DataConvertorOptions {

    private boolean decimalAcceptedForInt = true;

    public boolean isDecimalAcceptedForInt() {
        return decimalAcceptedForInt;
    }

    public void setDecimalAcceptedForInt(boolean accepted) {
        this.decimalAcceptedForInt = accepted;
    }

    /** Whether decimal text such as "2.0" is accepted for integer values. */
    public static void setDecimalAcceptedForInt(Object options, boolean accepted) {
        if (options instanceof DataConvertorOptions) {
            ((DataConvertorOptions) options).setDecimalAcceptedForInt(accepted);
        }
    }
}
