/*
 * Lists the schema's database views as child nodes, one DBViewInfoNode per view. The keys are the
 * views' schema-qualified names, sorted, and createNodes resolves each name back to table info
 * through the schema's DBSchemaCapability. While the children are shown, a weak listener on the
 * schema links each view node to the entity whose first table info has the same qualified name,
 * then refreshes the keys.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public final class DBViewChildren extends ChildrenKeys<SchemaQualifiedName> implements
        PropertyChangeListener {
    private DBSchemaCapability dbSchema;
    private DFSchema schema;
    private PropertyChangeListener entitiesListener;

    DBViewChildren(DFSchema schema) {
        dbSchema = DIFUtilities.findCapability(schema,
                DBSchemaCapability.class);
        this.schema = schema;
    }

    protected Node[] createNodes(SchemaQualifiedName viewName) {
        DBTableInfo viewInfo = dbSchema.getTableInfo(viewName);
        // A name whose view is no longer known yields no node instead of failing.
        return viewInfo != null ? new Node[]{new DBViewInfoNode(viewInfo, schema)} : new Node[0];
    }

    private void updateKeys() {
        List<SchemaQualifiedName> names = new ArrayList<SchemaQualifiedName>();
        for (DBTableInfo view : dbSchema.getAllViewInfos()) {
            names.add(new SchemaQualifiedName(view));
        }
        // Sorting keeps the list in SchemaQualifiedName order, whatever order the capability
        // returns views in.
        Collections.sort(names);
        setKeysInEDT(names);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only the dataTrees property affects the view list here; all other properties are
        // ignored.
        if ("dataTrees".equals(evt.getPropertyName())) {
            updateKeys();
        }
    }

    protected void addNotify() {
        super.addNotify();
        updateKeys();
        entitiesListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // After removeNotify clears the field, a weak registration still attached to the
                // schema finds itself stale and does nothing.
                if (this != entitiesListener) {
                    return;
                }
                // Each entity is keyed by its first table info's name: an entity built on
                // PUBLIC.V_SALES links the node for that view, and view nodes with no match get
                // null, which greys them again.
                Map<SchemaQualifiedName, DFEntity> tableToEntity =
                        new HashMap<SchemaQualifiedName, DFEntity>();
                for (DFEntity ent : schema.getEntities().getItems()) {
                    DBEntityCapability c = DIFUtilities.findCapability(ent,
                            DBEntityCapability.class);
                    if (c != null) {
                        tableToEntity.put(new SchemaQualifiedName(c.getTableInfos()[0]), ent);
                    }
                }
                for (Node node : getNodes()) {
                    DBViewInfoNode viewNode = node.getLookup().lookup(
                            DBViewInfoNode.class);
                    if (viewNode != null) {
                        DFEntity ent = tableToEntity.get(new SchemaQualifiedName(viewNode
                                .getTableInfo()));
                        viewNode.setEntity(ent);
                    }
                }
                updateKeys();
            }
        };
        schema.addPropertyChangeListener(WeakListeners.propertyChange(entitiesListener, schema));
    }

    protected void removeNotify() {
        super.removeNotify();
        entitiesListener = null;
    }
}
