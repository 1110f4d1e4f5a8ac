/*
 * Tests searching from the query window over the QuerySchema data. One test searches on batch text
 * and compound names, turns on the window's Filter and Load all toggles, and moves the search
 * domain between current results, a recorded temporary list and the entire database. It checks the
 * rows found each time, and that no dialog was shown. The other runs the view's show-all action
 * while a query is present and answers the keep-or-clear dialog both ways through
 * RecordingDialogDisplayer. The helpers build terms, run a search and wait for it to execute,
 * press toggles and perform view actions in the view's context.
 */
package com.im.ijc.core.test.query;

import static org.junit.Assert.assertEquals;

import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.ijc.core.api.actions.ExecuteWorkingQueryAction;
import com.im.ijc.core.api.actions.ShowAllDataQueryAction;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.query.QueryTC;
import com.im.ijc.core.query.exec.QueryDomainCombo;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.test.rows.Rows;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

/** Searches from the query window in each domain and with the filter toggles; show all with a query present. */
public class QuerySearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private QuerySchema q;

    @After
    public void close() throws Exception {
        if (q != null) {
            q.close();
        }
    }

    @Test(timeout = 180_000)
    public void searchInEachDomainAndWithTheFilterToggles() throws Exception {
        q = QuerySchema.open(tmp.newFolder("p"));
        q.openQueryWindow();
        // a term on the batches: compounds b and a have an x batch; b also has a y batch
        search(contains(q.txt, "x"), List.of("b", "a"));
        // The ids of b and a from this first search, copied into a list so they can be compared
        // later with search domains and temporary lists.
        List<Object> firstFound = new java.util.ArrayList<>(q.root().getIds());
        // With no toggle on, the batch vertex lists x and y, the two batches of b.
        assertEquals(List.of("x", "y"), q.values(q.batches(), q.txt));
        toggle("Filter");
        // A null query keeps the working query the toggle just changed and runs it again, and b's
        // batches narrow to the matching x.
        search(null, List.of("b", "a"));
        assertEquals("filtered batches of b", List.of("x"), q.values(q.batches(), q.txt));
        toggle("Load all");
        // With Load all on as well, the batch vertex holds the matching batch of both found
        // compounds: x of b and x of a.
        search(null, List.of("b", "a"));
        assertEquals("filtered batches of all found", List.of("x", "x"), q.values(q.batches(), q.txt));

        JComboBox<?> domain = Components.awt(() -> Components.all(QueryTC.getInstance(), QueryDomainCombo.class).get(0));
        // Choosing the result set itself as the domain limits the next search to b and a; the wait
        // runs until that domain has values.
        Components.awt(() -> { domain.setSelectedItem(q.rs()); return null; }); // current results: b, a
        Rows.waitFor("current results", () -> q.rs().getSearchDomain().getValues() != null);
        // Names containing a or c belong to a and c, but only a lies in the domain of b and a.
        search(or(contains(q.name, "a"), contains(q.name, "c")), List.of("a"));
        Components.awt(() -> null); // the domain combo is rebuilt for the new rows ...
        // Waits until background work has released the result set before its domain is read.
        Rows.waitFor("idle", () -> !q.rs().getLockable().isLocked());
        assertEquals("... and keeps the results it was chosen on", firstFound, q.rs().getSearchDomain().getValues());
        // each search was recorded as a temporary list: the first one (b, a) is the next domain
        TemporaryList first = TemporaryListsAndQueries.getListsFor(q.compound).getItems().stream()
                .filter(l -> !l.isCherryPicking() && l.getValues().equals(firstFound)).findFirst().get();
        // Of the compound's temporary lists, the one that is not cherry-picking and holds the
        // first search's ids becomes the domain.
        Components.awt(() -> { domain.setSelectedItem(first); return null; });
        Rows.waitFor("list domain", () -> firstFound.equals(q.rs().getSearchDomain().getValues()));
        // Inside the domain of b and a, names with b or c leave only b.
        search(or(contains(q.name, "b"), contains(q.name, "c")), List.of("b"));
        Components.awt(() -> { domain.setSelectedIndex(0); return null; }); // entire database
        Rows.waitFor("entire database", () -> q.rs().getSearchDomain().getValues() == null);
        // The null query reuses b-or-c, now over all four compounds, so b and c are found.
        search(null, List.of("b", "c"));
        // Another empty Components.awt call before the dialog check, as after the domain search
        // above.
        Components.awt(() -> null);
        assertEquals("no error (e.g. from the view's twin toggles)", List.of(), RecordingDialogDisplayer.SHOWN);
    }

    @Test(timeout = 120_000)
    public void showAllWithAQueryAsksToKeepOrClearIt() throws Exception {
        q = QuerySchema.open(tmp.newFolder("p"));
        DFTermExpression b = contains(q.name, "b");
        // The query b is set and then executed through the view's action, and the wait runs until
        // the root holds only b.
        q.setWorkingQuery(b);
        perform(ExecuteWorkingQueryAction.class);
        Rows.waitFor("found b", () -> q.values(q.root(), q.name).equals(List.of("b")));
        // Each round answers with the button whose text is the bundle message for the key: keep
        // first, then clear.
        for (String answer : new String[]{"LBL_KeepWorkingQuery", "LBL_ClearWorkingQuery"}) {
            int shown = RecordingDialogDisplayer.SHOWN.size();
            String text = NbBundle.getMessage(ShowAllDataQueryAction.class, answer);
            // The answer hook picks that JButton from the dialog's options; findFirst().get()
            // throws if no option carries the text.
            RecordingDialogDisplayer.answer = d -> List.of(d.getOptions()).stream()
                    .filter(o -> o instanceof JButton && text.equals(((JButton) o).getText())).findFirst().get();
            perform(ShowAllDataQueryAction.class);
            // The count taken before the action tells when exactly one new dialog has been
            // recorded; the class of its message names the confirm panel.
            Rows.waitFor("asked", () -> RecordingDialogDisplayer.SHOWN.size() == shown + 1);
            NotifyDescriptor d = RecordingDialogDisplayer.SHOWN.get(shown);
            assertEquals("ShowAllClearQueryConfirmPanel", d.getMessage().getClass().getSimpleName());
            // Either answer shows all four compounds. Keep leaves the working query equal to b,
            // and clear makes it the all-data query.
            Rows.waitFor(answer, () -> q.root().getSize() == 4 && !q.rs().getLockable().isLocked()
                    && (answer.startsWith("LBL_Clear") ? q.rs().getWorkingQuery().isAllData() : q.rs().getWorkingQuery().equals(b)));
        }
        // Exactly two dialogs are recorded, one per answer.
        assertEquals(2, RecordingDialogDisplayer.SHOWN.size());
    }

    /**
     * A CONTAINS term on the field with the value, passing null where the other test passes an
     * options map.
     */
    private DFTermExpression contains(com.im.df.api.ddl.DFField f, String value) {
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.CONTAINS, f, null, value);
    }

    private DFTermExpression or(DFTermExpression... terms) {
        return DFTermsFactory.createExprAndOr(Operators.OR, List.of(terms), null);
    }

    /** Sets the working query (if given) and presses the query window's Search button; waits for the rows found. */
    private void search(DFTermExpression query, List<String> found) throws Exception {
        if (query != null) {
            q.setWorkingQuery(query);
        }
        // Counts lastExecutedQuery changes, so the wait needs at least one run after the click and
        // does not accept matching rows left over from an earlier search.
        java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();
        java.beans.PropertyChangeListener l = e -> {
            if ("lastExecutedQuery".equals(e.getPropertyName())) {
                runs.incrementAndGet();
            }
        };
        // The listener is added before the click and removed in finally, so it never outlives this
        // search.
        q.rs().addPropertyChangeListener(l);
        try {
            // The click is made only after the button reports it is enabled.
            Rows.waitFor("search on", () -> Components.awt(() -> q.button("Search").isEnabled()));
            Components.awt(() -> { q.button("Search").doClick(); return null; });
            Rows.waitFor("found " + found, () -> runs.get() > 0 && !q.rs().getLockable().isLocked()
                    && q.values(q.root(), q.name).equals(found));
        } finally {
            q.rs().removePropertyChangeListener(l);
        }
    }

    /** Presses the query window's toggle button (by its tooltip); waits for its flag in the working query. */
    private void toggle(String tooltip) throws Exception {
        // The wait compares by identity: it ends once the working query is a different object and
        // the result set is unlocked.
        DFTermExpression before = q.rs().getWorkingQuery();
        Components.awt(() -> { q.button(tooltip).doClick(); return null; });
        Rows.waitFor(tooltip, () -> q.rs().getWorkingQuery() != before && !q.rs().getLockable().isLocked());
    }

    /** Runs the view toolbar's action in the view's context, once it is enabled. */
    private void perform(Class<? extends SystemAction> type) throws Exception {
        // Builds the action's context-aware instance over the view's activated nodes, so it is
        // enabled and runs for those nodes. The cast means only NodeAction types work here.
        javax.swing.Action a = Components.awt(() -> ((NodeAction) SystemAction.get(type))
                .createContextAwareInstance(Lookups.fixed((Object[]) q.tc.getActivatedNodes())));
        Rows.waitFor(type.getSimpleName() + " enabled", () -> Components.awt(a::isEnabled));
        // The event's source is the view window.
        Components.awt(() -> { a.actionPerformed(new java.awt.event.ActionEvent(q.tc, 0, null)); return null; });
    }
}
