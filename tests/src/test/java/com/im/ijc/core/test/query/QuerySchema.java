/*
 * Builds a small local schema for the query window tests and drives the windows over it. open
 * creates the Compound and Batch entities and their fields under a lock, links them one-to-many
 * and builds a data tree with a grid view. It then inserts four compounds and four batches, opens
 * the view and waits until its window has a result set holding all four root rows. The other
 * methods work on that state: rs, root, batches and values read the view's result set,
 * setWorkingQuery and openQueryWindow change what the query window shows, and rightClick and click
 * drive popup menus. close must come last; it closes the query window, its frame and the view
 * before closing ls.
 */
package com.im.ijc.core.test.query;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.FieldType;
import com.im.df.impl.db.NewTypes;
import com.im.ijc.core.api.actions.ShowQueryAction;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.query.QueryTC;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.rows.Rows;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;

/**
 * Compounds (Name text, Num integer, Mol structure) with their batches (Txt) linked one-to-many by
 * the batch's Cid, a data tree Compound → Batch, its grid view opened through the view registry,
 * and the query window opened for it by its action and shown in a frame.
 */
final class QuerySchema {

    final LocalSchema ls;
    /**
     * These and the tree and view below are set only inside the locked block of open, so they are
     * null until open has run it.
     */
    DFEntity compound, batch;
    DFField name, num, mol, txt, cid;
    DFDataTree tree;
    DFView view;
    /**
     * The opened grid view window, found by polling the opened components for the one showing this
     * view; rs(), root() and close() dereference it, so they need open to have returned.
     */
    AbstractViewTopComponent tc;
    /**
     * Set only by openQueryWindow; close checks it for null because a test may never open the
     * query window.
     */
    JFrame frame;

    private QuerySchema(LocalSchema ls) {
        this.ls = ls;
    }

