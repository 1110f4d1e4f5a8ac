package com.im.ijc.core.api.views;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;

/**
 * Factory creating components displaying data from DB in form of fields and values.
 *
 * @param <W> this factory's accompanying wrapped runtime form widget interface
 *
 */
public interface IJCWidgetFactory<W extends AbstractWidget> {

    /**
     * @return identification of the factory, which should be unique ..
     */
    String getFactoryId();

    /**
     * @return human-readable name for UI.
     */
    String getDisplayName();

    /**
     * Create a new widget from the descriptor characterizing the widget.
     *
     * @param widgetDescriptor descriptor for the newly created widget.
     */
    IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor widgetDescriptor);

    /**
     * Restore a widget from the descriptor characterizing it.
     *
     * @param widgetDescriptor descriptor for the restored widget.
     */
    IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor widgetDescriptor);

    /**
     * Update the widget's fields according to the given mapping.
     *
     * @param widget The widget which contains the old fields, which will be replaced.
     * @param mapping Map from the old fields to their replacements.
     */
    void updateWidgetFields(W widget, Map<? extends DFField, ? extends DFField> mapping);

    /**
     * Called when widget's descriptor should be rebound to another instance of DesignerHandleDescriptor.
     *
     * @param descriptor current descriptor
     * @return optional replacement of the current descriptor, given the specified replacement set of fields.
     */
    Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> fields);

    /**
     * Lookup of factories by id, implemented by IJCWidgetFactoriesProvider, which returns null for
     * an unknown id. The ids come from getFactoryId and must be unique, since the provider keys an
     * ImmutableMap by them and building that map fails on duplicates.
     */
    public interface Provider {

        IJCWidgetFactory<? extends AbstractWidget> findFactoryById(String id);
    }

}
