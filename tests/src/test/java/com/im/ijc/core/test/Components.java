/*
 * Helpers for tests that drive the program's Swing and NetBeans panels. They find components by
 * type with a recursive search, read private controls by reflection, run a node's popup action on
 * the event thread as a click would, and select a node so that its property page appears. Anything
 * that touches Swing goes through EventQueue.invokeAndWait, so the test thread waits for the event
 * thread. waitFor polls with a 60-second deadline and keeps events flowing while it waits, and
 * page builds on it and on all; when waitFor times out, it lists the dialogs that
 * RecordingDialogDisplayer recorded.
 */
package com.im.ijc.core.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.Action;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import org.openide.NotifyDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.lookup.Lookups;

/** Look-ups into the panels under test (components by type, controls by field name), clicks, and waits for the actions' work. */
public final class Components {

    private Components() {
    }

    /** All components of the type inside the container. */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            // A component that matches the type is still searched for children, so nested matches
            // are included too. The list comes out in pre-order: a parent comes before its
            // children, and siblings keep the container's order.
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** A field of the object (a control of a panel), by name. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a control declared in a
            // superclass is not found and ends as an AssertionError. The cast to T is unchecked,
            // so a wrong type argument fails with a ClassCastException at the caller's assignment,
            // not here.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Invokes the popup action of the class on the selected nodes (the first node's popup), in AWT as a click does. */
    public static void perform(Class<?> type, Node... nodes) throws Exception {
        // Only the first node's popup is searched, but the action is bound to every node passed
        // in. getActions can hold null entries, which is why a is checked for null before the type
        // test.
        for (Action a : nodes[0].getActions(false)) {
            if (a != null && type.isInstance(a)) {
                // A context-aware action is rebuilt on a fixed lookup of all the nodes, so it sees
                // the whole selection. Any other action is used as it is.
                Action ctx = a instanceof ContextAwareAction ? ((ContextAwareAction) a).createContextAwareInstance(Lookups.fixed((Object[]) nodes)) : a;
                EventQueue.invokeAndWait(() -> {
                    // The enabled check runs on the event thread, as it would for a menu. The
                    // AssertionError thrown inside invokeAndWait reaches the test wrapped in an
                    // InvocationTargetException.
                    if (!ctx.isEnabled()) {
                        throw new AssertionError(type.getSimpleName() + " disabled on " + nodes[0].getDisplayName());
                    }
                    ctx.actionPerformed(new ActionEvent(nodes[0], ActionEvent.ACTION_PERFORMED, ""));
                });
                // Only the first action of the type in the popup runs; if none matches, the loop
                // ends and the AssertionError below is thrown.
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not in popup of " + nodes[0].getDisplayName());
    }

    /** Selects the node in the window's tree, as a click does, and returns the property page the window then shows. */
    public static DFCustomizerEditor page(Container window, ExplorerManager em, Node node) throws Exception {
        // Selection happens on the event thread, as a click would do it. A veto becomes an
        // AssertionError, which invokeAndWait wraps.
        EventQueue.invokeAndWait(() -> {
            try {
                em.setSelectedNodes(new Node[]{node});
            } catch (PropertyVetoException ex) {
                throw new AssertionError(ex);
            }
        });
        waitFor("property page", () -> !all(window, DFCustomizerEditor.class).isEmpty()); // the window may show it later
        // If the window holds several property pages, the first in pre-order is returned.
        return all(window, DFCustomizerEditor.class).get(0);
    }

    /** The value computed in AWT. */
    public static <T> T awt(Callable<T> c) throws Exception {
        // invokeAndWait throws an Error when called from the dispatch thread itself, so on that
        // thread the callable runs directly.
        if (EventQueue.isDispatchThread()) {
            return c.call();
        }
        // Checked and runtime exceptions from the callable are caught on the event thread and
        // rethrown here without wrapping. An Error still arrives wrapped by invokeAndWait.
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

    /** Waits until the condition holds (background work of the actions), keeping the event queue going. */
    public static void waitFor(String what, BooleanSupplier done) throws Exception {
        // The deadline is 60 seconds from the first call. The condition is checked before each
        // pause, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder shown = new StringBuilder();
                // On timeout, the title and message of every dialog recorded since the last reset
                // are added to the failure text, each on its own line.
                for (NotifyDescriptor d : RecordingDialogDisplayer.SHOWN) {
                    shown.append('\n').append(d.getTitle()).append(": ").append(d.getMessage());
                }
                throw new AssertionError("timed out waiting for " + what + "; dialogs shown:" + shown);
            }
            if (EventQueue.isDispatchThread()) {
                // inside a dialog: keep the event queue going, as a modal dialog does
                SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                new Thread(() -> {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    loop.exit();
                }).start();
                loop.enter();
            } else {
                // On any other thread, an empty invokeAndWait lets every event queued before it
                // finish, and then the thread sleeps 30 ms before checking again.
                EventQueue.invokeAndWait(() -> { });
                Thread.sleep(30);
            }
        }
    }
}