    /** Rows: compounds b(5, CCO), a(7, CCN), c(9, CCCC), d(11, phenol); batches x,y of b, x of a, z of c. */
    static QuerySchema open(File dir) throws Exception {
        LocalSchema.services();
        QuerySchema q = new QuerySchema(LocalSchema.create(dir, "s1"));
        // Every schema change runs inside the withLock callback, which supplies the env the DDL
        // calls take. The relationship needs cid to exist, since cid is its destination field, and
        // the tree edge needs the relationship.
        q.ls.withLock(env -> {
            DBSchema s = (DBSchema) q.ls.schema;
            q.compound = NewTypes.createEntity(s, "Compound", null, null);
            q.name = NewTypes.createField(q.compound, "Name", FieldType.TEXT, null, 50);
            q.num = NewTypes.createField(q.compound, "Num", FieldType.INTEGER, null, 0);
            q.mol = NewTypes.createField(q.compound, "Mol", FieldType.STRUCTURE, null, 0);
            q.batch = NewTypes.createEntity(s, "Batch", null, null);
            q.txt = NewTypes.createField(q.batch, "Txt", FieldType.TEXT, null, 50);
            q.cid = NewTypes.createField(q.batch, "Cid", FieldType.INTEGER, null, 0);
            DFRelationship rel = relationship(q, env);
            q.tree = DFDataTrees.createDataTree(q.compound, "Compound", env);
            // The tree gets a single edge, leading from Compound to Batch in the direction found
            // from the compound side; batches() relies on it being edge 0.
            q.tree.getRootVertex().addEdge(DIFUtilities.findDirectionFromOrigin(rel, q.compound), env);
            q.view = com.im.df.util.DFViewsUtils.createViewForDataTree(q.tree, "Grid", env);
        });
        // Each row is name, num, mol. Insertion order fixes the order of ids, so index 0 is b, 1
        // is a, 2 is c and 3 is d.
        Object[][] compounds = {{"b", 5, "CCO"}, {"a", 7, "CCN"}, {"c", 9, "CCCC"}, {"d", 11, "c1ccccc1O"}};
        List<Comparable<?>> ids = new ArrayList<>();
        for (Object[] c : compounds) {
            ids.add(q.insert(q.compound, Map.of(q.name.getId(), c[0], q.num.getId(), c[1], q.mol.getId(), c[2])));
        }
        // Each row is the batch text and the index of its compound in ids: x and y go to b (0), x
        // to a (1), z to c (2), and d gets none. Cid stores the id that insert returned for that
        // compound.
        Object[][] batches = {{"x", 0}, {"y", 0}, {"x", 1}, {"z", 2}};
        for (Object[] b : batches) {
            q.insert(q.batch, Map.of(q.txt.getId(), b[0], q.cid.getId(), ids.get((Integer) b[1])));
        }
        // invokeAndWait blocks until the open call has run on the event thread, but the window can
        // appear later, so the wait below polls for it.
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(q.view));
        // Ready only when the window is found, docked in a mode, has a result set and its root
        // vertex holds all four compounds. A caller of rs() or root() before that could get null
        // or partial rows.
        Rows.waitFor("view open", () -> Components.awt(() -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                if (x instanceof AbstractViewTopComponent && ((AbstractViewTopComponent) x).getView() == q.view) {
                    q.tc = (AbstractViewTopComponent) x;
                }
            }
            return q.tc != null && q.tc.getMode() != null && q.tc.getResultSet() != null && q.root().getSize() == 4;
        }));
        return q;
    }

    /**
     * Uses the first factory that makes a new (not existing) one-to-many relationship and
     * configures it from Compound's id field to Batch.Cid under the name Batches. It returns the
     * first item created, and fails if the schema offers no such factory.
     */
    private static DFRelationship relationship(QuerySchema q, DFEnvironmentRW env) {
        for (DFNewType<DFRelationship> nt : q.ls.schema.getRelationships().getNewTypes()) {
            if (!nt.isForAddingExistingItem() && nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewRelationship
                    && ((DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions()).getRelType() == DFRelationship.Type.ONE_TO_MANY) {
                DFNewTypeWellKnownOptions.NewRelationship o = (DFNewTypeWellKnownOptions.NewRelationship) nt.getOptions();
                o.setNewDFItemName("Batches");
                o.setSrcField(q.compound.getIdField());
                o.setDstField(q.cid);
                return nt.create(env).iterator().next();
            }
        }
        throw new AssertionError("no one-to-many relationship type");
    }

    /**
     * Inserts one row under a lock taken on the entity's lockable and returns the new row's id.
     * The values are passed as a mutable HashMap copy, because Map.of maps are immutable. The lock
     * is released in finally even when the insert throws.
     */
    Comparable<?> insert(DFEntity e, Map<String, Object> values) {
        DFEntityDataProvider edp = ls.schema.getDataProvider().getEntityDataProvider(e);
        DFLock l = edp.getLockable().obtainLock("test");
        try {
            return edp.insert(new HashMap<>(values), null, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, l)).getId();
        } finally {
            l.release();
        }
    }

    DFResultSet rs() {
        return tc.getResultSet();
    }

    DFResultSet.VertexState root() {
        return rs().getRootVertexState();
    }

    /**
     * The Batch vertex is the destination of the root's first edge, the only edge open adds.
     */
    DFResultSet.VertexState batches() {
        return rs().getVertexState(tree.getRootVertex().getEdges().get(0).getDestination());
    }

    /** Values of the field in the rows of the vertex state, in their order. */
    List<Object> values(DFResultSet.VertexState vs, DFField f) {
        // The ids list is both getData's argument and the order of the output. All rows are
        // fetched in one call and then read in vertex order. For example, after the search on
        // batch text x, values(batches(), txt) gives [x, y].
        List<Comparable<?>> ids = new ArrayList<>(vs.getIds());
        Map<Comparable<?>, Map<String, Object>> data = ls.schema.getDataProvider()
                .getEntityDataProvider(f.getEntity()).getData(ids, DFEnvironmentRO.DEV_NULL);
        List<Object> out = new ArrayList<>();
        for (Comparable<?> id : ids) {
            out.add(data.get(id).get(f.getId()));
        }
        return out;
    }

    /** Sets the working query of the view's result set, as the query builder does. */
    void setWorkingQuery(DFTermExpression query) throws Exception {
        // A one-element array lets the polling lambda hand the obtained lock out, since a lambda
        // may only capture effectively final locals.
        DFLock[] held = new DFLock[1];
        Rows.waitFor("result set free", () -> { // background work of the window may still hold it
            try {
                held[0] = rs().getLockable().obtainLock("test");
                return true;
            } catch (com.im.commons.progress.AlreadyLockedException ex) {
                return false;
            }
        });
        DFLock lock = held[0];
        try {
            // The write environment carries the lock obtained in the wait, and finally releases
            // that lock even when setWorkingQuery throws.
            rs().setWorkingQuery(query, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
    }

    /** Opens the query window by its action from the active view, shown in a frame as the window system would. */
    QueryTC openQueryWindow() throws Exception {
        // Activation is requested in its own event-thread pass before the action runs, so it is in
        // place when the action performs.
        Components.awt(() -> { tc.requestActive(); return null; });
        // The action is looked up by its layer registration as a ShowQueryAction and held as a
        // CallableSystemAction, which is what performAction needs.
        CallableSystemAction show = FileUtil.getConfigObject(
                "Actions/Window/com-im-ijc-core-api-actions-ShowQueryAction.instance", ShowQueryAction.class);
        Components.awt(() -> {
            show.performAction();
            // The window is put in a fresh, sized and visible frame so that its panel is laid out
            // and showing for the button lookups and right-clicks that follow.
            frame = new JFrame();
            frame.add(QueryTC.getInstance());
            frame.setSize(700, 500);
            frame.setVisible(true);
            return null;
        });
        // The panel counts as ready once a Search button can be found, matched by its text or its
        // tooltip.
        Rows.waitFor("query panel", () -> Components.awt(() -> button("Search") != null));
        return QueryTC.getInstance();
    }

    /** The query panel's button with the text. */
    AbstractButton button(String text) {
        // Returns the first button whose text or tooltip equals the text, and null when none
        // matches, so callers can poll with it.
        for (AbstractButton b : Components.all(QueryTC.getInstance(), AbstractButton.class)) {
            if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
                return b;
            }
        }
        return null;
    }

    /** Right-clicks the component at (x, y) as a user does and returns the popup menu it shows. */
    static JPopupMenu rightClick(Component c, int x, int y) {
        // Every popup in every window is hidden first, so the visible popup found afterwards can
        // only be the one this press opened.
        for (Window w : Window.getWindows()) {
            for (JPopupMenu m : Components.all(w, JPopupMenu.class)) {
                m.setVisible(false);
            }
        }
        // A synthetic button-3 press with popupTrigger set to true is dispatched straight to c, so
        // c's listeners see a popup trigger at (x, y) in c's coordinates.
        c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                java.awt.event.InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, java.awt.event.MouseEvent.BUTTON3));
        // Returns the first visible popup found; if the press showed none, an AssertionError
        // follows.
        for (Window w : Window.getWindows()) {
            for (JPopupMenu m : Components.all(w, JPopupMenu.class)) {
                if (m.isVisible()) {
                    return m;
                }
            }
        }
        throw new AssertionError("no popup menu");
    }

    /** Clicks the menu item reached by the texts (submenus, then the item). */
    static void click(JPopupMenu menu, String... path) {
        // Walks the path one level at a time, and each text must match a JMenuItem among the
        // current items. If texts repeat, the last matching item wins.
        Component[] items = menu.getComponents();
        for (int i = 0; i < path.length; i++) {
            JMenuItem found = null;
            for (Component c : items) {
                if (c instanceof JMenuItem && path[i].equals(((JMenuItem) c).getText())) {
                    found = (JMenuItem) c;
                }
            }
            if (found == null) {
                throw new AssertionError("no menu item " + Arrays.asList(path).subList(0, i + 1));
            }
            // Only the last entry is clicked. Each earlier entry must be a JMenu whose menu
            // components become the next level, or the cast fails.
            if (i == path.length - 1) {
                found.doClick(0);
            } else {
                items = ((JMenu) found).getMenuComponents();
            }
        }
        // The popup is hidden after the click in every case.
        menu.setVisible(false);
    }

    /**
     * The query window, the frame (if any) and the view are closed on the event thread, with the
     * call waiting for that to finish, and only then is ls closed. tc must be set, so open must
     * have completed.
     */
    void close() throws Exception {
        EventQueue.invokeAndWait(() -> {
            QueryTC.getInstance().close();
            if (frame != null) {
                frame.dispose();
            }
            tc.close();
        });
        ls.close();
    }
}
