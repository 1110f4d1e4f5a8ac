/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViewContent;
import com.im.df.api.support.DFUndoManager;
import java.util.Properties;
import javax.swing.event.ChangeListener;

/** A view of a data tree: its type and its configuration (layout XML) kept in its record. */
public final class DBView extends DBItem implements DFView {

    private final DBDataTree dataTree;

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

    /** Views record no undoable edits of their own: nothing to undo or redo. */
    @Override
    public DFUndoManager getUndoManager() {
        return NO_EDITS;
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

    private static final DFUndoManager NO_EDITS = new DFUndoManager() {
        @Override
        public boolean canUndo() {
            return false;
        }

        @Override
        public boolean canRedo() {
            return false;
        }

        @Override
        public void undo(DFEnvironmentRO env) {
            throw new IllegalStateException("Nothing to undo");
        }

        @Override
        public void redo(DFEnvironmentRO env) {
            throw new IllegalStateException("Nothing to redo");
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo";
        }

        @Override
        public void discardAllEdits() {
        }

        @Override
        public void startComplexUndo(String name, DFLockable lockable, DFLock lock) {
        }

        @Override
        public void stopComplexUndo(DFLockable lockable) {
        }

        @Override
        public void addChangeListener(ChangeListener l) {
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
        }
    };
}
