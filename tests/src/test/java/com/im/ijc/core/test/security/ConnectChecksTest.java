/*
 * Tests the checks that run when a schema connects: an expired password must be changed, and
 * schema refresh settings are checked against a server on this machine. start runs the two
 * start-up jobs once, so every later connect in the class goes through them. setUp registers
 * RefreshSettings and clears its static URL, so each test decides whether refresh settings exist.
 * Dialogs go through RecordingDialogDisplayer: each test sets its answer function and counts
 * entries in its SHOWN list by title. tearDown stops any server and closes a schema that is still
 * open.
 */
package com.im.ijc.core.test.security;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.DBSchemaCapabilityProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.security.ui.ConfirmUpdatePasswordPanel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JPasswordField;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The checks run when a schema connects (expired password, schema refresh), registered as the program starts them. */
public class ConnectChecksTest {

    /**
     * Each test gets a fresh folder, so the folder name "p" can be reused across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema a test opened; tearDown closes it only while its provider still holds a schema.
     */
    private LocalSchema s;
    /**
     * Set only inside a dialog answer in tryAgainReachesTheServerOnceItAnswers; null in the other
     * tests.
     */
    private HttpServer server;

    /** The schema refresh settings a schema server would give (none here): one base URL on this machine. */
    public static final class RefreshSettings implements DBSchemaCapabilityProvider {

        /**
         * Static and volatile, so a value the test thread writes is visible to whichever thread
         * builds the capabilities.
         */
        static volatile String url;

        @Override
        public Collection<? extends DFCapability> createCapabilities(DBSchema schema) {
            // With no URL the schema gets no SchemaRefreshProperties at all, which is how the
            // password tests run.
            if (url == null) {
                return List.of();
            }
            // The anonymous properties read url at each getBaseUrls call, and always ask for the
            // plain-http warning that the refresh tests count as one "Schema Change" dialog.
            return List.of(new SchemaRefreshProperties() {
                @Override
                public List<String> getBaseUrls() {
                    return List.of(url);
                }

                @Override
                public boolean isHttpWarning() {
                    return true;
                }
            });
        }
    }

    /** The start-up jobs run once, as the program runs them. */
    @BeforeClass
    public static void start() {
        // Each job is looked up as a Runnable instance under Modules/Start and run once for the
        // whole class.
        for (String checker : new String[]{"LoggedUserPasswordExpirationChecker", "SchemaRefreshChecker"}) {
            FileUtil.getConfigObject("Modules/Start/com-im-ijc-core-startup-" + checker + ".instance", Runnable.class).run();
        }
    }

    @Before
    public void setUp() {
        // The URL is reset because it is static and would otherwise leak from an earlier test.
        LocalSchema.services(RefreshSettings.class);
        RefreshSettings.url = null;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // After a cancelled password change the provider holds no schema, and then there is
        // nothing to close.
        if (s != null && s.provider.getState().getSchema() != null) {
            s.close();
        }
    }

    /** A local schema whose user tables say that the current user's password has expired; closed. */
    private File schemaWithExpiredPassword() throws Exception {
        File dir = tmp.newFolder("p");
        s = LocalSchema.create(dir, "s1");
        IJCUserDetailsService users = DIFUtilities.findCapability(s.schema, IJCUserDetailsService.class);
        // The user tables must exist before the current user, found with whoAmI, can have its
        // password expired.
        users.createTables(null);
        users.expirePassword(DIFUtilities.findCapability(s.schema, IJCUserLoginService.class).whoAmI());
        // Closing here means the next connect starts cold and runs the connect checks.
        s.close();
        return dir;
    }

    private static long shown(String title) {
        // Counts dialogs whose title equals the given one exactly; a null title never matches.
        return RecordingDialogDisplayer.SHOWN.stream().filter(d -> title.equals(d.getTitle())).count();
    }

