/*
 * Tests the lists and queries window and the list and query actions against a local schema that
 * each test builds fresh in its own temporary folder. The helpers stand in for a user. openWindow
 * opens the window through its registered action, node finds a folder or one of its items, and
 * popup, toolbar and operation run actions on the event thread. answer, wizard and chooser set in
 * advance how RecordingDialogDisplayer and the file choosers respond. Many actions work in the
 * background and under schema locks, so checks go through waitFor, which polls until a value
 * matches and flushes the event queue between tries. tearDown closes every opened window and the
 * local schema.
 */
package com.im.ijc.core.test.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.QueryContainerCookie;
import com.im.ijc.core.api.ui.ItemExpansionOptions;
import com.im.ijc.core.api.ui.SearchToolbarPanel;
import com.im.ijc.core.api.util.ListsAndQueriesNodes;
import java.util.concurrent.CountDownLatch;
import org.openide.explorer.view.BeanTreeView;
import com.im.ijc.core.test.LocalSchema;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.lists.TemporaryList;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import org.openide.util.datatransfer.PasteType;
import java.util.concurrent.atomic.AtomicReference;
import com.im.df.api.ddl.DFView;
import com.im.df.util.DFViewsUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.options.ListsManagementSettings;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JButton;
import javax.swing.JTable;
import java.lang.ref.WeakReference;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import java.util.function.Consumer;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.ijc.core.api.actions.NewClonedListAction;
import com.im.ijc.core.api.actions.NewClonedQueryAction;
import java.util.concurrent.atomic.AtomicInteger;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.ijc.core.lists.ListsOperationsPanel;
import com.im.ijc.core.lists.actions.*;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import javax.swing.Action;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.lists.actions.AddListToRSAction;
import com.im.ijc.core.lists.actions.RemoveListFromRSAction;
import org.openide.windows.TopComponent;

/** The lists and queries window, and the list and query actions. */
public class ListsJobsTest {

    /**
     * Each test gets its own folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ListsSchema s;

    @Before
    public void setUp() throws Exception {
        // The services are set up with the test's Context before the schema is created in the new
        // folder.
        LocalSchema.services(ListsSchema.Context.class);
        s = ListsSchema.create(tmp.newFolder("p"));
    }

    @After
    public void tearDown() throws Exception {
        // Windows are closed on the event thread. If one stayed open, listsWindow in the next test
        // could find it.
        EventQueue.invokeAndWait(() -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                tc.close();
            }
        });
        s.local.close();
    }

    /**
     * The first empty task waits for the events already queued. The second waits for the events
     * those events posted.
     */
    private static void edt() throws Exception {
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Used only to build failure messages.
     */
    private static List<String> names(Node n) {
        List<String> names = new ArrayList<>();
        for (Node c : n.getChildren().getNodes(true)) {
            names.add(c.getDisplayName());
        }
        return names;
    }

    /** The opened lists and queries window. */
    static TopComponent listsWindow() {
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            // Matches the window by its class name and returns the first opened window of that
            // class.
            if (tc.getClass().getName().equals("com.im.ijc.core.lists.ListsTopComponent")) {
                return tc;
            }
        }
        throw new AssertionError("lists window not open");
    }

    /** Opens the lists window the way the Window menu does, following the data tree's node. */
    private Node openWindow() throws Exception {
        // The data tree's node is put in the context before the action runs, so the window opens
        // on that data tree.
        ListsSchema.Context.CONTENT.set(List.of(new DataTreeNode(s.dataTree)), null);
        Action open = FileUtil.getConfigObject("Actions/Window/com-im-ijc-core-lists-OpenListsAndQueriesTCAction.instance", Action.class);
        EventQueue.invokeAndWait(() -> open.actionPerformed(new ActionEvent(this, 0, "")));
        ExplorerManager em = ((ExplorerManager.Provider) listsWindow()).getExplorerManager();
        // Waits for at least the four fixed folders listed at node().
        waitFor(true, () -> em.getRootContext().getChildren().getNodes(true).length >= 4);
        return em.getRootContext();
    }

