/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

/**
 * Renders fields by their full name as seen from a data tree vertex: a field of the vertex's own
 * entity by its name, a field of another entity as "Entity.Field".
 */
public class FieldFullNameRenderer extends DFObjectListCellRenderer {

    private final DFDataTree.Vertex vertex;

    public FieldFullNameRenderer(DFDataTree.Vertex vertex) {
        this.vertex = vertex;
    }

    @Override
    protected String getText(Object value) {
        if (value instanceof DFField) {
            DFField field = (DFField) value;
            DFEntity entity = field.getEntity();
            if (vertex == null || entity == null || entity.equals(vertex.getEntity())) {
                return field.getName();
            }
            return entity.getName() + "." + field.getName();
        }
        return super.getText(value);
    }
}