    @Test
    public void expiredPasswordMustBeChangedOnConnect() throws Exception {
        File dir = schemaWithExpiredPassword();
        // Both password fields get the same text so the confirmation matches, then the first
        // option is pressed; every other dialog is answered with OK.
        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() instanceof ConfirmUpdatePasswordPanel) {
                ConfirmUpdatePasswordPanel p = (ConfirmUpdatePasswordPanel) d.getMessage();
                ((JPasswordField) Components.field(p, "newPassword")).setText("n1");
                ((JPasswordField) Components.field(p, "confirmPassword")).setText("n1");
                return Ui.pressFirst(d);
            }
            return NotifyDescriptor.OK_OPTION;
        };
        s = LocalSchema.connect(dir, "s1");
        UpdatePasswordService ups = DIFUtilities.findCapability(s.schema, UpdatePasswordService.class);
        // Polls rather than checking at once, since the change is made from the dialog after
        // connect returns.
        Ui.waitFor(() -> !ups.isMyPasswordExpired(), "the password changed");
        assertEquals(1, shown("Password Change Required"));
        // The stored EXPIRED flag for the current user reads "0" once the change has gone through.
        assertEquals("0", SecurityJobsTest.sql(s, "SELECT EXPIRED FROM IJC_USER WHERE USERNAME = ?",
                DIFUtilities.findCapability(s.schema, IJCUserLoginService.class).whoAmI()));
    }

    @Test
    public void cancellingThePasswordChangeDisconnects() throws Exception {
        File dir = schemaWithExpiredPassword();
        // The second option of the password panel is taken as cancel.
        RecordingDialogDisplayer.answer = d -> d.getMessage() instanceof ConfirmUpdatePasswordPanel ? d.getOptions()[1] : NotifyDescriptor.OK_OPTION;
        // the schema opens, asks and closes again: no open schema to wait for
        DFSchemaProvider provider = LocalSchema.dataObject(dir, "s1").getLookup().lookup(SchemaProviderCookie.class).getSchemaProvider(true);
        // All three must hold together: one prompt shown, no schema held and the provider's lock
        // released.
        Ui.waitFor(() -> shown("Password Change Required") == 1 && provider.getState().getSchema() == null
                && !provider.getLockable().isLocked(), "the schema disconnected");
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for a free port on the loopback address; the socket closes on
        // return, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void schemaRefreshCheckWarnsAboutHttpAndReportsAnUnreachableServer() throws Exception {
        // A port with no listener, so the refresh check cannot reach the server.
        RefreshSettings.url = "http://127.0.0.1:" + freePort() + "/";
        s = LocalSchema.create(tmp.newFolder("p"), "s1");
        Ui.waitFor(() -> RecordingDialogDisplayer.SHOWN.stream()
                .anyMatch(d -> String.valueOf(d.getMessage()).startsWith("Checking the schema for changes failed")), "the error");
        assertEquals(1, shown("Schema Change"));
        assertEquals(1, shown("Network Error"));
        String error = RecordingDialogDisplayer.SHOWN.stream().map(d -> String.valueOf(d.getMessage()))
                .filter(m -> m.startsWith("Checking the schema for changes failed")).findFirst().get();
        // The error text is the assertion message, and it must name the URL that failed.
        assertTrue(error, error.contains(RefreshSettings.url));
    }

    @Test
    public void tryAgainReachesTheServerOnceItAnswers() throws Exception {
        // The same port is used for the URL now and for the server started later.
        int port = freePort();
        RefreshSettings.url = "http://127.0.0.1:" + port + "/";
        AtomicInteger hits = new AtomicInteger();
        RecordingDialogDisplayer.answer = d -> {
            // The server is started on that port before the first option is pressed, so the retry
            // finds it answering.
            if ("Network Error".equals(d.getTitle())) {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                } catch (java.io.IOException ex) {
                    throw new AssertionError(ex);
                }
                server.createContext("/", ex -> {
                    hits.incrementAndGet();
                    // 204 with length -1 sends headers and no body.
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                });
                server.start();
                return Ui.pressFirst(d);
            }
            return NotifyDescriptor.OK_OPTION;
        };
        s = LocalSchema.create(tmp.newFolder("p"), "s1");
        Ui.waitFor(() -> hits.get() > 0, "the server reached");
        // The pause lets any further dialog appear before the counts are checked.
        Thread.sleep(500);
        assertEquals(1, shown("Network Error"));
        assertFalse(Ui.shownMessages(), Ui.shownMessages().contains("Checking the schema for changes failed"));
    }
}
