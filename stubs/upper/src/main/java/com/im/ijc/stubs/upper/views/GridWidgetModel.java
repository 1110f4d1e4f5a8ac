/* Stand-in for the absent grid module: the stored model of the grid widget (its id, factory id, fields, title). */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import java.util.ArrayList;
import java.util.List;

public final class GridWidgetModel extends AbstractWidget {

    private final String id;
    private final String typeId;
    private final List<FieldReference> fields = new ArrayList<>();
    private String title;

    public GridWidgetModel(String id, String typeId, List<FieldReference> fields, String title) {
        this.id = id;
        this.typeId = typeId;
        this.fields.addAll(fields);
        this.title = title;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    /** The live list: the factory's updateWidgetFields changes it in place. */
    @Override
    public List<FieldReference> getFields() {
        return fields;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
