/*
 * Builds the shared test fixture: a local schema with the entities, fields, relationships and data
 * tree, inserts the starting rows, opens the view, and waits until its grid shows the three master
 * rows. The helpers then act on one widget of the opened component, chosen by current through use.
 * They read the widget's Swing table by reflection, select cells as a user would, build
 * context-aware actions from the component's activated nodes, and read back the values shown in
 * view order. Swing work goes through Components.awt or EventQueue so that it runs on the event
 * thread.
 */
package com.im.ijc.core.test.rows;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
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
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.swing.Action;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.NodeAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * A local schema with a master entity (Name) and a one-to-many detail entity (Txt), rows "b", "a", "c"
 * in the master, and a grid view of the master's data tree opened through the view registry. With tags,
 * also a many-to-many entity Tag (Label: "red" linked to master "b", "blue" unlinked) shown in a second
 * grid of the form.
 */
public final class Rows {

    public final LocalSchema ls;
    public DFEntity master, detail, tag;
    public DFField name, txt, label, doc, calc;
    /**
     * Stored in the Doc cell of "b" when "doc" is requested, and compared byte for byte after the
     * download.
     */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};
    public DFRelationship rel, tagRel;
    public DFDataTree tree;
    public DFView view;
    public AbstractViewTopComponent tc;
    /**
     * The index into tc.getWidgets() of the grid that the helpers act on; it is 0 until use
     * changes it.
     */
    private int current;

    private Rows(LocalSchema ls) {
        this.ls = ls;
    }

    /**
     * With "tags": the Tag entity and grid; with "doc": a binary field Doc of the master, PNG bytes in "b";
     * with "calc": a calculated field Minus of the master, its id negated.
     */
    public static Rows open(File dir, String... with) throws Exception {
        boolean tags = List.of(with).contains("tags");
        boolean doc = List.of(with).contains("doc");
        LocalSchema.services();
        Rows r = new Rows(LocalSchema.create(dir, "s1"));
        // All schema changes run inside ls.withLock, whose env is passed to every create call.
        r.ls.withLock(env -> {
            DBSchema s = (DBSchema) r.ls.schema;
            r.master = NewTypes.createEntity(s, "Master", null, null);
            r.name = NewTypes.createField(r.master, "Name", FieldType.TEXT, null, 50);
            if (doc) {
                r.doc = NewTypes.createField(r.master, "Doc", FieldType.BINARY, null, 0);
            }
            if (List.of(with).contains("calc")) {
                // Picks the first field type that has the calculated capability, names it "Minus"
                // and gives it the formula ID * -1.
                DFNewType<DFField> nt = DIFUtilities.findAllAppropriateNewTypes(r.master.getFields().getNewTypes(), false,
                        new Class[]{DFFieldCalculatedCapability.class}, new Class[0]).get(0);
                ((DFNewTypeWellKnownOptions.NewCTField) nt.getOptions()).setNewDFItemName("Minus");
                ((DFNewTypeWellKnownOptions.NewCTField) nt.getOptions()).setFormulaSync("ID * -1");
                r.calc = nt.create(env).iterator().next();
            }
            r.detail = NewTypes.createEntity(s, "Detail", null, null);
            r.txt = NewTypes.createField(r.detail, "Txt", FieldType.TEXT, null, 50);
            r.rel = relationship(r, r.detail, DFRelationship.Type.ONE_TO_MANY, env);
            r.tree = DFDataTrees.createDataTree(r.master, "Master", env);
            // The master is the tree's root, with an edge to the detail through the one-to-many
            // relationship, so the Grid view covers both.
            r.tree.getRootVertex().addEdge(DIFUtilities.findDirectionFromOrigin(r.rel, r.master), env);
            r.view = com.im.df.util.DFViewsUtils.createViewForDataTree(r.tree, "Grid", env);
            if (tags) {
                r.tag = NewTypes.createEntity(s, "Tag", null, null);
                r.label = NewTypes.createField(r.tag, "Label", FieldType.TEXT, null, 50);
                r.tagRel = relationship(r, r.tag, DFRelationship.Type.MANY_TO_MANY, env);
                r.tree.getRootVertex().addEdge(DIFUtilities.findDirectionFromOrigin(r.tagRel, r.master), env);
                // With tags, the view gets a form with two grid widgets, master first and Tag
                // second, which are the indexes that use takes.
                com.chemaxon.ijc.form.api.View form = new com.chemaxon.ijc.form.api.View();
                form.getWidgets().add(grid("grid-1", r.master));
                form.getWidgets().add(grid("grid-2", r.tag));
                try {
                    r.view.getItemContent().setConfiguration(form.save(), env);
                } catch (java.io.IOException ex) {
                    throw new java.io.UncheckedIOException(ex);
                }
            }
        });
        // The rows are inserted in the order b, a, c, so "b" has id 1, a fact the tests depend on
        // when they address rows by id. Each insert takes its own lock and runs outside withLock.
        for (String n : new String[]{"b", "a", "c"}) {
            r.insert(r.master, doc && n.equals("b") ? Map.of(r.name.getId(), n, r.doc.getId(), PNG) : Map.of(r.name.getId(), n));
        }
        if (tags) {
            r.insert(r.tag, Map.of(r.label.getId(), "red"));
            r.insert(r.tag, Map.of(r.label.getId(), "blue"));
            // Links master id 1 ("b") to tag id 1 ("red"), leaving "blue" unlinked.
            r.ls.withLock(env -> r.ls.schema.getDataProvider().getRelationshipDataProvider(r.tagRel.getForward())
                    .addRelation(1, java.util.Set.of(1), env));
        }
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(r.view));
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms, for up to 30 s, until a view component is open, docked in a mode and
        // holding three rows. The short-circuit on tc keeps vs from being called before tc is set,
        // and the last AbstractViewTopComponent found wins.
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

    private static com.chemaxon.ijc.form.api.View.StoredWidget grid(String id, DFEntity e) {
        // The stored widget refers to every field of the entity, in the entity's field order.
        List<com.chemaxon.ijc.commons.datarequest.api.FieldReference> refs = new ArrayList<>();
        for (DFField f : e.getFields().getItems()) {
            refs.add(new com.chemaxon.ijc.commons.datarequest.api.FieldReference(e.getId(), f.getId()));
        }
        return new com.chemaxon.ijc.form.api.View.StoredWidget(id, com.im.ijc.stubs.upper.views.GridWidgetFactory.FACTORY_ID, refs, null);
    }

    private static DFRelationship relationship(Rows r, DFEntity other, DFRelationship.Type type, DFEnvironmentRW env) {
        for (DFNewType<DFRelationship> nt : r.ls.schema.getRelationships().getNewTypes()) {
            // Skips types that add an existing item and options that are not for a new
            // relationship. The first type whose relationship kind matches is used.
            if (nt.isForAddingExistingItem() || !(nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewRelationship)) {
                continue;
            }
            DFNewTypeWellKnownOptions.NewRelationship o = (DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions();
            if (o.getRelType() != type) {
                continue;
            }
            // The new relationship is named from the other entity plus "s", for example "Details"
            // for Detail. It joins the master's id field to the other entity's id field.
            o.setNewDFItemName(other.getName() + "s");
            o.setSrcField(r.master.getIdField());
            o.setDstField(other.getIdField());
            return nt.create(env).iterator().next();
        }
        throw new AssertionError("no relationship type " + type);
    }

    public void insert(DFEntity e, Map<String, Object> values) {
        DFEntityDataProvider edp = ls.schema.getDataProvider().getEntityDataProvider(e);
        // Each insert takes a lock named "test" and releases it in finally, even when the insert
        // throws.
        DFLock l = edp.getLockable().obtainLock("test");
        try {
            edp.insert(new java.util.HashMap<>(values), null, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, l));
        } finally {
            l.release();
        }
    }

    public DFResultSet.VertexState vs() {
        // Returns null until the view component has been found, which the open loop relies on.
        return tc == null ? null : widget().getVertexState();
    }

    public IJCWidget widget() {
        return tc.getWidgets().get(current);
    }

    /** Makes the form's i-th grid the one the user works in (focus moves to its table). */
    public void use(int i) throws Exception {
        current = i;
        waitFor("grid " + i + " active", () -> widget().getVertexState() != null);
        Components.awt(() -> {
            javax.swing.JTable t = table();
            // Focus requests are unreliable when the window is not focused. The listeners are
            // therefore also called with a synthetic FOCUS_GAINED, so the grid updates the
            // component's activated nodes.
            t.requestFocusInWindow(); // kept when the window gets focus later
            for (java.awt.event.FocusListener l : t.getFocusListeners()) {
                l.focusGained(new java.awt.event.FocusEvent(t, java.awt.event.FocusEvent.FOCUS_GAINED));
            }
            return null;
        });
        // Done when the vertex state found in the component's activated nodes is this grid's, so
        // that later actions act on it.
        waitFor("grid " + i + " focused", () -> Components.awt(() -> com.im.ijc.core.api.util.IJCCoreUtils.findVertexState(tc.getActivatedNodes()))
                == widget().getVertexState());
    }

    /** Values of a field in the rows the view shows, in their order. */
    public List<Object> shown(DFField f) {
        DFResultSet.VertexState vs = vs();
        List<Object> out = new ArrayList<>();
        DFEntityDataProvider edp = ls.schema.getDataProvider().getEntityDataProvider(f.getEntity());
        // The ids come in the view's order, and all rows are fetched in one call. A cleared cell
        // gives a null entry, and a missing id throws, which waitFor counts as "not yet".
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
        // The layer object must be a NodeAction. Its context-aware instance sees only the
        // component's current activated nodes, read on the event thread.
        return Components.awt(() -> ((NodeAction) a).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes())));
    }

    /** The view toolbar's action in the view's context. */
    public Action action(Class<? extends org.openide.util.actions.SystemAction> type) throws Exception {
        return Components.awt(() -> ((NodeAction) org.openide.util.actions.SystemAction.get(type)).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes())));
    }

    /** Runs the view toolbar's action in the view's context; it must be enabled. */
    public void perform(Class<? extends org.openide.util.actions.SystemAction> type) throws Exception {
        Action a = action(type);
        Components.awt(() -> {
            // The enabled check and the call run together on the event thread, so a disabled
            // action fails the test instead of doing nothing.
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
        Components.awt(() -> {
            if (!a.isEnabled()) {
                throw new AssertionError(name + " is disabled");
            }
            a.actionPerformed(new java.awt.event.ActionEvent(tc, 0, null));
            return null;
        });
    }

    public boolean enabled(String name) throws Exception {
        // Uses the same layer path prefix as perform, so the name is the action's simple class
        // name.
        Action a = action("Actions/Data/com-im-ijc-core-api-actions-" + name + ".instance");
        return Components.awt(a::isEnabled);
    }

    /** Waits until the condition holds (background work of the actions); rows changing meanwhile count as not yet. */
    public static void waitFor(String what, Callable<Boolean> c) throws Exception {
        Components.waitFor(what, () -> holds(c));
    }

    private static boolean holds(Callable<Boolean> c) {
        try {
            // Any exception, and a null result, counts as false, so waitFor keeps polling until
            // Components.waitFor gives up.
            return Boolean.TRUE.equals(c.call());
        } catch (Exception ex) {
            return false;
        }
    }

    public void close() throws Exception {
        // The component is closed on the event thread before the schema it reads from is closed.
        EventQueue.invokeAndWait(() -> tc.close());
        ls.close();
    }

    public javax.swing.JTable table() {
        try {
            // getDeclaredMethod looks only at the widget's own class, not its superclasses. Any
            // reflection failure is turned into an AssertionError.
            java.lang.reflect.Method m = widget().getClass().getDeclaredMethod("getTable");
            m.setAccessible(true);
            return (javax.swing.JTable) m.invoke(widget());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Selects the field's column and the rows (indexes), as a user clicking the grid. */
    public void select(DFField f, int... rows) throws Exception {
        Components.awt(() -> {
            javax.swing.JTable t = table();
            // Maps the field's position among the bound fields to the view column, which still
            // works after columns are reordered.
            int c = t.convertColumnIndexToView(widget().getBoundFields().indexOf(f));
            t.setColumnSelectionInterval(c, c);
            t.clearSelection();
            // clearSelection also drops the column selection, so the column is selected again
            // before the rows are added one by one.
            t.setColumnSelectionInterval(c, c);
            for (int r : rows) {
                t.addRowSelectionInterval(r, r);
            }
            return null;
        });
    }
}
