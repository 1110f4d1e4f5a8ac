/*
 * Builds a throwaway local schema for the view tests and drives its grid view window. create makes
 * the entity, field, data tree and view under one lock, then inserts the three rows, each under
 * its own lock. insert and names() share the provider from edp(), so tests can compare stored
 * values with what the grid shows. open and openGrid make their call on the event queue, then poll
 * the window registry, so a caller gets a window only once it has a mode and, for openGrid, a
 * table with three rows. close shuts every view window before the schema itself.
 */
package com.im.ijc.core.test.views;

import static com.im.ijc.core.test.Components.awt;
import static com.im.ijc.core.test.Components.perform;
import static com.im.ijc.core.test.Components.waitFor;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.FieldType;
import com.im.df.impl.db.NewTypes;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JTable;
import org.openide.windows.TopComponent;

/** A local schema with an entity "Things" (text field "Name", rows a, b, c), its data tree and a grid view "Grid". */
final class ViewSchema {

    /**
     * Final and set in the constructor; the other fields are null until create fills them inside
     * its lock.
     */
    final LocalSchema ls;
    DFEntity things;
    DFField name;
    DFDataTree tree;
    DFView view;

    private ViewSchema(LocalSchema ls) {
        this.ls = ls;
    }

    static ViewSchema create(File dir) throws Exception {
        LocalSchema.services();
        ViewSchema s = new ViewSchema(LocalSchema.create(dir, "s1"));
        // The same env is handed to the data tree and view factories; the rows are inserted only
        // after this lock has been given up.
        s.ls.withLock(env -> {
            s.things = NewTypes.createEntity((DBSchema) s.ls.schema, "Things", null, null);
            s.name = NewTypes.createField(s.things, "Name", FieldType.TEXT, null, 50);
            s.tree = DFDataTrees.createDataTree(s.things, "Things", env);
            s.view = com.im.df.util.DFViewsUtils.createViewForDataTree(s.tree, "Grid", env);
        });
        // Three rows, which openGrid later waits to see in the table.
        for (String n : new String[]{"a", "b", "c"}) {
            s.insert(n);
        }
        return s;
    }

    void insert(String value) {
        DFEntityDataProvider edp = edp();
        // A lock is taken for each insert and released in finally even when insert throws; the
        // write environment wraps DEV_NULL together with that lock.
        DFLock l = edp.getLockable().obtainLock("test");
        try {
            Map<String, Object> row = new HashMap<>();
            // Row maps are keyed by the field's id, not its name.
            row.put(name.getId(), value);
            edp.insert(row, null, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, l));
        } finally {
            l.release();
        }
    }

    DFEntityDataProvider edp() {
        return ls.schema.getDataProvider().getEntityDataProvider(things);
    }

    /** The names stored in the database, in id order. */
    List<Object> names() {
        DFEntityDataProvider edp = edp();
        List<Object> out = new ArrayList<>();
        // Ids are fetched first and the values then come in one getData call; the loop keeps the
        // order of ids, not the order of the map.
        List<? extends Comparable<?>> ids = edp.queryForIds(null, null, DFEnvironmentRO.DEV_NULL);
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(ids, DFEnvironmentRO.DEV_NULL);
        for (Comparable<?> id : ids) {
            out.add(data.get(id).get(name.getId()));
        }
        return out;
    }

    /** Opens the view through the view registry, as its node does, and waits for its window. */
    AbstractViewTopComponent open(DFView v) throws Exception {
        // invokeAndWait runs the registry call on the event thread and returns once it has run;
        // the window may not be ready yet, so opened() polls for it.
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(v));
        return opened(v);
    }

    /** Opens the schema's view and waits until its grid, once in the window, shows the three rows. */
    AbstractViewTopComponent openGrid() throws Exception {
        AbstractViewTopComponent tc = open(view);
        // A window whose table is not added yet, or shows fewer than three rows, makes the wait
        // poll again; an exception from awt fails the test instead.
        waitFor("rows shown", () -> {
            try {
                return awt(() -> !Components.all(tc, JTable.class).isEmpty() && table(tc).getRowCount() == 3);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        return tc;
    }

    /** Waits for an initialised window of the view. */
    static AbstractViewTopComponent opened(DFView v) throws Exception {
        AtomicReference<AbstractViewTopComponent> tc = new AtomicReference<>();
        waitFor("view " + v.getName() + " opened", () -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                // A window counts only once getMode is non-null; if several windows show the view,
                // the last one in the registry's order is returned.
                if (x instanceof AbstractViewTopComponent && v.equals(((AbstractViewTopComponent) x).getView())
                        && ((AbstractViewTopComponent) x).getMode() != null) {
                    tc.set((AbstractViewTopComponent) x);
                }
            }
            return tc.get() != null;
        });
        return tc.get();
    }

    static JTable table(AbstractViewTopComponent tc) {
        // An empty result makes get(0) throw, so callers wait for a table to exist before calling
        // this.
        return Components.all(tc, JTable.class).get(0);
    }

    /** Closes every view window and the schema. */
    void close() throws Exception {
        // View windows are closed on the event thread and only then is the schema closed.
        EventQueue.invokeAndWait(() -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                if (x instanceof AbstractViewTopComponent) {
                    x.close();
                }
            }
        });
        ls.close();
    }
}
