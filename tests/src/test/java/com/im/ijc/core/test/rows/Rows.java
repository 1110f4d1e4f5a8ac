package com.im.ijc.core.test.rows;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.FieldType;
import com.im.df.impl.db.NewTypes;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.test.LocalSchema;
import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.actions.NodeAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * A local schema with a master entity (Name) and a one-to-many detail entity (Txt), rows "b", "a", "c"
 * in the master, and a grid view of the master's data tree opened through the view registry.
 */
public final class Rows {

    public final LocalSchema ls;
    public DFEntity master, detail;
    public DFField name, txt;
    public DFRelationship rel;
    public DFDataTree tree;
    public DFView view;
    public AbstractViewTopComponent tc;

    private Rows(LocalSchema ls) {
        this.ls = ls;
    }

    public static Rows open(File dir) throws Exception {
        LocalSchema.services();
        Rows r = new Rows(LocalSchema.create(dir, "s1"));
        r.ls.withLock(env -> {
            DBSchema s = (DBSchema) r.ls.schema;
            r.master = NewTypes.createEntity(s, "Master", null, null);
            r.name = NewTypes.createField(r.master, "Name", FieldType.TEXT, null, 50);
            r.detail = NewTypes.createEntity(s, "Detail", null, null);
            r.txt = NewTypes.createField(r.detail, "Txt", FieldType.TEXT, null, 50);
            r.rel = relationship(r, env);
            r.tree = DFDataTrees.createDataTree(r.master, "Master", env);
            r.tree.getRootVertex().addEdge(DIFUtilities.findDirectionFromOrigin(r.rel, r.master), env);
            r.view = com.im.df.util.DFViewsUtils.createViewForDataTree(r.tree, "Grid", env);
        });
        for (String n : new String[]{"b", "a", "c"}) {
            r.insert(r.master, Map.of(r.name.getId(), n));
        }
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(r.view));
        long end = System.currentTimeMillis() + 30_000;
        while (r.tc == null || r.tc.getMode() == null || r.vs().getSize() != 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("view did not open");
            }
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                    if (x instanceof AbstractViewTopComponent) {
                        r.tc = (AbstractViewTopComponent) x;
                    }
                }
            });
        }
        return r;
    }

    private static DFRelationship relationship(Rows r, DFEnvironmentRW env) {
        for (DFNewType<DFRelationship> nt : r.ls.schema.getRelationships().getNewTypes()) {
            if (nt.isForAddingExistingItem() || !(nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewRelationship)) {
                continue;
            }
            DFNewTypeWellKnownOptions.NewRelationship o = (DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions();
            if (o.getRelType() != DFRelationship.Type.ONE_TO_MANY) {
                continue;
            }
            o.setNewDFItemName("Details");
            o.setSrcField(r.master.getIdField());
            o.setDstField(r.detail.getIdField());
            return nt.create(env).iterator().next();
        }
        throw new AssertionError("no one-to-many relationship type");
    }

    public void insert(DFEntity e, Map<String, Object> values) {
        DFEntityDataProvider edp = ls.schema.getDataProvider().getEntityDataProvider(e);
        DFLock l = edp.getLockable().obtainLock("test");
        try {
            edp.insert(new java.util.HashMap<>(values), null, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, l));
        } finally {
            l.release();
        }
    }

    public DFResultSet.VertexState vs() {
        return tc == null ? null : widget().getVertexState();
    }

    public IJCWidget widget() {
        return tc.getWidgets().get(0);
    }

    /** Values of a field in the rows the view shows, in their order. */
    public List<Object> shown(DFField f) {
        DFResultSet.VertexState vs = vs();
        List<Object> out = new ArrayList<>();
        DFEntityDataProvider edp = ls.schema.getDataProvider().getEntityDataProvider(f.getEntity());
        List<? extends Comparable<?>> ids = new ArrayList<>(vs.getIds());
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(ids, DFEnvironmentRO.DEV_NULL);
        for (Object id : ids) {
            out.add(data.get(id).get(f.getId()));
        }
        return out;
    }

    /** The layer's action in the view's context (the view's activated nodes). */
    public Action action(String path) throws Exception {
        Object a = FileUtil.getConfigObject(path, Object.class);
        return awt(() -> ((NodeAction) a).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes())));
    }

    /** The view toolbar's action in the view's context. */
    public Action action(Class<? extends org.openide.util.actions.SystemAction> type) throws Exception {
        return awt(() -> ((NodeAction) org.openide.util.actions.SystemAction.get(type)).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes())));
    }

    /** Runs the view toolbar's action in the view's context; it must be enabled. */
    public void perform(Class<? extends org.openide.util.actions.SystemAction> type) throws Exception {
        Action a = action(type);
        awt(() -> {
            if (!a.isEnabled()) {
                throw new AssertionError(type.getSimpleName() + " is disabled");
            }
            a.actionPerformed(new java.awt.event.ActionEvent(tc, 0, null));
            return null;
        });
    }

    /** Runs the layer's action in the view's context; it must be enabled. */
    public void perform(String name) throws Exception {
        Action a = action("Actions/Data/com-im-ijc-core-api-actions-" + name + ".instance");
        awt(() -> {
            if (!a.isEnabled()) {
                throw new AssertionError(name + " is disabled");
            }
            a.actionPerformed(new java.awt.event.ActionEvent(tc, 0, null));
            return null;
        });
    }

    public boolean enabled(String name) throws Exception {
        Action a = action("Actions/Data/com-im-ijc-core-api-actions-" + name + ".instance");
        return awt(a::isEnabled);
    }

    public static <T> T awt(Callable<T> c) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return c.call();
        }
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> ex = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                ex.set(e);
            }
        });
        if (ex.get() != null) {
            throw ex.get();
        }
        return r.get();
    }

    /** Waits until the condition holds (background work of the actions). */
    public static void waitFor(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!Boolean.TRUE.equals(holds(c))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> { });
        }
    }

    private static Boolean holds(Callable<Boolean> c) throws Exception {
        try {
            return c.call();
        } catch (RuntimeException ex) {
            return false; // rows changing meanwhile
        }
    }

    public void close() throws Exception {
        EventQueue.invokeAndWait(() -> tc.close());
        ls.close();
    }

    public javax.swing.JTable table() {
        try {
            java.lang.reflect.Method m = widget().getClass().getDeclaredMethod("getTable");
            m.setAccessible(true);
            return (javax.swing.JTable) m.invoke(widget());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Selects the field's column and the rows (indexes), as a user clicking the grid. */
    public void select(DFField f, int... rows) throws Exception {
        awt(() -> {
            javax.swing.JTable t = table();
            int c = t.convertColumnIndexToView(widget().getBoundFields().indexOf(f));
            t.setColumnSelectionInterval(c, c);
            t.clearSelection();
            t.setColumnSelectionInterval(c, c);
            for (int r : rows) {
                t.addRowSelectionInterval(r, r);
            }
            return null;
        });
    }
}