    /** The child of the window's folder at {@code index} (0, 1: temporary/permanent queries, 2: temporary lists, 3: ID lists), then by name. */
    static Node node(Node root, int index, String name) throws Exception {
        Node folder = root.getChildren().getNodes(true)[index];
        if (name == null) {
            return folder;
        }
        // Children may fill in later, so the search repeats for up to 10 s and flushes the event
        // queue on each round.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            edt();
            for (Node n : folder.getChildren().getNodes(true)) {
                if (name.equals(n.getName())) {
                    return n;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " in " + names(folder));
    }

    /** Runs the action of the node's popup as the user picks it. */
    static void popup(Node n, Class<?> actionClass) throws Exception {
        for (Action a : n.getActions(false)) {
            if (actionClass.isInstance(a)) {
                // Like a popup, the action is bound to the node's lookup when it is context aware.
                // It must be enabled before it is run.
                Action ctx = a instanceof ContextAwareAction ? ((ContextAwareAction) a).createContextAwareInstance(n.getLookup()) : a;
                assertTrue(actionClass.getSimpleName() + " enabled", ctx.isEnabled());
                EventQueue.invokeAndWait(() -> ctx.actionPerformed(new ActionEvent(n, 0, "")));
                return;
            }
        }
        throw new AssertionError(actionClass.getSimpleName() + " not in the popup of " + n.getName());
    }

    /** Waits for background work to give the expected value. */
    static <T> void waitFor(T expected, Supplier<T> actual) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        // Objects.equals lets a null expected value wait, for example, for a list to be deleted.
        // After 20 s the assertion reports the last value.
        while (!java.util.Objects.equals(expected, actual.get()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            edt();
        }
        assertEquals(expected, actual.get());
    }

    @Test
    public void windowOpensOnTheSelectedDataTreeAndFollowsItsLists() throws Exception {
        Node root = openWindow();
        // Before any list exists, only the four fixed folders are there.
        assertEquals(4, root.getChildren().getNodes(true).length);
        s.permanentList("a < b", s.name, List.of("a"));
        // A list on the name field adds a fifth folder. The tests reach it at index 4.
        waitFor(5, () -> root.getChildren().getNodes(true).length);
        Node list = node(root, 4, "a < b");
        // The display name adds the number of values, here 1. The HTML name escapes the "<" of the
        // list name.
        assertEquals("a < b [1]", list.getDisplayName());
        assertTrue(list.getHtmlDisplayName().startsWith("a &lt; b"));

        AtomicReference<DFDataTree> other = new AtomicReference<>();
        // The second data tree is created while the local schema's lock is held.
        s.local.withLock(env -> other.set(DFDataTrees.createDataTree(s.entity, "Other", env)));
        s.permanentQuery(other.get(), "other's", "a");
        ExplorerManager em = ((ExplorerManager.Provider) listsWindow()).getExplorerManager();
        TopComponent project = new TopComponent();
        EventQueue.invokeAndWait(() -> { // one event, as a click on the other window's node: no late focus event comes between
            project.open();
            project.requestActive();
            ListsSchema.Context.CONTENT.set(List.of(new DataTreeNode(other.get())), null);
        });
        // Folder 1, the permanent queries, must come to list only the other data tree's query.
        // That shows the window followed the new context.
        waitFor(List.of("other's"), () -> {
            Node[] folders = em.getRootContext().getChildren().getNodes(true);
            // null keeps waitFor polling while the root is still being rebuilt.
            return folders.length < 2 ? null : Arrays.stream(folders[1].getChildren().getNodes(true)).map(Node::getName).collect(Collectors.toList());
        });
    }

    /** The permanent queries folder under a search panel's proxy of the window's root, with the search text set by the code (null: none). */
    private Node searchedQueriesFolder(String text) throws Exception {
        AtomicReference<Node> root = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            SearchToolbarPanel search = new SearchToolbarPanel();
            // The search keeps only permanent queries and expands the query containers.
            search.setCookies(List.of(PermanentQueryCookie.class));
            search.setExpansionOptions(new ItemExpansionOptions(List.of(QueryContainerCookie.class), -1));
            // The proxy wraps a fresh root node for the data tree, not the window's own root, so
            // the search tests do not need the window.
            root.set(search.getProxyNode(ListsAndQueriesNodes.createExplorerRootNode(new DataTreeNode(s.dataTree)), new BeanTreeView()));
            if (text != null) {
                search.setText(text);
            }
        });
        waitFor(true, () -> root.get().getChildren().getNodes(true).length >= 4);
        return node(root.get(), 1, null);
    }

    /** A folder first read off the event thread, while a query is on its way there, shows that query. */
    @Test
    public void folderReadOffTheEventThreadShowsTheQueryThatArrivesMeanwhile() throws Exception {
        Node folder = searchedQueriesFolder(null);
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the event queue until the latch is counted down. The query then arrives, and the
        // folder is read, while no event can be handled.
        EventQueue.invokeLater(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            s.permanentQuery("arriving", "a");
            folder.getChildren().getNodes(true);
        } finally {
            // Counted down in finally, so the event queue runs again even when a step above fails.
            busy.countDown();
        }
        waitFor(List.of("arriving"), () -> Arrays.stream(folder.getChildren().getNodes(true)).map(Node::getName).collect(Collectors.toList()));
    }

    /** Text the code sets on the search field filters the folders as typed text does. */
    @Test
    public void searchTextSetByTheCodeFiltersAsTypedText() throws Exception {
        s.permanentQuery("alpha", "a");
        s.permanentQuery("beta", "b");
        // Only "alpha" contains "alp", so only it stays in the filtered folder.
        Node folder = searchedQueriesFolder("alp");
        waitFor(List.of("alpha"), () -> Arrays.stream(folder.getChildren().getNodes(true)).map(Node::getName).collect(Collectors.toList()));
    }

    @Test
    public void applyAListOrQueryAndAddOrRemoveAListFromTheResults() throws Exception {
        // The results run through these tests show that rows 1 to 5 carry names a to e: "named c"
        // gives [3], and converting [1, 3, 5] gives a, c, e.
        s.permanentList("even", s.entity.getIdField(), List.of(2, 4));
        s.permanentList("first", s.entity.getIdField(), List.of(1, 2));
        s.permanentList("named c", s.name, List.of("c"));
        DFResultSet rs = s.resultSet();
        Node root = openWindow();
        Node even = node(root, 3, "even");
        // The first popup action is the preferred one. Its class is reused below as Apply for
        // other lists.
        assertEquals("Apply is the default", even.getPreferredAction().getClass(), even.getActions(false)[0].getClass());
        popup(even, even.getActions(false)[0].getClass());
        waitFor(List.of(2, 4), () -> rs.getRootVertexState().getIds());
        popup(node(root, 3, "first"), AddListToRSAction.class);
        // Add appends the ids not yet present: [2, 4] plus [1, 2] gives [2, 4, 1]. Removing "even"
        // then takes out 2 and 4, which leaves [1].
        waitFor(List.of(2, 4, 1), () -> rs.getRootVertexState().getIds());
        popup(node(root, 3, "even"), RemoveListFromRSAction.class);
        waitFor(List.of(1), () -> rs.getRootVertexState().getIds());
        popup(node(root, 4, "named c"), even.getActions(false)[0].getClass());
        waitFor(List.of(3), () -> rs.getRootVertexState().getIds());
        s.permanentQuery("is e", "e");
        Node query = node(root, 1, "is e");
        // The query's preferred action applies it. Name e gives id 5.
        popup(query, query.getPreferredAction().getClass());
        waitFor(List.of(5), () -> rs.getRootVertexState().getIds());
    }

    /** Runs a list operation of the window's operations menu on the nodes and fills its dialog. */
    private static void operation(Class<? extends Action> type, Consumer<ListsOperationsPanel> fill, Node... nodes) throws Exception {
        // The dialog's panel is filled, then its first option is returned as the pressed button.
        RecordingDialogDisplayer.answer = d -> {
            fill.accept((ListsOperationsPanel) d.getMessage());
            return d.getOptions()[0];
        };
        // The raw Class cast satisfies SystemAction.get. The action's context holds all the given
        // nodes, as a multiple selection would.
        Action a = ((ContextAwareAction) SystemAction.get((Class) type)).createContextAwareInstance(Lookups.fixed((Object[]) nodes));
        assertTrue(a.isEnabled());
        EventQueue.invokeAndWait(() -> a.actionPerformed(new ActionEvent(nodes[0], 0, "")));
    }

    @Test
    public void listOperationsWriteToExistingNewTemporaryAndNewPermanentLists() throws Exception {
        DFList a = s.permanentList("A", s.entity.getIdField(), List.of(1, 2, 3));
        DFList b = s.permanentList("B", s.entity.getIdField(), List.of(2, 3, 4));
        Node root = openWindow();
        Node na = node(root, 3, "A");
        Node nb = node(root, 3, "B");
        // A ∩ B = {1,2,3} ∩ {2,3,4} = [2, 3], written to a new temporary list named "both".
        operation(ListsANDAction.class, p -> {
            Components.<JRadioButton>field(p, "newTemporaryRB").doClick();
            Components.<JTextField>field(p, "newListNameTF").setText("both");
        }, na, nb);
        TemporaryListsContainer temp = TemporaryListsAndQueries.getListsFor(s.entity);
        waitFor(List.of(2, 3), () -> temp.getItems().stream().filter(l -> l.getName().equals("both")).findFirst().map(l -> l.getValues()).orElse(null));
        // A and not B is [1], saved as a new permanent list.
        operation(ListsAandNotBAction.class, p -> {
            Components.<JRadioButton>field(p, "newPermanentRB").doClick();
            Components.<JTextField>field(p, "newListNameTF").setText("only A");
        }, na, nb);
        waitFor(List.of(1), () -> s.values("only A"));
        // The descending sort is written back into A, giving [3, 2, 1].
        operation(ListSortDescAction.class, p -> {
            Components.<JRadioButton>field(p, "existingListRB").doClick();
            Components.<JComboBox<Object>>field(p, "existingListCB").setSelectedItem(a);
        }, na);
        waitFor(List.of(3, 2, 1), () -> a.getValues());
    }

    /** A file chooser that approves the given file, put where the action reads its chooser. */
    static void chooser(Class<?> action, File file) throws Exception {
        // Every show method selects the file and approves it without showing a dialog.
        JFileChooser c = new JFileChooser() {
            @Override
            public int showDialog(Component parent, String approveButtonText) {
                setSelectedFile(file);
                return APPROVE_OPTION;
            }

            @Override
            public int showOpenDialog(Component parent) {
                return showDialog(parent, null);
            }

            @Override
            public int showSaveDialog(Component parent) {
                return showDialog(parent, null);
            }
        };
        // The field is set with a null target, so the action's fileChooser must be static.
        java.lang.reflect.Field f = action.getDeclaredField("fileChooser");
        f.setAccessible(true);
        f.set(null, c);
    }

    /** Answers the next dialog: fills its panel, then presses its first button. */
    static void answer(String panelType, Consumer<Object> fill) {
        RecordingDialogDisplayer.answer = d -> {
            // Dialogs of other panel types get OK unfilled, so confirmations in between go
            // through.
            if (!d.getMessage().getClass().getSimpleName().equals(panelType)) {
                return NotifyDescriptor.OK_OPTION;
            }
            fill.accept(d.getMessage());
            Object b = d.getOptions()[0];
            // The first option is clicked when it is a button, so listeners on the button run, and
            // it is also returned.
            if (b instanceof JButton) {
                ((JButton) b).doClick();
            }
            return b;
        };
    }

    @Test
    public void createEditConvertExportImportAndValidateAList() throws Exception {
        Node root = openWindow();
        answer("ListEditPanel", p -> {
            Components.<JTextField>field(p, "listNameTF").setText("typed");
            Components.<JTextPane>field(p, "valuesTextPane").setText("1\n3");
        });
        // The create action is run from the ID lists folder itself.
        popup(node(root, 3, null), CreateListAction.class);
        waitFor(List.of(1, 3), () -> s.values("typed"));

        answer("ListEditPanel", p -> Components.<JTextPane>field(p, "valuesTextPane").setText("1\n3\n5"));
        popup(node(root, 3, "typed"), EditListAction.class);
        waitFor(List.of(1, 3, 5), () -> s.list("typed").getValues());
        // a value the field does not take: OK is refused, so the dialog closed after it stores nothing
        answer("ListEditPanel", p -> Components.<JTextPane>field(p, "valuesTextPane").setText("1\nabc"));
        popup(node(root, 3, "typed"), EditListAction.class);
        // Waits until the list's lock is released, that is, until the refused edit has finished.
        waitFor(false, () -> DIFUtilities.getLockable(s.list("typed")).isLocked());
        assertEquals(List.of(1, 3, 5), s.list("typed").getValues());

        answer("SaveAsListPanel", p -> {
            Components.<JRadioButton>field(p, "jrbPermList").doClick();
            Components.<JComboBox<?>>field(p, "associatedFieldCB").setSelectedItem(s.name);
            Components.<JTextField>field(p, "newListNameTF").setText("names");
        });
        // Converts ids [1, 3, 5] to the name field, giving a, c, e.
        popup(node(root, 3, "typed"), ConvertListAction.class);
        waitFor(List.of("a", "c", "e"), () -> s.values("names"));

        File out = new File(tmp.getRoot(), "typed.txt");
        chooser(ExportListAction.class, out);
        popup(node(root, 3, "typed"), ExportListAction.class);
        // Each value is exported on its own line.
        assertEquals(List.of("1", "3", "5"), Files.readAllLines(out.toPath()));

        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), List.of("2", "4", "99"));
        chooser(ImportListAction.class, in);
        answer("SaveAsListPanel", p -> Components.<JTextField>field(p, "newListNameTF").setText("imported"));
        popup(node(root, 3, null), ImportListAction.class);
        // The import keeps 99 even though no row has that id.
        waitFor(List.of(2, 4, 99), () -> s.values("imported"));

        RecordingDialogDisplayer.reset();
        popup(node(root, 3, "imported"), ValidateListAction.class);
        // Validation drops 99, which matches no row.
        waitFor(List.of(2, 4), () -> s.list("imported").getValues());

        // The sort button in the edit panel reverses [1, 3, 5].
        answer("ListEditPanel", p -> Components.<JButton>field(p, "btnSortDesc").doClick());
        popup(node(root, 3, "typed"), EditListAction.class);
        waitFor(List.of(5, 3, 1), () -> s.list("typed").getValues());
    }

    /** Runs a toolbar action on the given node, as the view or the window offers it. */
    static void toolbar(Class<? extends Action> type, Node n) throws Exception {
        // Same pattern as operation, but the action's context is the single node's lookup.
        Action a = ((ContextAwareAction) SystemAction.get((Class) type)).createContextAwareInstance(n.getLookup());
        waitFor(true, a::isEnabled); // once the background work before has let go of the lock
        EventQueue.invokeAndWait(() -> a.actionPerformed(new ActionEvent(n, 0, "")));
    }

    /** Opens a grid view of the data tree in browse mode, as opening a view from the project does. */
    private AbstractViewTopComponent openView() throws Exception {
        AtomicReference<DFView> v = new AtomicReference<>();
        s.local.withLock(env -> v.set(DFViewsUtils.createViewForDataTree(s.dataTree, "Grid", env)));
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(v.get()));
        // Opening is asynchronous. The view counts as open once some view window is in browse
        // mode.
        waitFor(true, () -> AbstractViewTopComponent.getViewRegistry().getAllTCs().stream().anyMatch(tc -> tc.getMode() == ViewMode.BROWSE));
        return AbstractViewTopComponent.getViewRegistry().getAllTCs().iterator().next();
    }

    @Test
    public void saveRowsAsListAndTheCurrentResultsAsTheConfiguredList() throws Exception {
        DFResultSet rs = s.resultSet();
        Node view = new DataTreeNode(s.dataTree);
        answer("SaveAsListPanel", p -> {
            Components.<JRadioButton>field(p, "jrbPermList").doClick();
            Components.<JRadioButton>field(p, "jrbAllRows").doClick();
            Components.<JTextField>field(p, "newListNameTF").setText("saved");
        });
        toolbar(SaveAsListAction.class, view);
        // "All rows" saves every id in the result set, 1 to 5.
        waitFor(List.of(1, 2, 3, 4, 5), () -> s.values("saved"));

        String current = ListsManagementSettings.getCurrentRsListName();
        // A list with the configured name exists already, holding [9].
        s.permanentList(current, s.entity.getIdField(), List.of(9));
        s.local.withLock(env -> rs.applyList(List.of(2, 3), env));
        openView();
        toolbar(PermanentListFromCurrentRsAction.class, view);
        // The existing list is overwritten with the current ids. The check below shows that no
        // second list of that name is created.
        waitFor(List.of(2, 3), () -> s.values(current));
        assertEquals(1, s.entity.getLists().getItems().stream().filter(l -> l.getName().equals(current)).count());
    }

    /** Pastes onto the node as Paste of its popup does, once the work before has let go of the schema. */
    private void paste(Node target, Transferable t) throws Exception {
        // Both locks must be free, or the paste would meet the schema still held by the previous
        // step.
        waitFor(false, () -> s.local.schema.getLockable().isLocked() || s.local.schema.getUserLockable().isLocked());
        PasteType[] types = target.getPasteTypes(t);
        assertTrue(types.length > 0);
        EventQueue.invokeAndWait(() -> {
            try {
                // The first paste type is used. IOException becomes an AssertionError because the
                // lambda cannot throw it.
                types[0].paste();
            } catch (IOException ex) {
                throw new AssertionError(ex);
            }
        });
    }

    @Test
    public void makePermanentAndTemporaryRenameDeleteCopyCutAndPaste() throws Exception {
        TemporaryListsContainer temp = TemporaryListsAndQueries.getListsFor(s.entity);
        AtomicInteger told = new AtomicInteger();
        temp.addChangeListener(e -> told.incrementAndGet());
        temp.addList(List.of(1, 2), "t1");
        // One addList gives exactly one change event.
        assertEquals(1, told.get());
        s.permanentList("p1", s.entity.getIdField(), List.of(3, 4));
        Node root = openWindow();

        answer("MakeItemPermanentConfirmPanel", p -> { });
        popup(node(root, 2, "t1"), MakeItemPermanentAction.class);
        // The list becomes permanent with the id field and leaves the temporary container.
        waitFor(List.of(1, 2), () -> s.values("t1"));
        assertEquals(s.entity.getIdField(), s.list("t1").getField());
        waitFor(false, () -> temp.getListsNames().contains("t1"));

        popup(node(root, 3, "p1"), MakeItemTemporaryAction.class);
        waitFor(List.of(3, 4), () -> temp.getItems().stream().filter(l -> l.getName().equals("p1")).findFirst().map(l -> l.getValues()).orElse(null));
        // Making p1 temporary removes the permanent p1.
        waitFor(null, () -> s.list("p1"));

        Node t1 = node(root, 3, "t1");
        // Renaming goes through the node's setName on the event thread, as an in-place rename
        // would.
        EventQueue.invokeAndWait(() -> t1.setName("renamed"));
        waitFor(List.of(1, 2), () -> s.values("renamed"));

        // A copy of the permanent list pasted on the temporary folder adds a temporary list with
        // [1, 2].
        paste(node(root, 2, null), node(root, 3, "renamed").clipboardCopy());
        waitFor(true, () -> temp.getItems().stream().anyMatch(l -> l.getValues().equals(List.of(1, 2))));
        // A cut of the temporary p1 pasted on the permanent folder moves it back, so it leaves the
        // temporary lists.
        paste(node(root, 3, null), node(root, 2, "p1").clipboardCut());
        waitFor(List.of(3, 4), () -> s.values("p1"));
        waitFor(false, () -> temp.getListsNames().contains("p1"));

        // YES confirms the deletion.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION;
        popup(node(root, 3, "renamed"), DeleteListOrQueryAction.class);
        waitFor(null, () -> s.list("renamed"));
    }

    /** Answers the next new-item wizard: picks the type of that name (as offered in its combo) and presses Finish. */
    static void wizard(String typeName) {
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            try {
                // initialize is invoked reflectively so that the wizard's panels exist before its
                // content is searched.
                java.lang.reflect.Method init = WizardDescriptor.class.getDeclaredMethod("initialize");
                init.setAccessible(true);
                init.invoke(wd);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
            Object page = Components.all((java.awt.Container) wd.getMessage(), javax.swing.JPanel.class).stream()
                    .filter(p -> p.getClass().getSimpleName().equals("NewDFItemVisualPanel1")).findFirst().get();
            JComboBox<?> types = Components.<JComboBox<?>>field(page, "newTypeCB");
            // Every matching item is selected in turn, so the last match wins.
            for (int i = 0; i < types.getItemCount(); i++) {
                if (String.valueOf(types.getItemAt(i)).equals(typeName)) {
                    types.setSelectedIndex(i);
                }
            }
            wd.doFinishClick();
            return wd.getValue();
        };
    }

    @Test
    public void queriesMadePermanentAndTemporaryAndListsOrQueriesCloned() throws Exception {
        s.permanentList("A", s.entity.getIdField(), List.of(1, 2));
        s.permanentList("B", s.entity.getIdField(), List.of(3));
        s.permanentQuery("is d", "d");
        TemporaryQueriesContainer temp = TemporaryListsAndQueries.getQueriesFor(s.dataTree);
        temp.addQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, s.name, null, "e"), "is e", 1);
        DFResultSet rs = s.resultSet();
        Node root = openWindow();
        answer("MakeItemPermanentConfirmPanel", p -> { });
        popup(node(root, 0, "is e"), MakeItemPermanentAction.class);
        // Both conditions are needed: the permanent query exists and the temporary container is
        // empty.
        waitFor(true, () -> s.dataTree.getQueries().findItemByName("is e") != null && temp.getItems().isEmpty());
        popup(node(root, 1, "is d"), MakeItemTemporaryAction.class);
        waitFor(List.of("is d"), () -> temp.getItems().stream().map(q -> q.getName()).collect(Collectors.toList()));
        waitFor(null, () -> s.dataTree.getQueries().findItemByName("is d"));

        wizard("Clone of A");
        popup(node(root, 3, null), NewClonedListAction.class);
        // The clone is named "A 2" and keeps A's values and field.
        waitFor(List.of(1, 2), () -> s.values("A 2"));
        assertEquals(s.entity.getIdField(), s.list("A 2").getField());

        wizard("Clone of is e");
        popup(node(root, 1, null), NewClonedQueryAction.class);
        Node clone = node(root, 1, "is e 2");
        // Applying the cloned query gives id 5, like the query it was cloned from.
        popup(clone, clone.getPreferredAction().getClass());
        waitFor(List.of(5), () -> rs.getRootVertexState().getIds());
    }

    @Test
    public void cherryPickingAddsRemovesExecutesSavesAndClears() throws Exception {
        DFResultSet rs = s.resultSet();
        Node view = new DataTreeNode(s.dataTree);
        TemporaryList picks = TemporaryListsAndQueries.getCherryPickingListFor(s.entity);
        // Selecting rows 0 to 2 adds ids 1, 2 and 3 to the picks.
        s.local.withLock(env -> rs.getRootVertexState().setSelection(SelectionDescription.create(0, 2), env));
        toolbar(CherryPickingAddAction.class, view);
        waitFor(List.of(1, 2, 3), () -> picks.getValues());
        // Selecting row 1 then removes its id 2.
        s.local.withLock(env -> rs.getRootVertexState().setSelection(SelectionDescription.create(1), env));
        toolbar(CherryPickingRemoveAction.class, view);
        waitFor(List.of(1, 3), () -> picks.getValues());
        // Executing applies the picks, [1, 3], to the result set.
        toolbar(CherryPickingExecuteAction.class, view);
        waitFor(List.of(1, 3), () -> rs.getRootVertexState().getIds());
        answer("CherryPickingSavePanel", p -> {
            Components.<JRadioButton>field(p, "newListRB").doClick();
            Components.<JTextField>field(p, "newListNameTF").setText("picked");
        });
        toolbar(CherryPickingSaveAction.class, view);
        waitFor(List.of(1, 3), () -> s.values("picked"));
        s.local.withLock(env -> rs.getRootVertexState().setSelection(SelectionDescription.create(0), env));
        toolbar(CherryPickingClearAction.class, view);
        waitFor(List.of(), () -> picks.getValues());
    }

    @Test
    public void cherryPickingToggleAddsThenRemovesTheSelectionAndItsButtonIsNotKeptByTheAction() throws Exception {
        DFResultSet rs = s.resultSet();
        Node view = new DataTreeNode(s.dataTree);
        TemporaryList picks = TemporaryListsAndQueries.getCherryPickingListFor(s.entity);
        // Rows 0 to 1 hold ids 1 and 2. The first toggle adds them and the second removes them.
        s.local.withLock(env -> rs.getRootVertexState().setSelection(SelectionDescription.create(0, 1), env));
        toolbar(CherryPickingToggleAction.class, view);
        waitFor(List.of(1, 2), () -> picks.getValues());
        toolbar(CherryPickingToggleAction.class, view);
        waitFor(List.of(), () -> picks.getValues());
        AtomicReference<WeakReference<Component>> button = new AtomicReference<>();
        // Only a weak reference to the toolbar button is kept, so the action alone would have to
        // keep it alive.
        EventQueue.invokeAndWait(() -> button.set(new WeakReference<>(SystemAction.get(CherryPickingToggleAction.class).getToolbarPresenter())));
        // Up to 50 collections, 20 ms apart, give the collector time before the check.
        for (int i = 0; i < 50 && button.get().get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals("toolbar button left to the garbage collector", null, button.get().get());
    }

    @Test
    public void pastingCellsOfAnotherFieldOntoAListFolderConvertsThemWhenThatButtonIsPressed() throws Exception {
        AbstractViewTopComponent view = openView();
        JTable table = Components.all(view, JTable.class).get(0);
        EventQueue.invokeAndWait(() -> {
            int nameColumn = table.getColumnModel().getColumnIndex(s.name.getName());
            // With the name column selected, the copied cells hold names rather than ids.
            table.setColumnSelectionInterval(nameColumn, nameColumn);
        });
        s.local.withLock(env -> view.getResultSet().getRootVertexState().setSelection(SelectionDescription.create(0, 1), env));
        AtomicReference<Node[]> cells = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> cells.set(view.getActivatedNodes()));
        Transferable copied = cells.get()[0].clipboardCopy();
        Node root = openWindow();
        // The dialog is answered with the button whose text is the conversion label from the data
        // transfer bundle.
        String convert = NbBundle.getBundle("com.im.ijc.core.datatransfer.Bundle").getString("LBL_PasteWithConversion");
        RecordingDialogDisplayer.answer = d -> Arrays.stream(d.getOptions())
                .filter(o -> o instanceof JButton && ((JButton) o).getText().equals(convert)).findFirst().orElse(null);
        paste(node(root, 3, null), copied);
        // Pasting the names of rows 0 and 1 onto the ID lists folder, with conversion, creates a
        // list with their ids [1, 2].
        waitFor(true, () -> s.entity.getLists().getItems().stream().anyMatch(l -> l.getValues().equals(List.of(1, 2))));
    }

    @Test
    public void aListCreatedFromTheResultsAsTemporaryTakesTheIdFieldBack() throws Exception {
        s.resultSet();
        AtomicReference<Object> field = new AtomicReference<>();
        answer("ListEditPanel", p -> {
            JComboBox<?> fields = Components.field(p, "associatedFieldCB");
            fields.setSelectedItem(s.name);
            Components.<JRadioButton>field(p, "temporaryListCB").doClick();
            // The field is read after the temporary button is clicked. The assertion below shows
            // the click resets it from the name field back to the id field.
            field.set(fields.getSelectedItem());
            Components.<JTextField>field(p, "listNameTF").setText("typed");
            Components.<JTextPane>field(p, "valuesTextPane").setText("1\n3");
        });
        toolbar(CreateListAction.class, new DataTreeNode(s.dataTree));
        assertEquals(s.entity.getIdField(), field.get());
        TemporaryListsContainer temp = TemporaryListsAndQueries.getListsFor(s.entity);
        waitFor(List.of(1, 3), () -> temp.getItems().stream().filter(l -> l.getName().equals("typed")).findFirst().map(l -> l.getValues()).orElse(null));
    }

    /** Waits until a dialog with the bundle text of the class has been shown. */
    static void shown(Class<?> bundleOf, String key) throws Exception {
        String text = NbBundle.getMessage(bundleOf, key);
        // Dialog messages are compared through String.valueOf with the bundle text.
        waitFor(true, () -> RecordingDialogDisplayer.SHOWN.stream().anyMatch(d -> text.equals(String.valueOf(d.getMessage()))));
    }

    @Test
    public void anEmptyConversionOrAnOversizeListGetsTheCodesOwnMessageAndSavesNothing() throws Exception {
        // No row has id 99, so converting this list gives nothing.
        s.permanentList("missing", s.entity.getIdField(), List.of(99));
        Node root = openWindow();
        answer("SaveAsListPanel", p -> {
            Components.<JRadioButton>field(p, "jrbPermList").doClick();
            Components.<JComboBox<?>>field(p, "associatedFieldCB").setSelectedItem(s.name);
            Components.<JTextField>field(p, "newListNameTF").setText("none");
        });
        popup(node(root, 3, "missing"), ConvertListAction.class);
        shown(ConvertListAction.class, "MSG_ConvertedListEmpty");
        assertEquals(null, s.list("none"));

        s.resultSet();
        // A limit of 2 is below the 5 rows of the result set, so every save below exceeds it.
        ListsManagementSettings.setMaxListSize(2);
        try {
            // Any dialog other than the save panel, including the size warning, is answered NO,
            // which declines the save.
            RecordingDialogDisplayer.answer = d -> d.getMessage() instanceof SaveAsListPanel ? d.getOptions()[0] : NotifyDescriptor.NO_OPTION;
            toolbar(SaveAsListAction.class, new DataTreeNode(s.dataTree));
            // The warning is formatted with the size 5 and the limit 2.
            String warning = NbBundle.getMessage(SaveAsListAction.class, "WARNING_MaxListSizeExceeded", 5, 2);
            waitFor(true, () -> RecordingDialogDisplayer.SHOWN.stream().anyMatch(d -> warning.equals(String.valueOf(d.getMessage()))));
            // The pause gives a late save time to happen before the check that only "missing"
            // exists.
            Thread.sleep(500);
            assertEquals(List.of("missing"), s.entity.getLists().getItems().stream().map(l -> l.getName()).collect(Collectors.toList()));

            String current = ListsManagementSettings.getCurrentRsListName();
            s.permanentList(current, s.entity.getIdField(), List.of(9));
            openView();
            RecordingDialogDisplayer.SHOWN.clear();
            toolbar(PermanentListFromCurrentRsAction.class, new DataTreeNode(s.dataTree));
            waitFor(true, () -> RecordingDialogDisplayer.SHOWN.stream().anyMatch(d -> warning.equals(String.valueOf(d.getMessage()))));
            // Waits for the entity's lock to be released before reading the list that was kept.
            waitFor(false, () -> DIFUtilities.getLockable(s.entity, true).isLocked());
            assertEquals("a declined save keeps the list of that name", List.of(9), s.values(current));

            TemporaryList picks = TemporaryListsAndQueries.getCherryPickingListFor(s.entity);
            picks.setValues(List.of(1, 2, 3));
            // Three picks exceed the limit. The save is declined even with clear checked, and the
            // picks stay.
            RecordingDialogDisplayer.answer = d -> {
                if (!d.getMessage().getClass().getSimpleName().equals("CherryPickingSavePanel")) {
                    return NotifyDescriptor.NO_OPTION;
                }
                Components.<JRadioButton>field(d.getMessage(), "newListRB").doClick();
                Components.<JTextField>field(d.getMessage(), "newListNameTF").setText("picked");
                Components.<javax.swing.JCheckBox>field(d.getMessage(), "clearCB").setSelected(true);
                return d.getOptions()[0];
            };
            toolbar(CherryPickingSaveAction.class, new DataTreeNode(s.dataTree));
            assertEquals("a declined save keeps the picks", List.of(1, 2, 3), picks.getValues());

            TemporaryListsAndQueries.getListsFor(s.entity).addList(List.of(1, 2, 3), "big");
            // Pasting the cut three-value list is declined on the size warning, so the temporary
            // list stays.
            paste(node(root, 3, null), node(root, 2, "big").clipboardCut());
            assertEquals("a declined paste keeps the cut list", true, TemporaryListsAndQueries.getListsFor(s.entity).getListsNames().contains("big"));
        } finally {
            // The preference is removed in finally so that the limit of 2 does not carry over to
            // later tests.
            NbPreferences.forModule(ListsManagementSettings.class).remove(ListsManagementSettings.MAX_LIST_SIZE);
        }
    }
}
