/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A piece of header or footer content: plain text here, a field placeholder in {@link HFFieldItem}.
 * A list of items is stored as a memento string: the text, with each field written as
 * "${NAME}" and a literal "$" doubled.
 */
public class HFItem {

    private final String text;

    public HFItem(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    /** The text printed for this item in {@code env}. */
    public String format(HFEnvironment env) {
        return text;
    }

    String toMementoPart() {
        return text.replace("$", "$$");
    }

    public static String toMemento(List<HFItem> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (HFItem item : items) {
                sb.append(item.toMementoPart());
            }
        }
        return sb.toString();
    }

    /** Parses a memento string; an unknown "${NAME}" stays literal text. */
    public static List<HFItem> fromMemento(String memento) {
        List<HFItem> items = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (memento != null && i < memento.length()) {
            char c = memento.charAt(i);
            if (c == '$' && i + 1 < memento.length() && memento.charAt(i + 1) == '$') {
                text.append('$');
                i += 2;
                continue;
            }
            if (c == '$' && i + 1 < memento.length() && memento.charAt(i + 1) == '{') {
                int end = memento.indexOf('}', i + 2);
                HFFieldItem field = end < 0 ? null : HFFieldItem.forName(memento.substring(i + 2, end));
                if (field != null) {
                    if (text.length() > 0) {
                        items.add(new HFItem(text.toString()));
                        text.setLength(0);
                    }
                    items.add(field);
                    i = end + 1;
                    continue;
                }
            }
            text.append(c);
            i++;
        }
        if (text.length() > 0) {
            items.add(new HFItem(text.toString()));
        }
        return items;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((HFItem) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), text);
    }

    @Override
    public String toString() {
        return toMementoPart();
    }
}
