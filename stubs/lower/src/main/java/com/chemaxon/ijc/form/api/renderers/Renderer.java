/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api.renderers): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api.renderers;

/** The stored settings of a renderer of field values. */
public interface Renderer {

    /** Id of the renderer factory that builds this kind of renderer. */
    String getTypeId();
}
