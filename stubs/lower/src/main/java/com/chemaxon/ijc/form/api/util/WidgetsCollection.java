/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api.util): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api.util;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.WidgetContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** All widgets of a container, nested containers included, depth first in widget order. */
public final class WidgetsCollection {

    private WidgetsCollection() {
    }

    public static List<AbstractWidget> from(WidgetContainer container) {
        List<AbstractWidget> result = new ArrayList<>();
        collect(container, result);
        return Collections.unmodifiableList(result);
    }

    private static void collect(WidgetContainer container, List<AbstractWidget> result) {
        for (AbstractWidget w : container.getWidgets()) {
            result.add(w);
            if (w instanceof WidgetContainer) {
                collect((WidgetContainer) w, result);
            }
        }
    }
}
