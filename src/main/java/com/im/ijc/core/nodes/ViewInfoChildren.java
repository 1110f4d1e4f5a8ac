/*
 * Supplies one ViewColumnNode per column of a database view and keeps each node's field link in
 * step with an entity. It builds a map from lower-cased column name to field out of each field's
 * DBFieldCapability columns. That map is read when nodes are created, and it is reapplied to
 * existing nodes when the entity is replaced or fires a "fields" event. Keys are set in addNotify,
 * and the notified flag limits node updates to the time the children are live.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 *
 * View info children.
 *
 */
class ViewInfoChildren extends ChildrenKeys<DBColInfo> {

    private DBTableInfo viewInfo;
    private DFEntity entity;
    /**
     * Column names are lower-cased both when stored and when looked up, so "Name" and "NAME" find
     * the same field.
     */
    private Map<String, DFField> columnToField =
            new HashMap<String, DFField>();
    /**
     * Held strongly because it is registered through a weak wrapper; it is set to null when the
     * entity is cleared, which makes any still-registered old listener ignore its events.
     */
    private PropertyChangeListener entityListener;
    //Is true between addNotify and removeNotify
    private boolean notified = false;

    protected ViewInfoChildren(DBTableInfo viewInfo) {
        this.viewInfo = viewInfo;
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        // Keys are set from the view's columns when the children are first needed; the column list
        // is not re-read after that.
        setKeysInEDT(viewInfo.getColumns());
        notified = true;
    }

    @Override
    protected void removeNotify() {
        super.removeNotify();
        notified = false;
    }

    public void setEntity(DFEntity entity) {
        if (this.entity != entity) {
            this.entity = entity;
            // The map is rebuilt before updateNodes so that existing nodes read the fields of the
            // new entity.
            updateColumnToField();
            updateNodes();
        }
    }

    @Override
    protected Node[] createNodes(DBColInfo key) {
        // A column with no matching field gets null and is therefore shown as unpromoted.
        return new Node[]{new ViewColumnNode(key,
                    columnToField.get(key.getColumnName().toLowerCase()))};
    }

    private void updateColumnToField() {
        columnToField.clear();
        if (entity != null) {
            // A listener is registered only while none exists; clearing the entity sets this back
            // to null, so the next non-null entity gets a fresh registration.
            if (entityListener == null) {
                entityListener = new EntityListener();
                entity.addPropertyChangeListener(WeakListeners.propertyChange(
                        entityListener, entity));
            }
            for (DFField fld : entity.getFields().getItems()) {
                DBFieldCapability cap = DIFUtilities.findCapability(fld,
                        DBFieldCapability.class);
                if (cap == null) {
                    continue;//no database info no capability
                }

                List<DBFieldCapability.DBColumn> fieldCols = cap.getColumns();
                for (DBFieldCapability.DBColumn c : fieldCols) {
                    // If two fields list the same column, the field that is iterated later
                    // overwrites the earlier one.
                    columnToField.put(c.getColumnName().toLowerCase(), fld);
                }
            }
        } else {
            entityListener = null;
        }
    }

    private void updateNodes() {
        // Outside addNotify and removeNotify there are no live nodes to update; nodes created
        // later read the map in createNodes.
        if (notified) {
            for (Node node : getNodes()) {
                ViewColumnNode vcn = node.
                        getLookup().lookup(ViewColumnNode.class);
                DFField field = columnToField.get(vcn.getColInfo().
                        getColumnName().toLowerCase());
                vcn.setField(field);
            }
        }
    }

    private class EntityListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // The identity check drops events that reach a listener which has since been cleared
            // but is still registered.
            if (entityListener == this &&
                    "fields".equals(evt.getPropertyName())) { //NOI18N
                updateColumnToField();
                updateNodes();
            }
        }
    }
}
