/*
 * Converts renderer settings into the forms-model renderer type T.
 */
package com.im.ijc.core.api.renderers;

import com.chemaxon.ijc.form.api.renderers.Renderer;

public interface IJCWidgetRendererSettings<T extends Renderer> {
    T toFormsModel();
}
