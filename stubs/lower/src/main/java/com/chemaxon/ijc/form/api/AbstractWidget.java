/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.List;

/** The stored model of one widget of a form: its id, its widget type and the fields it shows. */
public abstract class AbstractWidget {

    public abstract String getId();

    /** Id of the widget factory that builds this kind of widget. */
    public abstract String getTypeId();

    public abstract List<FieldReference> getFields();
}
