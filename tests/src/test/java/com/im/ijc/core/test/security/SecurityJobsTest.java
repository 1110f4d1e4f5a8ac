/*
 * Drives the security features end to end through their real actions, panels and dialogs against a
 * fresh local schema made in a temporary folder for each test. Dialogs are answered by swapping
 * the lambda in RecordingDialogDisplayer.answer before each action, and results are read back
 * either from the schema's own database tables through sql or from the items' capabilities. Most
 * outcomes appear asynchronously, so each step polls with Ui.waitFor rather than asserting at
 * once. tearDown closes the schema editor window and then the schema, in that order, and only if
 * each is still open.
 */
package com.im.ijc.core.test.security;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.commons.sharing.Roles;
import com.im.ijc.core.api.actions.ConfigureSecurityAction;
import com.im.ijc.core.api.actions.GiveOwnershipAction;
import com.im.ijc.core.api.actions.ShareAction;
import com.im.ijc.core.api.actions.UpdatePasswordAction;
import com.im.ijc.core.ds.FieldNode;
import com.im.ijc.core.ds.SecurityConfigurationPanel;
import com.im.ijc.core.nodes.ScriptNode;
import com.im.ijc.core.nodes.ViewNode;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.GiveOwnershipPanel;
import com.im.ijc.core.ui.SchemaEditorTopComponent;
import com.im.ijc.core.ui.SharingPanel;
import com.im.ijc.security.ui.ConfirmUpdatePasswordPanel;
import com.im.ijc.security.ui.UserPanel;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Users and sharing: security settings, own password, current users, share and give ownership. */
public class SecurityJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema under test; reassigned when a test reconnects, so tearDown always closes the
     * latest connection.
     */
    private LocalSchema s;

    @Before
    public void setUp() throws Exception {
        LocalSchema.services();
        s = LocalSchema.create(tmp.newFolder("p"), "s1");
    }

    @After
    public void tearDown() throws Exception {
        // The editor window must be closed on the event thread before the schema itself is closed.
        SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.schema);
        if (tc != null) {
            EventQueue.invokeAndWait(tc::close);
        }
        // A test may already have closed the schema, so it is closed only while the provider still
        // holds one.
        if (s.provider.getState().getSchema() != null) {
            s.close();
        }
    }

    /**
     * The login name of the current session, used as the expected first user and as the key into
     * IJC_USER.
     */
    private String me() {
        return DIFUtilities.findCapability(s.schema, IJCUserLoginService.class).whoAmI();
    }

    private IJCUserDetailsService users() {
        return DIFUtilities.findCapability(s.schema, IJCUserDetailsService.class);
    }

    /** The first column of the first row of the query in the schema's database, or null. */
    static String sql(LocalSchema s, String query, Object... params) throws Exception {
        // The connection comes straight from the schema's data source, bypassing the schema API,
        // and both it and the statement are closed on exit.
        try (Connection c = ((DBSchema) s.schema).getDataSource().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * The saved policy's description, or null both when no row exists and when the query fails, so
     * waitFor can poll it for both the saved and the deleted states.
     */
    private String policy() {
        try {
            return sql(s, "SELECT DESCRIPTION FROM IJC_SECURITY_POLICY WHERE SCHEMA_ID = ?", s.schema.getId());
        } catch (Exception ex) {
            return null; // no policy table yet
        }
    }

    private String storedPassword() throws Exception {
        return sql(s, "SELECT PASSWORD FROM IJC_USER WHERE USERNAME = ?", me());
    }

    @Test
    public void configureSecurityCreatesUsersAndSavesThenDeletesThePolicy() throws Exception {
        // The security page opens in the schema editor asynchronously, so the panel is searched
        // for repeatedly until the editor exists and contains one.
        Components.perform(ConfigureSecurityAction.class, s.dataObject.getNodeDelegate());
        AtomicReference<SecurityConfigurationPanel> found = new AtomicReference<>();
        Ui.waitFor(() -> {
            SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.schema);
            List<SecurityConfigurationPanel> l = tc == null ? List.of() : Components.all(tc, SecurityConfigurationPanel.class);
            found.set(l.isEmpty() ? null : l.get(0));
            return found.get() != null;
        }, "the security page of the schema editor");
        SecurityConfigurationPanel scp = found.get();

        // user management: create the user tables, then add a user with a role
        EventQueue.invokeAndWait(() -> ((JButton) Components.field(scp, "createTablesButton")).doClick());
        Ui.waitFor(() -> !Components.all(scp, UserPanel.class).isEmpty(), "the user panel");
        UserPanel up = Components.all(scp, UserPanel.class).get(0);
        EventQueue.invokeAndWait(() -> {
            ((JTextField) Components.field(up, "nameField")).setText("bob");
            ((JPasswordField) Components.field(up, "passwordField")).setText("pw");
            List<JCheckBox> roles = Components.field(up, "roleBoxes");
            // Index 2 of the role boxes is the one the next assertion expects to be stored as the
            // EDIT_DATA authority.
            roles.get(2).setSelected(true);
            ((JButton) Components.field(up, "addButton")).doClick();
        });
        // IJC_USER.ROLES holds the granted authorities joined by commas, so a single role is
        // stored as one authority with no separator.
        assertEquals(Roles.EDIT_DATA.getAuthority(), sql(s, "SELECT ROLES FROM IJC_USER WHERE USERNAME = ?", "bob"));
        // The schema's creator holds all three roles, stored in the order ADMIN, EDIT_SCHEMA,
        // EDIT_DATA.
        assertEquals(Roles.ADMIN.getAuthority() + "," + Roles.EDIT_SCHEMA.getAuthority() + "," + Roles.EDIT_DATA.getAuthority(),
                sql(s, "SELECT ROLES FROM IJC_USER WHERE USERNAME = ?", me()));

        // the policy: pick the first template and save it, then pick the default entry to delete it
        JComboBox<?> templates = Components.field(scp, "templatesCombo");
        Object editor = Components.field(scp, "configEditorP");
        // The editor panel is shown as the message of a dialog, so the answer picks the template
        // on it before confirming; every other dialog gets its first button.
        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() == editor) {
                // Index 2 is the template whose saved description and policy text are checked
                // below.
                templates.setSelectedIndex(2);
                return NotifyDescriptor.OK_OPTION;
            }
            return Ui.pressFirst(d);
        };
        EventQueue.invokeAndWait(() -> ((JButton) Components.field(scp, "editB")).doClick());
        Ui.waitFor(() -> policy() != null, "the policy saved");
        assertEquals("Users of the schema's user tables", policy());
        // The stored policy text must name the user-tables source chosen by the template.
        String text = sql(s, "SELECT POLICY FROM IJC_SECURITY_POLICY WHERE SCHEMA_ID = ?", s.schema.getId());
        assertTrue(text, text.contains("schema-user-tables"));

        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() == editor) {
                // Index 1 is the default entry; saving it removes the policy row, so policy()
                // returns to null.
                templates.setSelectedIndex(1);
                return NotifyDescriptor.OK_OPTION;
            }
            return Ui.pressFirst(d);
        };
        EventQueue.invokeAndWait(() -> ((JButton) Components.field(scp, "editB")).doClick());
        Ui.waitFor(() -> policy() == null, "the policy deleted");
    }

    /** Answers the password dialogs with the old and new password. */
    private static void answerPassword(String oldPassword, String newPassword) {
        // The confirm field always gets the new password, so a rejection can only come from the
        // old password; any other dialog, such as an error message, is acknowledged with OK.
        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() instanceof ConfirmUpdatePasswordPanel) {
                ConfirmUpdatePasswordPanel p = (ConfirmUpdatePasswordPanel) d.getMessage();
                ((JPasswordField) Components.field(p, "oldPassword")).setText(oldPassword);
                ((JPasswordField) Components.field(p, "newPassword")).setText(newPassword);
                ((JPasswordField) Components.field(p, "confirmPassword")).setText(newPassword);
                return Ui.pressFirst(d);
            }
            return NotifyDescriptor.OK_OPTION;
        };
    }

    private static long errors(String text) {
        // Counts every dialog recorded so far whose message text contains the given text, so the
        // count accumulates across the whole test.
        return RecordingDialogDisplayer.SHOWN.stream().filter(d -> String.valueOf(d.getMessage()).contains(text)).count();
    }

    @Test
    public void changeOwnPasswordAndAWrongOldPasswordGetsTheMessage() throws Exception {
        Node node = s.dataObject.getNodeDelegate();
        // the local schema's user has the connection's (empty) password
        answerPassword("", "s3cret");
        Components.perform(UpdatePasswordAction.class, node);
        // storedPassword throws a checked exception, which a BooleanSupplier cannot, so a failed
        // query counts as not yet stored.
        Ui.waitFor(() -> {
            try {
                return storedPassword() != null;
            } catch (Exception ex) {
                return false;
            }
        }, "the new password stored");
        // Kept to show that the wrong-password attempt leaves the stored value unchanged and that
        // the third attempt replaces it.
        String first = storedPassword();

        answerPassword("wrong", "other");
        Components.perform(UpdatePasswordAction.class, node);
        // Exactly one error dialog is expected; the stored password is then compared to prove
        // nothing was written.
        Ui.waitFor(() -> errors("The current password is not correct.") == 1, "the wrong password message");
        assertEquals(first, storedPassword());

        answerPassword("s3cret", "n2");
        Components.perform(UpdatePasswordAction.class, node);
        Ui.waitFor(() -> {
            try {
                return !first.equals(storedPassword());
            } catch (Exception ex) {
                return false;
            }
        }, "the second password stored");
        // Still one after the third change, so the correct old password produced no further error.
        assertEquals(1, errors("The current password is not correct."));
    }

    @Test
    public void currentUsersWindowListsTheSchemaUsersMarksTheCurrentOneAndDisconnectsAnother() throws Exception {
        // The user tables are created through the service directly, with no dialog, before a
        // second user with only EDIT_DATA is added.
        users().createTables(null);
        users().addUser("bob", "pw", List.of(Roles.EDIT_DATA));
        // the schema node is selected in the projects window, then the window is opened from the menu
        Node schemaNode = s.dataObject.getNodeDelegate();
        // An ad hoc component carries the schema node as its activated nodes; requestActive makes
        // it the active component, so the schema becomes the global selection that the menu action
        // sees.
        TopComponent projects = new TopComponent();
        EventQueue.invokeAndWait(() -> {
            projects.setActivatedNodes(new Node[]{schemaNode});
            projects.open();
            projects.requestActive();
        });
        // The action is taken from its registration in the system filesystem, as the menu would,
        // rather than being constructed.
        Action open = FileUtil.getConfigObject("Actions/Window/com-im-ijc-core-api-actions-UserListAction.instance", Action.class);
        EventQueue.invokeAndWait(() -> open.actionPerformed(new ActionEvent(this, 0, "")));
        // get() fails the test outright if no window of that class was opened.
        TopComponent window = TopComponent.getRegistry().getOpened().stream()
                .filter(tc -> tc.getClass().getSimpleName().equals("UserListTopComponent")).findFirst().get();
        Node root = ((ExplorerManager.Provider) window).getExplorerManager().getRootContext();
        // The current user is listed first and the second user next.
        List<String> expected = new ArrayList<>(List.of(me(), "bob"));
        Ui.waitFor(() -> names(root).equals(expected), "the users listed: " + names(root));
        // The current user's node is marked in its HTML name: it starts with the plain login name
        // but is not equal to it, whereas an unconnected user's HTML name is just the name.
        Node current = root.getChildren().getNodes(true)[0];
        Node other = root.getChildren().getNodes(true)[1];
        assertNotEquals(me(), current.getHtmlDisplayName());
        assertTrue(current.getHtmlDisplayName(), current.getHtmlDisplayName().startsWith(me()));
        assertEquals("bob", other.getHtmlDisplayName());
        // The first popup action, the one used below to disconnect, is disabled on the current
        // user's own node.
        assertFalse(current.getActions(false)[0].isEnabled());

        // bob opens the schema too (another program: a session of the same schema as another database user)
        DFSchemaProvider bobs = bobsSession();
        try {
            // The list reflects the new session only after a refresh.
            EventQueue.invokeAndWait(() -> ((JButton) Components.field(window, "btnRefresh")).doClick());
            // Being connected shows as the second node's HTML name no longer equalling the plain
            // name.
            Ui.waitFor(() -> names(root).equals(expected) && !"bob".equals(root.getChildren().getNodes(true)[1].getHtmlDisplayName()),
                    "bob connected");
            Action disconnect = root.getChildren().getNodes(true)[1].getActions(false)[0];
            // The action runs on the event thread; its enabled state is checked there too.
            EventQueue.invokeAndWait(() -> {
                assertTrue(disconnect.isEnabled());
                disconnect.actionPerformed(new ActionEvent(this, 0, ""));
            });
            // The disconnect ends the other session, which shows as its provider no longer holding
            // a schema.
            Ui.waitFor(() -> bobs.getState().getSchema() == null, "bob's program closing the schema");
            Ui.waitFor(() -> names(root).equals(expected) && "bob".equals(root.getChildren().getNodes(true)[1].getHtmlDisplayName()),
                    "bob no longer connected");
        } finally {
            // If the disconnect did not close the other session, it is closed here under a lock so
            // it does not outlive the test.
            if (bobs.getState().getSchema() != null) {
                DFLock lock = bobs.getLockable().obtainLock("close");
                bobs.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
                lock.release();
            }
        }
        EventQueue.invokeAndWait(window::close);
    }

    /** The schema opened by bob's program: the same database, signed in as the database user bob. */
    private DFSchemaProvider bobsSession() {
        // Same database URL, database schema name and schema id as the current session, so the
        // second provider opens this very schema, signing in as the database user bob.
        DBSchema mine = (DBSchema) s.schema;
        Properties props = new Properties();
        props.setProperty("database.url", ((BaseDataSource) mine.getDataSource()).getUrl());
        props.setProperty("database.username", "bob");
        props.setProperty("database.schema", mine.getDBSchemaName());
        props.setProperty("schema.id", mine.getId());
        // Properties are served from memory, and rewriteProperties does nothing, so opening writes
        // no settings anywhere.
        DFSchemaProvider p = DBImplSchemaProvider.createSchemaProvider(new DBImplSchemaProvider.PropsProvider() {
            @Override
            public Properties readProperties() {
                return props;
            }

            @Override
            public void rewriteProperties(Properties propsToWrite, List<String> propsToClear) {
            }
        });
        // One proceedToNextState call under an open lock must reach a state holding the schema;
        // otherwise the returned result's message becomes the failure text. The lock is released
        // even on failure.
        DFLock lock = p.getLockable().obtainLock("open");
        try {
            assertTrue(p.proceedToNextState(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock)).getMessage(), p.getState().getSchema() != null);
        } finally {
            lock.release();
        }
        return p;
    }

    /**
     * Node display names in their list order; passing true to getNodes asks the children for their
     * complete result.
     */
    private static List<String> names(Node root) {
        List<String> names = new ArrayList<>();
        for (Node n : root.getChildren().getNodes(true)) {
            names.add(n.getDisplayName());
        }
        return names;
    }

    /** A data tree with a form view, a schema script, a list and a calculated field of the entity, and the data tree's result set. */
    private List<Object> userItems() {
        List<Object> made = new ArrayList<>();
        s.withLock(env -> {
            // The first matching entity new type gets its name and creates the entity that the
            // data tree, list and field are built on.
            List<DFNewType<DFEntity>> std = DIFUtilities.findAllAppropriateNewTypes(s.schema.getEntities().getNewTypes(),
                    false, new Class[]{DBEntityCapability.class}, new Class[]{StructureEntityCapability.class, SqlEntityCapability.class});
            ((DFNewTypeWellKnownOptions.SingleDFItem) std.get(0).getOptions()).setNewDFItemNameSafe("Compounds");
            DFEntity e = std.get(0).create(env).iterator().next();
            DFDataTree dt = DFDataTrees.createDataTree(e, "Compounds", env);
            DFNewType<DFView> vnt = DIFUtilities.findAppropriateNewType(dt.getViews().getNewTypes(), false,
                    "IJC_Default_Implementation_v1_FormView");
            ((DFNewTypeWellKnownOptions.SingleDFItem) vnt.getOptions()).setNewDFItemName("Form 1");
            made.add(vnt.create(env).iterator().next());
            DFNewType<DFScript> snt = s.schema.getScripts().getNewTypes().get(0);
            ((DFNewTypeWellKnownOptions.SingleDFItem) snt.getOptions()).setNewDFItemName("init");
            made.add(snt.create(env).iterator().next());
            DFNewType<DFList> lnt = e.getLists().getNewTypes().get(0);
            DFNewTypeWellKnownOptions.NewList lo = (DFNewTypeWellKnownOptions.NewList) lnt.getOptions();
            lo.setNewDFItemName("L1");
            // A permanent list over the entity's id field holding the ids 1 and 2.
            lo.setField(e.getIdField());
            lo.setValues(List.of(1, 2));
            made.add(lnt.create(env).iterator().next());
            DFNewType<DFField> cnt = DIFUtilities.findAllAppropriateNewTypes(e.getFields().getNewTypes(), false,
                    new Class[]{DFFieldCalculatedCapability.class}, new Class[0]).get(0);
            DFNewTypeWellKnownOptions.NewCTField co = (DFNewTypeWellKnownOptions.NewCTField) cnt.getOptions();
            co.setNewDFItemName("Twice");
            // A calculated field whose value is twice the id, so id 2 gives 4.
            co.setFormulaSync("ID * 2");
            made.add(cnt.create(env).iterator().next());
            made.add(dt.getDefaultResultSet(true, env));
        });
        return made;
    }

    @Test
    public void shareAViewAScriptAListAndAFieldAndGiveThemToAnotherUser() throws Exception {
        users().createTables(null);
        users().addUser("bob", "pw", List.of(Roles.EDIT_DATA));
        List<Object> items = userItems();
        DFView view = (DFView) items.get(0);
        DFScript script = (DFScript) items.get(1);
        DFList list = (DFList) items.get(2);
        DFField field = (DFField) items.get(3);
        // the list's node of the lists window (made by its permanent-lists folder)
        Constructor<?> permList = Class.forName("com.im.ijc.core.lists.nodes.PermanentItemNodes$PermList")
                .getDeclaredConstructor(DFList.class, DFResultSet.class);
        permList.setAccessible(true);
        Node[] nodes = {new ViewNode(view, view.getDataTree().getViews()), new ScriptNode(script),
            (Node) permList.newInstance(list, items.get(4)), new FieldNode(field)};

        // The sharing panel is set to shared, and every role checkbox is set so that only the one
        // labelled with the EDIT_DATA authority stays checked.
        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() instanceof SharingPanel) {
                SharingPanel p = (SharingPanel) d.getMessage();
                ((JRadioButton) Components.field(p, "sharedRB")).doClick();
                for (JCheckBox cb : Components.all(p, JCheckBox.class)) {
                    cb.setSelected(Roles.EDIT_DATA.getAuthority().equals(cb.getText()));
                }
            }
            return NotifyDescriptor.OK_OPTION;
        };
        Components.perform(ShareAction.class, nodes);
        // The expected sharing is a single granted privilege for EDIT_DATA, and all four items
        // must reach it.
        DFSharing editData = new DFSharing(List.of(new GrantedSharingPrivilege(Roles.EDIT_DATA.getAuthority())));
        Ui.waitFor(() -> editData.equals(sharing(view)) && editData.equals(sharing(script)) && editData.equals(sharing(list))
                && editData.equals(sharing(field)),
                "the items shared");

        RecordingDialogDisplayer.answer = d -> {
            if (d.getMessage() instanceof GiveOwnershipPanel) {
                JList<?> users = Components.field(d.getMessage(), "userList");
                // Index 0 of the user list is the entry the following wait expects to be the
                // second user.
                users.setSelectedIndex(0);
            }
            return NotifyDescriptor.OK_OPTION;
        };
        Components.perform(GiveOwnershipAction.class, nodes);
        Ui.waitFor(() -> "bob".equals(DIFUtilities.getOwnerUsername(view)) && "bob".equals(DIFUtilities.getOwnerUsername(script))
                && "bob".equals(DIFUtilities.getOwnerUsername(list)) && "bob".equals(DIFUtilities.getOwnerUsername(field)),
                "the items given to bob");
        // Once given away, the view no longer offers the owner capability to the current user, and
        // the script reports it is not owned.
        assertNull(DIFUtilities.findCapability(view, DFSharedObjectOwnerCapability.class));
        assertFalse(DIFUtilities.amIOwner(script));

        // stored in the schema: after reconnecting, the items are bob's and still shared
        s.close();
        s = LocalSchema.connect(s.projectDir, "s1");
        // Only one script, data tree, view and list were created, so index 0 finds each; the field
        // is found by name because the entity has other fields too.
        DFItem script2 = s.schema.getScripts().getItems().get(0);
        DFItem view2 = s.schema.getDataTrees().getItems().get(0).getViews().getItems().get(0);
        assertEquals("bob", DIFUtilities.getOwnerUsername(script2));
        assertEquals("bob", DIFUtilities.getOwnerUsername(view2));
        assertEquals(editData, sharing(view2));
        DFItem list2 = s.schema.getEntities().getItems().get(0).getLists().getItems().get(0);
        assertEquals("bob", DIFUtilities.getOwnerUsername(list2));
        assertEquals(editData, sharing(list2));
        DFItem field2 = s.schema.getEntities().getItems().get(0).getFields().findItemByName("Twice");
        assertEquals("bob", DIFUtilities.getOwnerUsername(field2));
        assertEquals(editData, sharing(field2));
        assertNull(DIFUtilities.findCapability(script2, DFSharedObjectOwnerCapability.class));
    }

    private static DFSharing sharing(DFItem item) {
        return DIFUtilities.findCapability(item, DFSharedObjectCapability.class).getSharing(null);
    }
}
