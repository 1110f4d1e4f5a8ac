/*
 * Tests the query window's builder tree. One test opens a schema through Rows, sets a working
 * query on its view and checks that the tree renders the term. The others use QuerySchema to build
 * a query with right-click menus and typed values while watching the validity marks. They also
 * delete a field that terms use and switch an OR to AND through the tree's cell editor, checking
 * the working query string and the rows found. The helpers find rows by rendered label text, read
 * row icons, open menus on rows and type values into term widgets.
 */
package com.im.ijc.core.test.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.ijc.core.query.QueryTC;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.rows.Rows;
import java.util.HashMap;
import java.util.List;
import javax.swing.JTree;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallableSystemAction;

/** The query window opens for the active view's data tree and shows its working query; its builder makes queries. */
public class QueryWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Rows r;
    private QuerySchema q;

    /**
     * Only the Rows test sets r, so the query window is closed here for that test alone;
     * QuerySchema.close closes it for the other tests.
     */
    @After
    public void close() throws Exception {
        if (r != null) {
            Components.awt(() -> QueryTC.getInstance().close());
            r.close();
        }
        if (q != null) {
            q.close();
        }
    }

    @Test
    public void queryWindowShowsTheWorkingQuery() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        // The working query is set under a lock on the result set, released in finally, before the
        // query window is opened.
        com.im.commons.progress.DFLock lock = r.vs().getResultSet().getLockable().obtainLock("test");
        try {
            r.vs().getResultSet().setWorkingQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.CONTAINS, r.name, new HashMap<>(), "b"),
                    com.im.commons.progress.EnvUtils.createRWFromRO(com.im.commons.progress.DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
        Components.awt(() -> { r.tc.requestActive(); return null; });
        // The action is looked up by its layer path after the view was asked to become active.
        CallableSystemAction show = FileUtil.getConfigObject(
                "Actions/Window/com-im-ijc-core-api-actions-ShowQueryAction.instance", CallableSystemAction.class);
        Components.awt(() -> { show.performAction(); return null; });
        Rows.waitFor("query panel", () -> Components.awt(() -> !Components.all(QueryTC.getInstance(), JTree.class).isEmpty()));
        JTree tree = Components.awt(() -> Components.all(QueryTC.getInstance(), JTree.class).get(0));
        // Expands every row and renders each to text: a JLabel's text, or the joined texts of the
        // labels inside a container. The rows are joined with '|', and the wait passes once the
        // text holds the term.
        Rows.waitFor("term shown", () -> Components.awt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < tree.getRowCount(); i++) {
                java.awt.Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(i).getLastPathComponent(), false, true, true, i, false);
                all.append(c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : Components.all((java.awt.Container) c, javax.swing.JLabel.class).stream().map(javax.swing.JLabel::getText).reduce("", String::concat)).append('|');
            }
            return all.toString().contains("Name contains b");
        }));
        assertTrue(QueryTC.getInstance().isOpened());
    }

    @Test(timeout = 180_000)
    public void termsOnTextNumberAndStructureCombinedNestedAndDeleted() throws Exception {
        q = QuerySchema.open(tmp.newFolder("p"));
        q.openQueryWindow();
        Components.awt(() -> {
            // Right-clicks the empty-query label and adds a term on Name through the menu.
            javax.swing.JLabel empty = Components.all(QueryTC.getInstance(), javax.swing.JLabel.class).stream()
                    .filter(l -> "The query is empty.".equals(l.getText())).findFirst().get();
            QuerySchema.click(QuerySchema.rightClick(empty, 5, 5), "Add Field", "Name");
            return null;
        });
        JTree tree = Components.awt(() -> Components.all(QueryTC.getInstance(), JTree.class).get(0));
        // a term without its value is invalid: its row shows the error mark and the search stays off
        Rows.waitFor("invalid", () -> Components.awt(() -> mark(tree, "Name contains").equals("red-cross") && !q.button("Search").isEnabled()));
        // Typing b completes the term, which the green tick then marks as valid.
        Components.awt(() -> { type(tree, "b"); return null; });
        Rows.waitFor("valid", () -> Components.awt(() -> mark(tree, "Name contains b").equals("green-tick")));
        // Each addTo right-clicks a row by its label, follows a menu path and types the new term's
        // value. The top AND becomes OR, an AND group nested in it gets Num 7 and Name a, and then
        // Mol c1ccccc1 and Name c are added at the top.
        addTo(tree, "AND (in Compound)", null, "Change to OR");
        addTo(tree, "OR (in Compound)", null, "Add AND");
        addTo(tree, "AND", "7", "Add Field", "Num");
        addTo(tree, "AND", "a", "Add Field", "Name");
        addTo(tree, "OR (in Compound)", "c1ccccc1", "Add Field", "Mol");
        addTo(tree, "OR (in Compound)", "c", "Add Field", "Name");
        // Waits for the c term to reach the working query before the delete, so that its row is
        // present.
        Rows.waitFor("term c", () -> q.rs().getWorkingQuery().toString().contains("'c'"));
        // Deleting the Name c row leaves b OR (7 AND a) OR the Mol substructure.
        addTo(tree, "Name contains c", null, "Delete");
        String built = "(Name contains 'b' OR (Num = '7' AND Name contains 'a') OR Mol substructure 'c1ccccc1')";
        // If the wait times out, assertEquals reports the expected and actual strings instead of
        // the bare timeout.
        try {
            Rows.waitFor("query built", () -> q.rs().getWorkingQuery().toString().equals(built));
        } catch (AssertionError e) {
            assertEquals(built, q.rs().getWorkingQuery().toString());
        }
        Rows.waitFor("search on", () -> Components.awt(() -> q.button("Search").isEnabled()));
        Components.awt(() -> { q.button("Search").doClick(); return null; });
        // b matches by name, a by Num 7 together with name a, and d because its Mol holds the
        // c1ccccc1 ring; c (CCCC) matches none of the terms.
        Rows.waitFor("found", () -> q.values(q.root(), q.name).equals(List.of("b", "a", "d")));
    }

    @Test(timeout = 120_000)
    public void deletedFieldTakesEveryTermOnItOutOfTheQuery() throws Exception {
        q = QuerySchema.open(tmp.newFolder("p"));
        // Three terms: two on Num (5 and 7) and one on Name.
        q.setWorkingQuery(DFTermsFactory.createExprAndOr(Operators.OR, List.of(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, q.num, null, 5),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, q.num, null, 7),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.CONTAINS, q.name, null, "c")), null));
        q.openQueryWindow();
        JTree tree = Components.awt(() -> Components.all(QueryTC.getInstance(), JTree.class).get(0));
        // Ready when the tree is showing with three children under its root, one per term.
        Rows.waitFor("terms shown", () -> Components.awt(() -> tree.isShowing() && tree.getModel().getChildCount(tree.getModel().getRoot()) == 3));
        // Removes Num from the schema under a lock; the wait below expects both Num terms gone and
        // the Name term kept.
        q.ls.withLock(env -> q.compound.getFields().remove(q.num, true, env));
        Rows.waitFor("terms on Num gone", () -> q.rs().getWorkingQuery().toString().equals("(Name contains 'c')"));
    }

    @Test(timeout = 120_000)
    public void operatorPickedInTheBuilderChangesTheWorkingQuery() throws Exception {
        q = QuerySchema.open(tmp.newFolder("p"));
        q.setWorkingQuery(DFTermsFactory.createExprAndOr(Operators.OR, List.of(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, q.num, null, 5),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.CONTAINS, q.name, null, "c")), null));
        q.openQueryWindow();
        JTree tree = Components.awt(() -> Components.all(QueryTC.getInstance(), JTree.class).get(0));
        Rows.waitFor("terms shown", () -> Components.awt(() -> tree.isShowing() && tree.getModel().getChildCount(tree.getModel().getRoot()) == 2));
        Components.awt(() -> {
            // Takes the editor component for the root row, whose first combo box holds the
            // operator; selecting AND turns the OR into AND.
            java.awt.Component editor = tree.getCellEditor().getTreeCellEditorComponent(tree, tree.getModel().getRoot(), true, true, false, 0);
            Components.all((java.awt.Container) editor, javax.swing.JComboBox.class).get(0).setSelectedItem(Operators.AND);
            return null;
        });
        Rows.waitFor("AND", () -> q.rs().getWorkingQuery().toString().equals("(Num = '5' AND Name contains 'c')"));
    }

    /** The validity mark (icon name) the builder shows on the term's row. */
    private static String mark(JTree tree, String row) {
        // A missing row gives a null icon. A null or unmatched icon is returned as its
        // String.valueOf text, so the callers' waits keep polling until the expected mark appears.
        int i = rowOf(tree, row);
        javax.swing.Icon icon = i < 0 ? null : ((javax.swing.JLabel) renderer(tree, i)).getIcon();
        // Matches by identity against the image loaded from each icon's resource path.
        for (String name : new String[]{"red-cross", "green-tick"}) {
            if (icon instanceof javax.swing.ImageIcon && ((javax.swing.ImageIcon) icon).getImage()
                    == org.openide.util.ImageUtilities.loadImage("com/im/df/resources/icons/" + name + ".gif")) {
                return name;
            }
        }
        return String.valueOf(icon);
    }

    /** Right-clicks the builder's row with the text, clicks the menu item and types the new term's value (if any). */
    private static void addTo(JTree tree, String row, String value, String... item) throws Exception {
        // Waits for the row's label, then in one pass counts the rows and right-clicks 5 pixels in
        // from the row's left edge at mid-height.
        Rows.waitFor("row " + row, () -> Components.awt(() -> rowOf(tree, row) >= 0));
        int rows = Components.awt(() -> {
            java.awt.Rectangle b = tree.getRowBounds(rowOf(tree, row));
            int before = tree.getRowCount();
            QuerySchema.click(QuerySchema.rightClick(tree, b.x + 5, b.y + b.height / 2), item);
            return before;
        });
        if (value != null) {
            // the new term's row is there before its value is typed
            Rows.waitFor("new term", () -> Components.awt(() -> tree.getRowCount() > rows));
            Components.awt(() -> {
                type(tree, value);
                return null;
            });
        }
    }

    /**
     * Index of the first row whose rendered JLabel text equals the text exactly, or -1. Rows
     * rendered as other components never match.
     */
    private static int rowOf(JTree tree, String text) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            java.awt.Component c = renderer(tree, i);
            if (c instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) c).getText())) {
                return i;
            }
        }
        return -1;
    }

    private static java.awt.Component renderer(JTree tree, int row) {
        // Renders the row unselected, without focus and as a non-leaf, using its real expansion
        // state.
        return tree.getCellRenderer().getTreeCellRendererComponent(tree,
                tree.getPathForRow(row).getLastPathComponent(), false, tree.isExpanded(row), false, row, false);
    }

    /** Types the value into the widget of the term just added (the row the builder is editing). */
    private static void type(JTree tree, String value) {
        // Uses the path being edited. When there is none, it walks back from the last row to the
        // nearest row not rendered as a plain JLabel and takes that row as the last term's widget.
        javax.swing.tree.TreePath p = tree.getEditingPath();
        for (int i = tree.getRowCount() - 1; p == null; i--) { // no longer editing: the last term's widget
            p = renderer(tree, i) instanceof javax.swing.JLabel ? null : tree.getPathForRow(i);
        }
        // The row is rendered as selected and focused, and the first text field in that component
        // receives the value.
        java.awt.Component w = tree.getCellRenderer().getTreeCellRendererComponent(tree, p.getLastPathComponent(),
                true, true, true, tree.getRowForPath(p), false);
        Components.all((java.awt.Container) w, javax.swing.JTextField.class).get(0).setText(value);
    }
}
