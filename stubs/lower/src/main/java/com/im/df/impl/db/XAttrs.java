/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;
import java.util.LinkedHashMap;
import java.util.Map;

/** Extra attributes of an item, kept in its record under "x." keys. */
final class XAttrs implements XAttributeCapability {

    private static final String PREFIX = "x.";

    private final ItemStore.Rec rec;
    private final Runnable save;

    XAttrs(ItemStore.Rec rec, Runnable save) {
        this.rec = rec;
        this.save = save;
    }

    @Override
    public String getXAttribute(String name) {
        return rec.get(PREFIX + name);
    }

    @Override
    public void putXAttribute(String name, String value, DFEnvironmentRW env) {
        rec.set(PREFIX + name, value);
        save.run();
    }

    @Override
    public void clearXAttribute(String name, DFEnvironmentRW env) {
        putXAttribute(name, null, env);
    }

    /** A new map of all attributes. */
    Map<String, String> asMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : rec.props.stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                result.put(key.substring(PREFIX.length()), rec.props.getProperty(key));
            }
        }
        return result;
    }
}
