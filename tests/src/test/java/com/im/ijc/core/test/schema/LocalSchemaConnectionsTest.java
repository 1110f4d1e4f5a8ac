/*
 * Exercises local project schemas end to end through the platform's UI layer. Projects are opened
 * through OpenProjects, schema nodes come from the project's logical view, and actions run from
 * node popups, with dialog answers scripted in RecordingDialogDisplayer.answer. Most changes are
 * not immediate, so the tests poll with Schemas.waitFor on the provider state, its lock or files
 * on disk. setUp registers the test clipboard before each test, and closeProjects closes every
 * open project afterward, so each test starts with no projects open.
 */
package com.im.ijc.core.test.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFItem;
import com.im.ijc.core.api.actions.ConnectSchemaAction;
import com.im.ijc.core.api.actions.DeleteSchemaAction;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.actions.EditSchemaConnectionSettingsAction;
import com.im.ijc.core.api.actions.ValidateSchemaAction;
import com.im.ijc.core.api.actions.ZipLocalSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.DefaultSchemaSelector;
import com.im.ijc.core.ui.SimpleCreateProjectPanel;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Set;
import java.util.zip.ZipFile;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.NotifyDescriptor;
import org.openide.loaders.TemplateWizard;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** Projects and their local schemas, in the project's embedded database: made, connected, renamed, deleted, edited, zipped and validated. */
public class LocalSchemaConnectionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The platform's clipboard (the core module of the platform offers one in the default Lookup). */
    public static final class TestClipboard extends Clipboard {
        /**
         * The name passed to Clipboard is only its label. Copied data lives in the instance found
         * later through the default Lookup.
         */
        public TestClipboard() {
            super("test");
        }
    }

    @Before
    public void setUp() {
        // The clipboard is passed by class to LocalSchema.services.
        // closingSchemaClearsItsDataFromTheClipboard later looks it up in the default Lookup.
        LocalSchema.services(TestClipboard.class);
    }

    @After
    public void closeProjects() {
        // This also closes the main project set by createProjectAndChooseItsSchema, so no schema
        // node from one test remains open in the next.
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
    }

    /**
     * Builds the project's logical view and polls until a child with the given name exists, then
     * returns that child. The children are not assumed to be present at once.
     */
    private static Node schemaNode(Project project, String name) throws Exception {
        Node root = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        Schemas.waitFor("node " + name, () -> root.getChildren().findChild(name) != null);
        return root.getChildren().findChild(name);
    }

    private static DFSchemaProvider provider(Node node) {
        // The provider is read afresh on every call, so each poll sees the node's current provider
        // and state.
        return node.getLookup().lookup(SchemaProviderCookie.class).getSchemaProvider(false);
    }

    private static void waitConnected(Node node) throws Exception {
        // Connected requires both a schema in the state and no held lock. Waiting for the schema
        // alone could return while connection work still holds the lock.
        Schemas.waitFor("connected", () -> provider(node).getState().getSchema() != null && !provider(node).getLockable().isLocked());
    }

    @Test
    public void createProjectAndChooseItsSchema() throws Exception {
        File parent = tmp.newFolder("projects");
        // Answers the create-project panel with the parent folder and the name p1, choosing its
        // first option. Every other dialog gets OK.
        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() instanceof SimpleCreateProjectPanel) {
                SimpleCreateProjectPanel p = (SimpleCreateProjectPanel) d.getMessage();
                ((JTextField) Components.field(p, "projectDirTF")).setText(parent.getPath());
                ((JTextField) Components.field(p, "projectNameTF")).setText("p1");
                return d.getOptions()[0];
            }
            return NotifyDescriptor.OK_OPTION;
        };
        // The selector is built, and its buttons clicked, on the event thread through Schemas.edt.
        DefaultSchemaSelector selector = Schemas.edt(() -> new DefaultSchemaSelector(false));
        Schemas.edt(() -> {
            ((JButton) Components.field(selector, "createNewProjectButton")).doClick();
            return null;
        });
        // The new project must be the folder p1 inside parent, hold a .config directory and become
        // the main project.
        File dir = new File(parent, "p1");
        assertTrue(new File(dir, ".config").isDirectory());
        assertEquals(dir, new File(OpenProjects.getDefault().getMainProject().getProjectDirectory().getPath()));

        // Schema s1 is made directly in the folder and closed. Then all projects are closed, so
        // the open-project button really has to open one.
        LocalSchema.create(dir, "s1").close();
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        // The chooser answer is armed before the click because the click is what shows the
        // chooser. Its ready check is always true here.
        answerFileChooser(dir, () -> true);
        Schemas.edt(() -> {
            ((JButton) Components.field(selector, "openProjectButton")).doClick();
            return null;
        });
        // Exactly one project must be open after the chooser picked dir.
        assertEquals(1, OpenProjects.getDefault().getOpenProjects().length);
        // A second selector, placed in a frame. With one open project holding one schema, it is
        // expected to choose s1 by itself and connect it.
        DefaultSchemaSelector chooser = Schemas.edt(() -> {
            DefaultSchemaSelector s = new DefaultSchemaSelector(false);
            new JFrame().add(s);
            return s;
        });
        Schemas.waitFor("the only schema chosen and connected",
                () -> chooser.getSelectedSchemaProvider() != null && chooser.isValidSelector());
        assertEquals("s1", chooser.getSelectedSchemaProvider().getDataObject().getName());
        assertNotNull(chooser.getSelectedSchemaProvider().getSchemaProvider(false).getState().getSchema());
    }

    @Test
    public void newLocalSchemaThroughTheWizard() throws Exception {
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);
        // the project's connections listed first, as the project tree lists them
        project.getLookup().lookup(LogicalViewProvider.class).createLogicalView().getChildren().getNodes(true);
        TemplateWizard w = Schemas.wizard("LocalSchema.ijs", project);
        Set<?> created = Schemas.nameAndFinish(w, "local1");
        // One schema made by the wizard yields two created objects. Its file must mark it local
        // with database.local set to "true".
        assertEquals(2, created.size());
        assertEquals("true", Schemas.ijs(dir, "local1").getProperty("database.local"));
        Node node = schemaNode(project, "local1");
        waitConnected(node);
        assertEquals("local1", provider(node).getState().getSchema().getName());

        // the same name again is refused with the wizard's own message
        TemplateWizard again = Schemas.wizard("LocalSchema.ijs", project);
        // nameAndFinish must throw an IOException whose message names the clashing schema. Getting
        // past it fails the test with an AssertionError, which the catch does not swallow.
        try {
            Schemas.nameAndFinish(again, "local1");
            throw new AssertionError("name clash not refused");
        } catch (java.io.IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("local1"));
        }
    }

    @Test
    public void schemaNodeShowsStateAndConnectsAndDisconnects() throws Exception {
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1").close();
        Project project = Schemas.openProject(dir);
        Node node = schemaNode(project, "s1");
        // A freshly opened project leaves the schema in its initial state. The display name
        // captured then is the baseline the connected name must differ from.
        Schemas.waitFor("closed", () -> provider(node).getState().isInitial());
        String closed = node.getHtmlDisplayName();
        Schemas.popup(node, ConnectSchemaAction.class);
        waitConnected(node);
        String connected = node.getHtmlDisplayName();
        // The user name comes from the schema's login capability. The connected display name must
        // contain it as well as s1.
        String user = com.im.df.api.util.DIFUtilities.findCapability(provider(node).getState().getSchema(),
                com.im.df.api.capabilities.IJCUserLoginService.class).whoAmI();
        assertTrue(closed + " / " + connected, !closed.equals(connected) && connected.contains("s1") && connected.contains(user));
        Schemas.popup(node, DisconnectSchemaAction.class);
        Schemas.waitFor("disconnected", () -> provider(node).getState().isInitial());
        assertNull(provider(node).getState().getSchema());
        // Disconnecting must restore exactly the display name shown before connecting.
        assertEquals(closed, node.getHtmlDisplayName());
    }

    @Test
    public void renameClosedSchemaRenamesItsFiles() throws Exception {
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1").close();
        Node node = schemaNode(Schemas.openProject(dir), "s1");
        // Renaming the node happens on the event thread. The .ijs file and the folder of the same
        // name under .config must both follow, with no s1.ijs left behind.
        Schemas.edt(() -> {
            node.setName("renamed");
            return null;
        });
        assertTrue(new File(dir, ".config/renamed.ijs").isFile());
        assertTrue(new File(dir, ".config/renamed").isDirectory());
        assertFalse(new File(dir, ".config/s1.ijs").exists());
        // Connecting afresh by the new name shows that the schema's own name changed, not just its
        // files.
        LocalSchema again = LocalSchema.connect(dir, "renamed");
        assertEquals("renamed", again.schema.getName());
        again.close();
    }

    @Test
    public void deleteLocalSchemaRemovesItsFiles() throws Exception {
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1");
        Node node = schemaNode(Schemas.openProject(dir), "s1");
        // The delete confirmation is answered with its first option. Both the .ijs file and its
        // folder must then disappear.
        RecordingDialogDisplayer.answer = d -> d.getOptions()[0];
        Schemas.popup(node, DeleteSchemaAction.class);
        Schemas.waitFor("files deleted", () -> !new File(dir, ".config/s1.ijs").exists() && !new File(dir, ".config/s1").exists());
    }

    @Test
    public void editConnectionSettingsRewritesTheSchemaFile() throws Exception {
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1").close();
        Node node = schemaNode(Schemas.openProject(dir), "s1");
        // schema.autoconnect starts unset in the file made by LocalSchema.create.
        assertNull(Schemas.ijs(dir, "s1").getProperty("schema.autoconnect"));
        // The settings dialog is answered by ticking its autoConnectCB check box and pressing OK.
        RecordingDialogDisplayer.answer = d -> {
            ((JCheckBox) Components.field(d.getMessage(), "autoConnectCB")).setSelected(true);
            return NotifyDescriptor.OK_OPTION;
        };
        Schemas.popup(node, EditSchemaConnectionSettingsAction.class);
        // A read that throws counts as "not yet saved", and the wait simply tries again.
        Schemas.waitFor("settings saved", () -> {
            try {
                return "true".equals(Schemas.ijs(dir, "s1").getProperty("schema.autoconnect"));
            } catch (Exception ex) {
                return false;
            }
        });
        // Rewriting the settings must keep database.local as "true".
        assertEquals("true", Schemas.ijs(dir, "s1").getProperty("database.local"));
    }

    @Test
    public void zipLocalSchema() throws Exception {
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1");
        Node node = schemaNode(Schemas.openProject(dir), "s1");
        // The chooser is given the name s1, but the test expects s1.zip in the temporary root, so
        // the action is relied on to add the extension.
        File zip = new File(tmp.getRoot(), "s1.zip");
        // the schema is closed for zipping; the user picks the file once it is
        answerFileChooser(new File(tmp.getRoot(), "s1"),
                () -> provider(node).getState().isInitial() && !provider(node).getLockable().isLocked());
        Schemas.popup(node, ZipLocalSchemaAction.class);
        // A ZipFile opens only once its central directory, written at the end of the archive, is
        // readable. So the wait does not stop at a partly written file.
        Schemas.waitFor("zip written", () -> {
            try (ZipFile z = new ZipFile(zip)) {
                return true;
            } catch (java.io.IOException ex) {
                return false;
            }
        });
        try (ZipFile z = new ZipFile(zip)) {
            // The archive must hold the schema file, a readme.txt and at least one entry under
            // .config/s1/db/.
            assertNotNull(z.getEntry(".config/s1.ijs"));
            assertNotNull(z.getEntry("readme.txt"));
            assertTrue(z.stream().anyMatch(e -> e.getName().startsWith(".config/s1/db/")));
        }
        // After zipping, the schema is expected to connect again by itself.
        waitConnected(node);
    }

    /** The user picks the file in the next file chooser shown. */
    private static void answerFileChooser(File choice, java.util.function.BooleanSupplier ready) {
        // A separate thread is needed because the chooser's dialog is modal and blocks the code
        // that shows it. The answer therefore has to come from elsewhere.
        new Thread(() -> {
            try {
                // Polls until a chooser is showing and the caller's extra condition holds. In
                // zipLocalSchema that condition delays the answer until the schema is closed and
                // unlocked.
                Schemas.waitFor("file chooser", () -> chooser() != null && ready.getAsBoolean());
                // Selecting and approving run on the event thread, as Swing components require.
                SwingUtilities.invokeLater(() -> {
                    JFileChooser fc = chooser();
                    fc.setSelectedFile(choice);
                    fc.approveSelection();
                });
            } catch (Exception ex) {
                // The error ends only this background thread. The test notices through its own
                // later wait for the file or project.
                throw new AssertionError(ex);
            }
        }).start();
    }

    /**
     * Returns the first JFileChooser inside the first showing window that holds one, or null when
     * none is showing. The inner loop returns on its first element.
     */
    private static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                for (JFileChooser fc : Components.all(w, JFileChooser.class)) {
                    return fc;
                }
            }
        }
        return null;
    }

    @Test
    public void validateSchemaFile() throws Exception {
        // Runs the startup Runnable under Modules/Start whose class name contains
        // SchemaFileValidator, so it is in effect before the validate action runs.
        Lookups.forPath("Modules/Start").lookupAll(Runnable.class).stream()
                .filter(r -> r.getClass().getName().contains("SchemaFileValidator")).forEach(Runnable::run);
        File dir = tmp.newFolder("p");
        LocalSchema.create(dir, "s1").close();
        Node node = schemaNode(Schemas.openProject(dir), "s1");
        Schemas.popup(node, ValidateSchemaAction.class);
        // The last recorded dialog is the validation result. The well-formed schema file must give
        // an information message, and its text is shown if not.
        NotifyDescriptor shown = RecordingDialogDisplayer.SHOWN.get(RecordingDialogDisplayer.SHOWN.size() - 1);
        assertEquals(String.valueOf(shown.getMessage()), NotifyDescriptor.INFORMATION_MESSAGE, shown.getMessageType());

        // Overwriting the schema file with non-XML text must turn the next result into an error
        // message.
        java.nio.file.Files.writeString(new File(dir, ".config/s1.ijs").toPath(), "not xml");
        Schemas.popup(node, ValidateSchemaAction.class);
        shown = RecordingDialogDisplayer.SHOWN.get(RecordingDialogDisplayer.SHOWN.size() - 1);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, shown.getMessageType());
    }

    @Test
    public void closingSchemaClearsItsDataFromTheClipboard() throws Exception {
        File dir = tmp.newFolder("p");
        // The schema is left open so that closing it afterwards is what clears the clipboard.
        LocalSchema s = LocalSchema.create(dir, "s1");
        Clipboard cb = Lookup.getDefault().lookup(Clipboard.class);
        DataFlavor flavor = new DataFlavor(DFItem.class, "item");
        // The clipboard gets a transferable offering one DFItem flavor whose data is this open
        // schema.
        cb.setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return s.schema;
            }
        }, null);
        s.close();
        // After the close, the clipboard contents are expected to offer no flavors at all.
        Schemas.waitFor("clipboard cleared", () -> cb.getContents(null).getTransferDataFlavors().length == 0);
    }
}
