/*
 * Wraps a visual widget handle so it can be transferred, and reports the schema the widget belongs
 * to.
 */
package com.im.ijc.core.api.datatransfer;

import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.views.VisualWidgetHandle;

import java.util.Collection;
import java.util.Collections;

public final class IJCWidgetTransferObject implements IJCTransferObject {

    private final VisualWidgetHandle widget;

    public IJCWidgetTransferObject(final VisualWidgetHandle widget) {
        this.widget = widget;
    }

    public VisualWidgetHandle getWidget() {
        return widget;
    }

    @Override
    public Collection<? extends DFSchema> getSchemas() {
        // Follows the widget to its view, then to the view's data tree and schema, and returns
        // that schema as a one-element set.
        return Collections.singleton(widget.getWidget().getView().getDataTree().getSchema());
    }
}
