/*
 * Checks that performing the module's Reset Windows proxy action, which is looked up from the
 * configuration filesystem, ends up invoking whatever action is registered at the platform's
 * ResetWindowsAction path. The test first registers a counting action at that path. It then
 * performs the proxy on the event thread and expects the counter to reach exactly one.
 */
package com.im.ijc.core.test.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.df.api.friend.commons.IJCLicenses;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractAction;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallableSystemAction;

/** The module's Reset Windows entry runs the platform's reset-windows action. */
public class ResetWindowsTest {

    @Test
    public void resetWindowsRunsThePlatformAction() throws Exception {
        IJCLicenses.setLicensedForTest(true);
        // The platform's action (module org.netbeans.core.windows, not on the test class path),
        // registered where that module registers it.
        AtomicInteger resets = new AtomicInteger();
        FileObject folder = FileUtil.createFolder(FileUtil.getConfigRoot(), "Actions/Window");
        FileObject platformAction = folder.getFileObject("org-netbeans-core-windows-actions-ResetWindowsAction.instance");
        // The file may already exist from a layer or an earlier test, and createData would throw
        // on a duplicate, so it is only created when it is absent.
        if (platformAction == null) {
            platformAction = folder.createData("org-netbeans-core-windows-actions-ResetWindowsAction.instance");
        }
        // The instanceCreate attribute makes config lookups of this .instance file return this
        // object instead of instantiating the named class.
        platformAction.setAttribute("instanceCreate", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resets.incrementAndGet();
            }
        });

        CallableSystemAction reset = FileUtil.getConfigObject(
                "Actions/Window/com-im-ijc-core-api-actions-ResetWindowProxyAction.instance", CallableSystemAction.class);
        assertTrue(reset.isEnabled());
        EventQueue.invokeAndWait(reset::performAction);
        // Running an empty task drains anything the proxy posted back onto the event queue, so the
        // counter is read after that work has run.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(1, resets.get());
    }
}
