/*
 * Drives the search-by-value actions against an opened Rows fixture and checks the view's mode and
 * shown rows after each step. No action's result is assumed to be immediate: every step polls with
 * Rows.waitFor before the next action. The first search must also be recorded as a temporary query
 * and list before the second search starts. The second search then ends, after clear and show all,
 * back in browse mode with all three rows.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.actions.ClearWorkingQueryAction;
import com.im.ijc.core.api.actions.ExecuteWorkingQueryAction;
import com.im.ijc.core.api.actions.SearchByValueAction;
import com.im.ijc.core.api.actions.SearchByValueAddAction;
import com.im.ijc.core.api.actions.ShowAllDataQueryAction;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.views.ViewMode;
import java.util.List;
import org.junit.Test;

/** Search by value (replace, add); run the working query, clear it, show all; recent queries. */
public class SearchByValueTest extends RowsTestBase {

    @Test
    public void searchByValueRunClearAndShowAll() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.select(r.name, 0);
        r.perform(SearchByValueAction.class);
        // Searching on the selected first name cell must switch to query mode with a working query
        // narrower than all data. The later find of only "b" shows that row 0 of name held b.
        Rows.waitFor("query mode", () -> r.tc.getMode() == ViewMode.QUERY && !r.vs().getResultSet().getWorkingQuery().isAllData());
        r.perform(ExecuteWorkingQueryAction.class);
        Rows.waitFor("found b", () -> r.tc.getMode() == ViewMode.BROWSE && r.shown(r.name).equals(List.of("b")));
        // the search is recorded as a temporary query and list
        Rows.waitFor("recent query", () -> TemporaryListsAndQueries.getQueriesFor(r.tree).getItems().size() == 1);
        // This is a snapshot of the ids shown now. It must equal the values of some recorded
        // temporary list that is not cherry-picking.
        List<Object> foundIds = new java.util.ArrayList<>(r.vs().getIds());
        assertTrue(TemporaryListsAndQueries.getListsFor(r.master).getItems().stream()
                .anyMatch(l -> !l.isCherryPicking() && l.getValues().equals(foundIds)));

        // Only b is shown here, so row 0 is b again. The add variant only needs to reach query
        // mode, because clearing then resets the working query to all data anyway.
        r.select(r.name, 0);
        r.perform(SearchByValueAddAction.class);
        Rows.waitFor("query mode", () -> r.tc.getMode() == ViewMode.QUERY);
        r.perform(ClearWorkingQueryAction.class);
        Rows.waitFor("cleared", () -> r.vs().getResultSet().getWorkingQuery().isAllData());
        r.perform(ShowAllDataQueryAction.class);
        // Show all must restore the unsorted order of all three rows (b, a, c) and leave the view
        // in browse mode.
        Rows.waitFor("all rows", () -> r.shown(r.name).equals(List.of("b", "a", "c")));
        assertTrue(r.tc.getMode() == ViewMode.BROWSE);
    }
}
