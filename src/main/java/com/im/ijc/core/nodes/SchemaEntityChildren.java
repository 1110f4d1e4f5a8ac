/*
 * Keeps the entity list of one schema as node keys and refreshes it on three signals: the schema's
 * "entities" property, the schema's usage tracker and the schema's sort preference. updateKeys
 * copies the entity list, sorts it alphabetically when the preference says so, and hands it to
 * setKeysInEDT. Usage changes only refresh the display names of existing entity nodes. Schema and
 * sort listeners are attached in addNotify, so no keys are set until the children are expanded.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.ds.SchemaEditorNodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Children class for a schema. The children are actually entities from the
 * schema.
 *
 */
public final class SchemaEntityChildren extends ChildrenKeys<DFEntity> implements PropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(SchemaEntityChildren.class.getName());
    /**
     * Schema to work with.
     */
    private final DFSchema schema;
    /**
     * PCL which listens for some changes in schema.
     */
    private PropertyChangeListener pcl;
    /**
     * Used entities for schema.
     */
    private final UsedEntities usedEntities;
    /**
     * True between addNotify and removeNotify.
     */
    boolean explored;
    private PropertyChangeListener sortListener;

    /**
     * Constructor of SchemaEntityChildren. Creates UsedEntities.
     *
     * @param schema SchemaEditor
     */
    SchemaEntityChildren(DFSchema schema) {
        this.schema = schema;
        // The usage tracker is listened to for the life of this object, whether or not it is
        // expanded.
        this.usedEntities = new UsedEntities(schema);
        this.usedEntities.addPropertyChangeListener(this);
    }

    @Override
    protected Node[] createNodes(DFEntity object) {
        return new Node[]{SchemaEditorNodes.createEntity(object, null, usedEntities)};
    }

    private void updateKeys() {
        SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(schema);
        // Copied so that sorting never reorders the schema's own list.
        List<DFEntity> items = new ArrayList<DFEntity>(schema.getEntities().getItems());
        if (sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY) {
            SchemaItemSort.sortDFItems(items);
        }

        // The string is built only when finest logging is on.
        if (LOG.isLoggable(Level.FINEST)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(": updating to ");
            for (DFEntity e : items) {
                sb.append(e.getName()).append(", ");
            }
            LOG.finest(sb.toString());
        }
        setKeysInEDT(items);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        // A null property name means all properties may have changed, so both branches run.
        if (name == null || "entities".equals(name)) {
            LOG.log(Level.FINEST, "{0}: Got PROP_ENTITIES change", this);
            updateKeys();
        }
        if (name == null || "UsedEntities.PROP_ENTITIES_IN_SCHEMA".equals(name)) {
            for (Node node : getNodes()) {
                // The cast holds as long as createNodes builds every node through
                // SchemaEditorNodes.createEntity.
                SchemaEditorNodes.EntityNode en = (SchemaEditorNodes.EntityNode) node;
                en.updateDisplayName();
            }
        }
    }

    @Override
    protected void addNotify() {
        explored = true;
        updateKeys();
        // The weak wrapper is kept in pcl so that removeNotify can remove the same object it
        // added.
        schema.addPropertyChangeListener(pcl = WeakListeners.propertyChange(this, schema));
        // The strong field keeps this listener alive while only a weak wrapper is registered. Each
        // addNotify replaces it, and the identity check makes listeners from earlier expansions
        // ignore events.
        sortListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (SchemaEntityChildren.this.sortListener == this) {
                    updateKeys();
                }
            }
        };


        SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(schema);
        // The weak wrapper lets this children object be collected even though the shared sort
        // object outlives it.
        sort.addPropertyChangeListener(WeakListeners.propertyChange(sortListener, sort));
    }

    @Override
    protected void removeNotify() {
        explored = false;
        schema.removePropertyChangeListener(pcl);
        super.removeNotify();
    }

    @Override
    public String toString() {
        return "SchemaEntityChildren[id = " + hashCode() + ", schema = " + schema.getName() + "]";
    }
}
