/*
 * Runs the start-up Runnables registered under Modules/Start, plus two start-up dialogs, with
 * dialogs recorded and answered by RecordingDialogDisplayer and a licence always present. Each
 * test adjusts system properties or preferences beforehand and checks the recorded dialogs,
 * settings or opened projects afterwards. System properties are copied in setUp and restored after
 * each test, because the tests change java.version, netbeans.user and netbeans.home.
 */
package com.im.ijc.core.test.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.core.api.actions.ShowLicenseManagerAction;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.startup.Installer;
import com.im.ijc.core.startup.NetworkCheckPanel;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.ModulePreferences;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.sun.net.httpserver.HttpServer;
import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.Lookups;

/** The start-up jobs, behind the licence check. */
public class StartupJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A copy of every system property taken in setUp, so the values set by a test are put back
     * afterwards.
     */
    private final java.util.Properties savedProperties = new java.util.Properties();

    @Before
    public void setUp() {
        // Dialogs are recorded instead of shown, and preferences are held by the test's own
        // implementation; reset clears dialogs recorded by earlier tests.
        MockServices.setServices(RecordingDialogDisplayer.class, ModulePreferences.class);
        RecordingDialogDisplayer.reset();
        IJCLicenses.setLicensedForTest(true);
        savedProperties.putAll(System.getProperties());
    }

    @After
    public void restoreProperties() {
        System.setProperties(savedProperties);
    }

    /**
     * Looks the job up among the registered start-up Runnables by its exact class name, so
     * registration is tested too; an unregistered job fails with an AssertionError.
     */
    private static Runnable startJob(String className) {
        return Lookups.forPath("Modules/Start").lookupAll(Runnable.class).stream()
                .filter(r -> r.getClass().getName().equals(className)).findFirst()
                .orElseThrow(() -> new AssertionError(className + " is not registered in Modules/Start"));
    }

    @Test
    public void newerJavaGetsTheIncompatibleVersionMessage() {
        // A version string the checker must reject; it must show exactly one error dialog carrying
        // the bundle's incompatible-version message.
        System.setProperty("java.version", "21-ea");
        startJob("com.im.ijc.core.startup.JavaVersionChecker").run();
        assertEquals(1, RecordingDialogDisplayer.SHOWN.size());
        NotifyDescriptor shown = RecordingDialogDisplayer.SHOWN.get(0);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, shown.getMessageType());
        assertEquals(NbBundle.getMessage(Installer.class, "MSG_IncompatibleJavaVersion"), shown.getMessage());
    }

    @Test
    public void settingsAreImportedFromThePreviousUserDir() throws Exception {
        // Two sibling user directories: the new empty one, and the old one prepared below with a
        // preference, a favourite file and an open-project entry for the import to carry over.
        File current = tmp.newFolder("ijc_2");
        File old = tmp.newFolder("ijc_1");
        File prefs = new File(old, "config/Preferences/com/im/ijc/core.properties");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), (ConfirmationsSettings.NEVER_WARN_ON_WIDGET_AUTOBIND + "=true\n").getBytes(StandardCharsets.UTF_8));
        // nanoTime keeps the favourite's name unique, so finding it afterwards proves it was
        // imported rather than already present.
        String favourite = "imported" + System.nanoTime() + ".txt";
        File sfsFile = new File(old, "config/Favorites/" + favourite);
        sfsFile.getParentFile().mkdirs();
        sfsFile.createNewFile();
        File project = tmp.newFolder("project");
        new File(project, ".config").mkdir();
        File openProjects = new File(old, "config/Preferences/org/netbeans/modules/projectui.properties");
        openProjects.getParentFile().mkdirs();
        Files.write(openProjects.toPath(), ("openProjectsURLs.0=" + project.toURI() + "\n").getBytes(StandardCharsets.UTF_8));
        // The setting starts false and the done marker is removed, so the import runs again and
        // its effect is visible.
        ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(false);
        NbPreferences.forModule(Class.forName("com.im.ijc.core.startup.ImportUserDir")).remove("ImportUserDir.importDone");
        System.setProperty("netbeans.user", current.getPath());
        System.setProperty("netbeans.home", tmp.newFolder("install", "platform").getPath());
        // The import question is a Confirmation answered YES; any other dialog is acknowledged
        // with OK.
        RecordingDialogDisplayer.answer = d -> d instanceof NotifyDescriptor.Confirmation
                ? NotifyDescriptor.YES_OPTION : NotifyDescriptor.OK_OPTION;

        startJob("com.im.ijc.core.startup.Installer").run();

        assertTrue("the import question", RecordingDialogDisplayer.SHOWN.stream().anyMatch(d -> d instanceof NotifyDescriptor.Confirmation));
        assertTrue(ConfirmationsSettings.getNeverWarnOnWidgetAutoBind());
        assertNotNull(FileUtil.getConfigFile("Favorites/" + favourite));
        Project[] open = OpenProjects.getDefault().openProjects().get();
        // Opened projects are closed before the assertions, so a failed check still leaves none
        // open.
        OpenProjects.getDefault().close(open);
        assertEquals(1, open.length);
        assertEquals(project, FileUtil.toFile(open[0].getProjectDirectory()));
    }

    @Test
    public void failedNetworkCheckShowsItsDialog() throws Exception {
        AtomicInteger probes = new AtomicInteger();
        // Port 0 lets the system pick a free port; every request is counted and answered 503 with
        // no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            probes.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            NbPreferences.forModule(NetworkCheckPanel.class).remove("showNextTime");
            // On the dialog for this URL the first checkbox is ticked before closing, which should
            // clear the showNextTime preference.
            RecordingDialogDisplayer.answer = d -> {
                if (d.getMessage() instanceof NetworkCheckPanel && url.equals(Components.field(d.getMessage(), "urlToCheck"))) {
                    Components.all((JComponent) d.getMessage(), JCheckBox.class).get(0).setSelected(true);
                }
                return NotifyDescriptor.CLOSED_OPTION;
            };
            NetworkCheckPanel.checkConnection(url);
            Optional<NotifyDescriptor> dialog = Optional.empty();
            // The check runs in the background, so the recorded dialogs are polled every 100 ms
            // for up to 70 s.
            for (int i = 0; i < 700 && !dialog.isPresent(); i++) {
                Thread.sleep(100);
                dialog = RecordingDialogDisplayer.SHOWN.stream()
                        .filter(d -> d.getMessage() instanceof NetworkCheckPanel && url.equals(Components.field(d.getMessage(), "urlToCheck"))).findFirst();
            }
            assertTrue("the no-network dialog", dialog.isPresent());
            // An empty task on the event queue lets pending event-thread work, such as the
            // dialog's close handling, finish before the probe count and preference are asserted.
            EventQueue.invokeAndWait(() -> { });
            // The URL must be probed exactly three times before the failure dialog appears.
            assertEquals(3, probes.get());
            assertEquals(NbBundle.getMessage(NetworkCheckPanel.class, "NetworkCheckPanel.msg.Connection_to_internet_failed"), dialog.get().getTitle());
            assertFalse("not shown next time", NbPreferences.forModule(NetworkCheckPanel.class).getBoolean("showNextTime", true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void licenceManagerFromTheNoLicenceDialogShowsNoLicence() throws Exception {
        // the no-licence dialog as the start shows it; its default button opens the licence manager
        Method noLicenceDialog = Class.forName("com.im.ijc.core.startup.ExpiredLicensePanel").getMethod("showDialog", String.class, boolean.class);
        noLicenceDialog.setAccessible(true);
        RecordingDialogDisplayer.answer = d -> d.getMessage().getClass().getSimpleName().equals("ExpiredLicensePanel")
                ? ((DialogDescriptor) d).getOptions()[0] : NotifyDescriptor.CLOSED_OPTION;
        EventQueue.invokeAndWait(() -> {
            try {
                // Invoked on the event thread with a null receiver because the method is static.
                noLicenceDialog.invoke(null, NbBundle.getMessage(Installer.class, "MSG_NoLicense"), true);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        });
        List<NotifyDescriptor> shown = RecordingDialogDisplayer.SHOWN;
        // Two dialogs: the no-licence one and then the licence manager, whose title and label are
        // checked.
        assertEquals(2, shown.size());
        assertEquals(NbBundle.getMessage(ShowLicenseManagerAction.class, "DESC_LicenseManager"), shown.get(1).getTitle());
        assertTrue(Components.all((JComponent) shown.get(1).getMessage(), JLabel.class).stream()
                .anyMatch(l -> "No licences are installed.".equals(l.getText())));
    }
}
