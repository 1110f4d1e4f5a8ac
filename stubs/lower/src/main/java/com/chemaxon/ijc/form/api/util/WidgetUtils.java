/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api.util): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api.util;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.WidgetContainer;

import java.util.LinkedHashSet;
import java.util.Set;

public final class WidgetUtils {

    private WidgetUtils() {
    }

    /** The fields shown by any widget of the container, in widget order, each once. */
    public static Set<FieldReference> findUsedFields(WidgetContainer container) {
        Set<FieldReference> fields = new LinkedHashSet<>();
        for (AbstractWidget w : WidgetsCollection.from(container)) {
            fields.addAll(w.getFields());
        }
        return fields;
    }
}
