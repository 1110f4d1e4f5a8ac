/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.util.LinkedHashMap;
import java.util.Map;

/** A placeholder filled at print time from the {@link HFEnvironment}. */
public final class HFFieldItem extends HFItem {

    private static final Map<String, HFFieldItem> BY_NAME = new LinkedHashMap<>();

    public static final HFFieldItem PAGE_NUMBER = new HFFieldItem("PAGE_NUMBER");
    public static final HFFieldItem IJC_VERSION = new HFFieldItem("IJC_VERSION");
    public static final HFFieldItem IJC_BUILD = new HFFieldItem("IJC_BUILD");

    private final String name;

    private HFFieldItem(String name) {
        super("");
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    /** The field of that name, or null. */
    public static HFFieldItem forName(String name) {
        return BY_NAME.get(name);
    }

    @Override
    public String format(HFEnvironment env) {
        String v = env == null ? null : env.getValue(this);
        return v == null ? "" : v;
    }

    @Override
    String toMementoPart() {
        return "${" + name + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
