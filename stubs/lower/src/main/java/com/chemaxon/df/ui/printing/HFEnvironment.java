/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values of the header and footer fields for one print job (or a preview). */
public class HFEnvironment {

    private final Map<HFFieldItem, String> values = new HashMap<>();

    public void putValue(HFFieldItem field, String value) {
        values.put(field, value);
    }

    public String getValue(HFFieldItem field) {
        return values.get(field);
    }

    /** The text the items print as. */
    public String format(List<HFItem> items) {
        StringBuilder sb = new StringBuilder();
        for (HFItem item : items) {
            sb.append(item.format(this));
        }
        return sb.toString();
    }
}
