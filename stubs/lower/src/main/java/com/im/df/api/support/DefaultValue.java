/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.Objects;

/** The default value of a field, already converted to the field type (null when the field has none). */
public final class DefaultValue {

    private final Object convertedValue;

    public DefaultValue(Object convertedValue) {
        this.convertedValue = convertedValue;
    }

    public Object getConvertedValue() {
        return convertedValue;
    }

    public boolean isNull() {
        return convertedValue == null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DefaultValue && Objects.equals(convertedValue, ((DefaultValue) obj).convertedValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(convertedValue);
    }

    @Override
    public String toString() {
        return String.valueOf(convertedValue);
    }
}
