/*
 * Shared JUnit base for the rows tests: each test assigns r, and the @After hook closes it only
 * when the test got far enough to open it.
 */
package com.im.ijc.core.test.rows;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What every rows test shares: a temporary project folder and the opened schema with its view, closed after the test. */
public abstract class RowsTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Rows r;

    @After
    public void close() throws Exception {
        if (r != null) {
            r.close();
        }
    }
}
