/*
 * Supplies one DataTreeRootNode child for each data tree of a schema. Keys are rebuilt from the
 * schema's data trees whenever the schema fires a "dataTrees" change or its SchemaItemSort fires
 * any change. They are sorted alphabetically only when the sort type asks for it. Listeners are
 * attached in addNotify and detached or disabled in removeNotify, so keys are tracked only while
 * the children are in use.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.edit.datatree.DataTreeRootNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public final class SchemaDataTreeChildren extends ChildrenKeys<DFDataTree> implements PropertyChangeListener {

    private DFSchema schema;
    private PropertyChangeListener pcl;
    private PropertyChangeListener sortListener;

    public SchemaDataTreeChildren(DFSchema schema) {
        this.schema = schema;
    }

    @Override
    protected Node[] createNodes(DFDataTree key) {
        return new Node[] { new DataTreeRootNode(key) };
    }

    private void updateKeys() {
        final SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(schema);
        // The items are copied before sorting, so the schema's own list is never reordered.
        List<DFDataTree> items = new ArrayList<>(schema.getDataTrees().getItems());
        if (sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY) {
            SchemaItemSort.sortDFItems(items);
        }
        this.setKeysInEDT(items);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if("dataTrees".equals(evt.getPropertyName())) {
            updateKeys();
        }
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        final SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(schema);
        schema.addPropertyChangeListener(pcl = WeakListeners.propertyChange(this, schema));
        updateKeys();
        sortListener = new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                // The weakly wrapped sort listener can still receive events after removeNotify
                // clears the field or a later addNotify replaces it; only the current instance
                // rebuilds the keys.
                if (sortListener == this) {
                    updateKeys();
                }
            }
        };
        // The sort listener is held strongly only by the field, so the weak wrapper lets it be
        // collected once removeNotify clears that field.
        sort.addPropertyChangeListener(WeakListeners.propertyChange(sortListener, sort));
    }

    @Override
    protected void removeNotify() {
        schema.removePropertyChangeListener(pcl);
        super.removeNotify();
        sortListener = null;
    }

    @Override
    public String toString() {
        return "SchemaDataTreeChildren[id = " + hashCode() + ", schema = " + schema.getName() + "]";
    }
}
