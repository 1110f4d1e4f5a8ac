/*
 * Tests the application start without a licence. The test finds the startup Installer among the
 * Runnables registered under Modules/Start and runs it. It checks the layer's toolbar and Data
 * menu entries and the tooltip dismiss delay set by the start. It then waits up to 30 s for the
 * recorded exit and checks that an error dialog was shown.
 */
package com.im.ijc.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.friend.commons.IJCLicenses;
import java.util.concurrent.TimeUnit;
import javax.swing.ToolTipManager;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.util.lookup.Lookups;

/** The start, as users start it: the module's start runs, the licence check shows its dialog and the program exits. */
public class StartTest {

    @Before
    public void setUp() {
        MockServices.setServices(RecordingDialogDisplayer.class, RecordingLifecycleManager.class);
        RecordingDialogDisplayer.reset();
        // Licence off, unlike LocalSchema.services, so that the start takes the path where the
        // licence check fails.
        IJCLicenses.setLicensedForTest(false);
    }

    @Test
    public void startWithoutLicenceShowsTheDialogAndExits() throws Exception {
        assertNotNull("toolbar configuration", FileUtil.getConfigFile("Toolbars/IJCStandard.xml"));
        assertTrue("the module's Data menu", FileUtil.getConfigFile("Menu/Data").getChildren().length > 0);
        // Matched by its exact class name among the Runnables in the Modules/Start folder; if none
        // matches, the test fails with an AssertionError.
        Runnable installer = Lookups.forPath("Modules/Start").lookupAll(Runnable.class).stream()
                .filter(r -> r.getClass().getName().equals("com.im.ijc.core.startup.Installer"))
                .findFirst().orElseThrow(() -> new AssertionError("Installer is not registered in Modules/Start"));
        installer.run();
        // Checked right after the installer runs and before waiting for the exit, so the delay
        // must already be set by then.
        assertEquals(7000, ToolTipManager.sharedInstance().getDismissDelay());
        // The exit can come later from another thread; await returns false if the latch is not
        // released within 30 s.
        assertTrue("the program exits", RecordingLifecycleManager.exited.await(30, TimeUnit.SECONDS));
        assertTrue("no-licence dialog and exit message", RecordingDialogDisplayer.SHOWN.stream()
                .anyMatch(d -> d.getMessageType() == NotifyDescriptor.ERROR_MESSAGE));
    }
}
