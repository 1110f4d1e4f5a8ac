package com.im.ijc.core.test.views;

import static com.im.ijc.core.test.views.ViewSchema.awt;
import static com.im.ijc.core.test.views.ViewSchema.perform;
import static com.im.ijc.core.test.views.ViewSchema.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.actions.DuplicateDFViewAction;
import com.im.ijc.core.api.actions.NewDFViewAction;
import com.im.ijc.core.api.actions.OpenOnStartAction;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.api.actions.OpenDisconnectedDFViewAction;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.NodeAction;
import org.openide.util.lookup.Lookups;
import java.util.List;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/** Jobs E1-E10: view windows made, opened, switched, saved, printed, edited and scripted through the module's code. */
public class ViewsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.builder()
            .withTimeout(90, java.util.concurrent.TimeUnit.SECONDS).withLookingForStuckThread(true).build();
    private ViewSchema s;

    @After
    public void close() throws Exception {
        if (s != null) {
            s.close();
        }
    }

    private static Node viewNode(DataTreeNode dtn, String name) throws Exception {
        return awt(() -> {
            for (Node n : dtn.getChildren().getNodes(true)) {
                if (n.getName().equals(name)) {
                    return n;
                }
            }
            return null;
        });
    }

    @Test
    public void e1NewViewFromTheDataTreeDuplicatedOpenedAndSetToOpenOnStart() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> {
            if (!(d instanceof WizardDescriptor)) {
                return NotifyDescriptor.OK_OPTION;
            }
            WizardDescriptor wd = (WizardDescriptor) d;
            try {
                Method init = WizardDescriptor.class.getDeclaredMethod("initialize");
                init.setAccessible(true);
                init.invoke(wd);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
            Components.all((java.awt.Container) wd.getMessage(), JTextField.class).get(0).setText("Cards");
            wd.doFinishClick();
            return wd.getValue();
        };
        DataTreeNode dtn = new DataTreeNode(s.tree);
        perform(dtn, NewDFViewAction.class);
        waitFor("view Cards made", () -> s.tree.getViews().findItemByName("Cards") != null);
        DFView cards = s.tree.getViews().findItemByName("Cards");
        AbstractViewTopComponent tc = ViewSchema.opened(cards);
        assertEquals(3, awt(() -> ViewSchema.table(tc).getRowCount()).intValue());
        awt(() -> {
            tc.markAsModified();
            return null;
        });
        waitFor("layout of Cards saved", () -> cards.getItemContent().getConfiguration() != null);

        waitFor("node of Cards", () -> {
            try {
                return viewNode(dtn, "Cards") != null;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        Node cardsNode = viewNode(dtn, "Cards");
        perform(cardsNode, DuplicateDFViewAction.class);
        waitFor("copy of Cards", () -> s.tree.getViews().getItems().size() == 3);
        List<DFView> views = s.tree.getViews().getItems();
        DFView copy = views.get(2);
        assertTrue(copy.getName(), copy.getName().startsWith("Cards"));
        assertEquals(cards.getType(), copy.getType());
        waitFor("layout copied", () -> copy.getItemContent().getConfiguration() != null);
        assertEquals(cards.getItemContent().getConfiguration(), copy.getItemContent().getConfiguration());

        Node copyNode = viewNode(dtn, copy.getName());
        awt(() -> {
            copyNode.getLookup().lookup(org.openide.cookies.OpenCookie.class).open();
            return null;
        });
        assertNotNull(ViewSchema.opened(copy));

        perform(cardsNode, OpenOnStartAction.class);
        assertEquals(StartupWindow.Variant.URL, StartupWindow.getInstance().getPrefered());
        String url = StartupWindow.getInstance().getPreferedUrl();
        assertTrue(url, url.contains(cards.getId()));
    }

    private AbstractViewTopComponent openGrid() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        AbstractViewTopComponent tc = s.open(s.view);
        waitFor("rows shown", () -> ViewSchema.table(tc).getRowCount() == 3);
        return tc;
    }

    private static void run(Action a) throws Exception {
        awt(() -> {
            assertTrue(a + " enabled", a.isEnabled());
            a.actionPerformed(new java.awt.event.ActionEvent(a, 0, ""));
            return null;
        });
    }

    @Test
    public void e4PrintPreviewShowsThePages() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        Object preview = FileUtil.getConfigObject("Actions/File/com-im-ijc-core-api-actions-PrintPreviewAction.instance", Object.class);
        run(awt(() -> ((NodeAction) preview).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes()))));
        waitFor("preview shown", () -> !RecordingDialogDisplayer.SHOWN.isEmpty());
        java.awt.Container pages = (java.awt.Container) RecordingDialogDisplayer.SHOWN.get(0).getMessage();
        assertTrue(!Components.all(pages, javax.swing.JLabel.class).isEmpty());
    }

    @Test
    public void e5DataEditUndoneAndRedone() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        awt(() -> {
            ViewSchema.table(tc).getModel().setValueAt("zz", 0, 1);
            return null;
        });
        waitFor("edit stored", () -> "zz".equals(s.names().get(0)));
        waitFor("undo offered", () -> tc.getUndoRedo().canUndo());
        awt(() -> {
            tc.getUndoRedo().undo();
            return null;
        });
        waitFor("edit undone", () -> "a".equals(s.names().get(0)));
        waitFor("grid shows the old value", () -> "a".equals(ViewSchema.table(tc).getValueAt(0, 1)));
        waitFor("redo offered", () -> tc.getUndoRedo().canRedo());
        awt(() -> {
            tc.getUndoRedo().redo();
            return null;
        });
        waitFor("edit redone", () -> "zz".equals(s.names().get(0)));
    }

    @Test
    public void e10ViewOpenedOnADisconnectedCopy() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        Action disconnected = awt(() -> tc.getActions()[0]);
        assertTrue(disconnected instanceof OpenDisconnectedDFViewAction);
        run(disconnected);
        AtomicReference<AbstractViewTopComponent> second = new AtomicReference<>();
        waitFor("second window", () -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                if (x instanceof AbstractViewTopComponent && x != tc && ((AbstractViewTopComponent) x).getMode() != null) {
                    second.set((AbstractViewTopComponent) x);
                }
            }
            return second.get() != null;
        });
        assertEquals(s.view, second.get().getView());
        assertTrue(second.get().getResultSet() != tc.getResultSet());
        waitFor("copy shows the rows", () -> ViewSchema.table(second.get()).getRowCount() == 3);
    }
}
