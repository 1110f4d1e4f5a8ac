/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The content of each header and footer section. */
public class HFConfiguration {

    private final Map<HFSection, List<HFItem>> sections = new EnumMap<>(HFSection.class);

    public HFConfiguration() {
        for (HFSection s : HFSection.values()) {
            sections.put(s, new ArrayList<>());
        }
    }

    /** Empty sections except the page number in the middle of the footer. */
    public static HFConfiguration createDefault() {
        HFConfiguration c = new HFConfiguration();
        List<HFItem> footer = new ArrayList<>();
        footer.add(HFFieldItem.PAGE_NUMBER);
        c.setConfig(HFSection.FOOTER_CENTER, footer);
        return c;
    }

    public void setConfig(HFSection section, List<HFItem> items) {
        sections.put(section, items == null ? new ArrayList<>() : new ArrayList<>(items));
    }

    public List<HFItem> getItems(HFSection section) {
        return new ArrayList<>(sections.get(section));
    }

    /** Whether two header/footer set-ups (configuration plus custom image path) are the same. */
    public static boolean equal(HFConfiguration c1, String image1, HFConfiguration c2, String image2) {
        return Objects.equals(c1, c2) && Objects.equals(emptyToNull(image1), emptyToNull(image2));
    }

    /** Whether two n-up set-ups (columns, rows, print order) are the same. */
    public static boolean equal(int cols1, int rows1, String order1, int cols2, int rows2, String order2) {
        return cols1 == cols2 && rows1 == rows2 && Objects.equals(order1, order2);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HFConfiguration && ((HFConfiguration) o).sections.equals(sections);
    }

    @Override
    public int hashCode() {
        return sections.hashCode();
    }
}
