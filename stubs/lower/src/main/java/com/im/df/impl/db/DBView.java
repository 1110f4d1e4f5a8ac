/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViewContent;
import com.im.df.api.support.DFUndoManager;
import java.util.Properties;

/** A view of a data tree: its type and its configuration (layout XML) kept in its record. */
public final class DBView extends DBItem implements DFView {

    private final DBDataTree dataTree;
    private final DFUndoManager undoManager = new com.im.df.impl.db.data.DataUndoManager();

    DBView(DBDataTree dataTree, ItemStore.Rec rec) {
        super(dataTree.getDBSchema(), rec);
        this.dataTree = dataTree;
    }

    static DBView create(DBDataTree dt, String name, String type) {
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), dt.getId(), "VIEW", 0, new Properties());
        rec.set("name", name);
        rec.set("type", type);
        DBView view = new DBView(dt, rec);
        dt.views().addNew(view);
        return view;
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public String getType() {
        return rec.get("type");
    }

    @Override
    public DFViewContent getItemContent() {
        return new DFViewContent() {
            @Override
            public String getConfiguration() {
                return rec.get("configuration");
            }

            @Override
            public void setConfiguration(String configuration, DFEnvironmentRW env) {
                String old = rec.get("configuration");
                rec.set("configuration", configuration);
                save();
                pcs.firePropertyChange("configuration", old, configuration);
            }
        };
    }

    /** The view's own undo manager: the data edits made in the view (the data providers record them). */
    @Override
    public DFUndoManager getUndoManager() {
        return undoManager;
    }

    /** A handle equal for the same view also after the schema is opened again. */
    @Override
    public Handle<DFView> getHandle() {
        return new ViewHandle(schema.getId(), getId());
    }

    private static final class ViewHandle implements Handle<DFView> {

        private final String schemaId;
        private final String viewId;

        ViewHandle(String schemaId, String viewId) {
            this.schemaId = schemaId;
            this.viewId = viewId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ViewHandle && schemaId.equals(((ViewHandle) o).schemaId) && viewId.equals(((ViewHandle) o).viewId);
        }

        @Override
        public int hashCode() {
            return schemaId.hashCode() * 31 + viewId.hashCode();
        }

        @Override
        public String toString() {
            return "View[" + viewId + "]";
        }
    }
}
