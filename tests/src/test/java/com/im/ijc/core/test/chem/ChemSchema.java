/*
 * Fixture for the chemistry tests: a LocalSchema named "s1" with one JChem entity "Structures" of
 * the given table type, filled with the given structures, plus a data tree and a view named
 * "Grid". All of these are made under a single lock. open opens the view through the view registry
 * and polls until it is docked and has a result set. The static helpers return the root vertex
 * state, and they bind an action to the view's activated nodes the way a toolbar button or a layer
 * action would.
 */
package com.im.ijc.core.test.chem;

import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.test.LocalSchema;
import java.awt.EventQueue;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import org.openide.nodes.Node;
import org.openide.filesystems.FileUtil;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.NodeAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/** A local schema with one structure entity "Structures" of the given table type, its data tree and grid view. */
final class ChemSchema {

    final LocalSchema local;
    final DFEntity entity;
    final DFField structure;
    final DFDataTree dataTree;
    final DFView view;

    private ChemSchema(LocalSchema local, DFEntity entity, DFDataTree dataTree, DFView view) {
        this.local = local;
        this.entity = entity;
        // The structure field is the one the entity's JChem capability names, so tests can query
        // it without knowing its name.
        this.structure = DIFUtilities.findCapability(entity, JChemEntityCapability.class).getStructureField();
        this.dataTree = dataTree;
        this.view = view;
    }

    /** The schema with the entity holding one row per structure text. */
    static ChemSchema create(File dir, int tableType, String... structures) throws Exception {
        LocalSchema local = LocalSchema.create(dir, "s1");
        AtomicReference<ChemSchema> made = new AtomicReference<>();
        // Everything is created under one lock. The result leaves the lambda through an
        // AtomicReference because the lambda cannot assign a local variable.
        local.withLock(env -> {
            DFEntity e = DFEntities.createJChemEntity(local.schema, "Structures", tableType, env);
            DFField f = DIFUtilities.findCapability(e, JChemEntityCapability.class).getStructureField();
            for (String s : structures) {
                // Each structure text becomes one row, keyed by the structure field's id and
                // inserted in the given order; with no structures the entity stays empty.
                Map<String, Object> row = new HashMap<>();
                row.put(f.getId(), s);
                local.schema.getDataProvider().getEntityDataProvider(e).insert(row, null, env);
            }
            DFDataTree dt = DFDataTrees.createDataTree(e, "Structures", env);
            made.set(new ChemSchema(local, e, dt, DFViewsUtils.createViewForDataTree(dt, "Grid", env)));
        });
        return made.get();
    }

    /** Opens the grid view as the project tree does and waits for its result set. */
    AbstractViewTopComponent open() throws Exception {
        // The view is opened on the event thread, and the opening finishes asynchronously.
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(view));
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 s. The registry is read on the event thread, and a view
        // counts as open only when it is docked in a mode and its result set exists.
        while (System.currentTimeMillis() < end) {
            AtomicReference<AbstractViewTopComponent> tc = new AtomicReference<>();
            EventQueue.invokeAndWait(() -> {
                for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                    if (x instanceof AbstractViewTopComponent && ((AbstractViewTopComponent) x).getView() == view
                            && ((AbstractViewTopComponent) x).getMode() != null
                            && ((AbstractViewTopComponent) x).getResultSet() != null) {
                        tc.set((AbstractViewTopComponent) x);
                    }
                }
            });
            if (tc.get() != null) {
                return tc.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("view did not open");
    }

    /** The root vertex state of the view's result set. */
    static DFResultSet.VertexState root(AbstractViewTopComponent tc) {
        DFResultSet rs = tc.getResultSet();
        // The state of the root vertex of the result set's own data tree, which holds the row
        // count and the selection that tests use.
        return rs.getVertexState(rs.getDataTree().getRootVertex());
    }

    /** The action registered in the layer, bound to the view's activated nodes. */
    static Action layerAction(String path, AbstractViewTopComponent tc) throws Exception {
        AtomicReference<Node[]> nodes = new AtomicReference<>();
        // Activated nodes are read on the event thread. The action is then bound to a fixed lookup
        // of those nodes, so it sees what the view shows as selected at that moment.
        EventQueue.invokeAndWait(() -> nodes.set(tc.getActivatedNodes()));
        ContextAwareAction a = FileUtil.getConfigObject(path, ContextAwareAction.class);
        return a.createContextAwareInstance(Lookups.fixed((Object[]) nodes.get()));
    }

    /** The view toolbar's action, bound to the view's activated nodes, as its toolbar button runs it. */
    static Action action(Class<? extends NodeAction> type, AbstractViewTopComponent tc) throws Exception {
        AtomicReference<Node[]> nodes = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> nodes.set(tc.getActivatedNodes()));
        // SystemAction.get returns the shared instance of the class, and a context-aware copy is
        // built from it on the view's nodes.
        return SystemAction.get(type).createContextAwareInstance(Lookups.fixed((Object[]) nodes.get()));
    }
}
