/*
 * Checks that reloading shows rows added after the view opened, that hiding rows removes them from
 * the result set but not from the database, and that stopping a query ends it while it is blocked
 * on a table lock held by another connection.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFResultSet;
import com.im.df.impl.db.DBEntity;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.JdbcAccess;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Reload data, hide rows from the result, stop a query. */
public class ReloadHideRowsTest extends RowsTestBase {

    @Test
    public void reloadShowsNewRowsAndHideKeepsThemInTheDatabase() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.insert(r.master, Map.of(r.name.getId(), "d"));
        r.select(r.name, 0);
        r.perform("ReloadDataAction");
        // "d" was inserted after the view opened and stays hidden until the reload, which appends
        // it after b, a, c.
        Rows.waitFor("reloaded", () -> r.shown(r.name).equals(List.of("b", "a", "c", "d")));
        r.select(r.name, 0, 1);
        r.perform("RemoveRowsFromResultSetAction");
        Rows.waitFor("hidden", () -> r.shown(r.name).equals(List.of("c", "d")));
        // Four rows remain in the table, so the hide only changed the view's result set.
        assertEquals(4, r.ls.schema.getDataProvider().getEntityDataProvider(r.master).getRowCount(DFEnvironmentRO.DEV_NULL));
        // no query runs: nothing to stop
        assertFalse(r.enabled("StopQueryAction"));
    }

    @Test(timeout = 90_000)
    public void stopEndsAQueryWaitingForAnotherUsersLock() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.insert(r.master, Map.of(r.name.getId(), "d"));
        // The result set is captured before the reload so the test can later poll whether its
        // query is still running.
        DFResultSet rs = r.vs().getResultSet();
        r.select(r.name, 0);
        try (Connection other = ((JdbcAccess) r.ls.schema).getDataSource().getConnection();
                Statement st = other.createStatement()) {
            // With autocommit off, the exclusive lock holds until commit, which keeps the reload
            // query waiting long enough to be stopped.
            other.setAutoCommit(false);
            st.execute("LOCK TABLE " + ((DBSchema) r.ls.schema).qualified(((DBEntity) r.master).getTableName()) + " IN EXCLUSIVE MODE");
            r.perform("ReloadDataAction"); // its query waits for the lock
            Rows.waitFor("query running", () -> r.enabled("StopQueryAction"));
            r.perform("StopQueryAction");
            assertFalse(r.enabled("StopQueryAction")); // the stop is pending
            // Releasing the lock lets the stopped query return so that its running flag can clear.
            other.commit();
        }
        Rows.waitFor("query ended", () -> !rs.isQueryRunning());
        assertEquals(List.of("b", "a", "c"), r.shown(r.name)); // the stopped query's rows ("d") are not shown
    }
}
