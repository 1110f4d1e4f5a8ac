/*
 * Exercises schemas stored in a PostgreSQL server through the same project nodes, wizards and
 * popup actions as the local tests, using JDBC directly to prepare and inspect the server. setUp
 * empties the server's public schema before each test, so table checks see only what that test
 * made. If no server answers, setUp skips the test unless the environment requires the server.
 * Wizards are driven step by step through Schemas: fill the database step, advance, then name or
 * pick the schema and finish. Dialogs are answered through RecordingDialogDisplayer, and every
 * state change is polled for, since none is assumed to be immediate.
 */
package com.im.ijc.core.test.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.actions.ConnectSchemaAction;
import com.im.ijc.core.api.actions.DeleteSchemaAction;
import com.im.ijc.core.api.actions.RenameDFSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Assume;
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

/**
 * Schemas made, connected (and their errors), renamed and erased in the PostgreSQL server of this
 * machine (127.0.0.1, role and database "ijctest"). Skipped when no server answers, unless IJC_TEST_PG=required.
 */
public class RemoteSchemaConnectionsTest {

    /**
     * These values are shared by the JDBC checks, the data-source properties and every wizard form
     * filled below.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/ijctest";
    static final String USER = "ijctest";
    static final String PASSWORD = "ijctest";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Dropping public with CASCADE and recreating it removes every table left by earlier
        // tests, without needing to know their names.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
        } catch (SQLException ex) {
            // assumeTrue throws when IJC_TEST_PG is not "required", so JUnit marks the test
            // skipped. When it is required, the SQL error is rethrown and the test fails.
            Assume.assumeTrue("no PostgreSQL server at " + URL + ": " + ex.getMessage(), "required".equals(System.getenv("IJC_TEST_PG")));
            throw ex;
        }
        // Services are registered only once the server is known to answer, so a skipped test does
        // no setup.
        LocalSchema.services();
    }

    @After
    public void closeProjects() {
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
    }

    /**
     * Lists the lower-cased names of ordinary tables in public through JDBC metadata, on a new
     * connection each call. Lower-casing lets the startsWith("compounds") check match however the
     * server stored the name.
     */
    private static List<String> tables() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
                ResultSet rs = c.getMetaData().getTables(null, "public", "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        return names;
    }

    /** An empty schema in the server, made as the new-schema wizard makes it; returns its id. */
    private static String createInServer(String name) {
        Properties props = new Properties();
        props.setProperty("database.url", URL);
        props.setProperty("database.username", USER);
        props.setProperty("database.password", PASSWORD);
        // The data source is chosen by DataSourceFactory from the same database.url,
        // database.username and database.password keys that the schema files use. The returned id
        // is what the wizard step later selects.
        BaseDataSource ds = DataSourceFactory.findDataSourceFactory(props).createDataSource(props);
        return new DBSchemaPersistence(AbstractDatabasePlatform.create(ds)).createEmptySchema(null, name, null, null, DFEnvironmentRO.DEV_NULL);
    }

    private static Node schemaNode(Project project, String name) throws Exception {
        Node root = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        Schemas.waitFor("node " + name, () -> root.getChildren().findChild(name) != null);
        return root.getChildren().findChild(name);
    }

    private static DFSchemaProvider provider(Node node) {
        return node.getLookup().lookup(SchemaProviderCookie.class).getSchemaProvider(false);
    }

    private static void waitConnected(Node node) throws Exception {
        // Connected requires both a schema in the state and no held lock, so no test acts while
        // connection work still holds it.
        Schemas.waitFor("connected", () -> provider(node).getState().getSchema() != null && !provider(node).getLockable().isLocked());
    }

    /** Fills the database step (the data source's form) like a user: URL, login, remember them. */
    private static void fillDatabaseStep(JComponent step, String password) throws Exception {
        Schemas.edt(() -> {
            // The form is found by its simple class name among all of the step's components. A
            // missing form fails with an AssertionError rather than a null.
            JComponent form = Components.all(step, JComponent.class).stream()
                    .filter(c -> c.getClass().getSimpleName().equals("BaseDataSourceCustomizer")).findFirst()
                    .orElseThrow(() -> new AssertionError("no data source form"));
            ((JTextField) Components.field(form, "urlTF")).setText(URL);
            ((JTextField) Components.field(form, "usernameTF")).setText(USER);
            ((JPasswordField) Components.field(form, "passwordTF")).setText(password);
            ((JCheckBox) Components.field(step, "rememberPassword")).setSelected(true);
            return null;
        });
    }

    @Test
    public void newSchemaInPostgreSQLThroughTheWizard() throws Exception {
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);
        // The wizard must write the URL into pg1.ijs and create framework tables in the emptied
        // server.
        newSchemaThroughTheWizard(project, "pg1");
        assertEquals(URL, Schemas.ijs(dir, "pg1").getProperty("database.url"));
        assertFalse("framework tables in the server", tables().isEmpty());
        Node node = schemaNode(project, "pg1");
        waitConnected(node);
        assertEquals("pg1", provider(node).getState().getSchema().getName());
    }

    @Test
    public void connectExistingSchemaThroughBothWizards() throws Exception {
        // The schema exists in the server before any project refers to it. Both wizards must then
        // find and connect it.
        String id = createInServer("existing");
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);

        TemplateWizard w = Schemas.wizard("ConnectPostgreSQLSchema.ijs", project);
        fillDatabaseStep(Schemas.step(w), PASSWORD);
        Schemas.next(w);
        // The first wizard selects the schema by its server id.
        connectChosen(w, id);
        Node node = schemaNode(project, "existing");
        Schemas.popup(node, ConnectSchemaAction.class);
        waitConnected(node);
        assertEquals("existing", provider(node).getState().getSchema().getName());

        // A properties XML file outside the project, holding only the URL and the schema id, is
        // what the URL wizard is pointed at. The login comes from the wizard's own fields.
        File config = new File(tmp.getRoot(), "published.ijs");
        Properties published = new Properties();
        published.setProperty("database.url", URL);
        published.setProperty("schema.id", id);
        try (OutputStream os = new FileOutputStream(config)) {
            published.storeToXML(os, null);
        }
        TemplateWizard u = Schemas.wizard("ConnectURLConfig.ijs", project);
        JComponent urlStep = Schemas.step(u);
        Schemas.edt(() -> {
            ((JTextField) Components.field(urlStep, "urlTF")).setText(config.toURI().toString());
            ((JTextField) Components.field(urlStep, "usernameTF")).setText(USER);
            ((JPasswordField) Components.field(urlStep, "passwordTF")).setText(PASSWORD);
            ((JCheckBox) Components.field(urlStep, "rememberCB")).setSelected(true);
            return null;
        });
        Schemas.next(u);
        // Null keeps whatever schema the URL config preselects.
        connectChosen(u, null);
        // The second connection in the same project gets the node name existing_1 because existing
        // is taken. It still opens the same server schema named existing.
        Node second = schemaNode(project, "existing_1");
        Schemas.popup(second, ConnectSchemaAction.class);
        waitConnected(second);
        assertEquals("existing", provider(second).getState().getSchema().getName());
    }

    /** The schema step: waits for the server's schema list, picks the schema (or keeps the preselected one), finishes. */
    private static void connectChosen(TemplateWizard w, String id) throws Exception {
        JComponent select = Schemas.step(w);
        // Polls until the schema list holds at least one entry, not assuming the server's list is
        // there when the step shows.
        Schemas.waitFor("schema list", () -> ((javax.swing.JList<?>) Components.field(select, "schemaList")).getModel().getSize() > 0);
        if (id != null) {
            Schemas.edt(() -> {
                // The step is known here only as a JComponent, so setSelectedSchema is called
                // reflectively. setAccessible allows the call even when the step's class itself
                // isn't public.
                java.lang.reflect.Method m = select.getClass().getMethod("setSelectedSchema", String.class);
                m.setAccessible(true);
                m.invoke(select, id);
                return null;
            });
        }
        // The panel is polled until it reports valid. Only then does the wizard advance and
        // instantiate, creating the connection.
        Schemas.waitFor("schema step valid", () -> Schemas.iterator(w).current().isValid());
        Schemas.next(w);
        Schemas.iterator(w).instantiate(w);
    }

    /** A schema made by the wizard (its login remembered), connected and disconnected again. */
    private Node closedWizardSchema() throws Exception {
        Project project = Schemas.openProject(tmp.newFolder("p"));
        newSchemaThroughTheWizard(project, "pg1");
        Node node = schemaNode(project, "pg1");
        waitConnected(node);
        Schemas.popup(node, com.im.ijc.core.api.actions.DisconnectSchemaAction.class);
        // The node must be back in its initial state, so callers can change the stored settings of
        // a closed schema.
        Schemas.waitFor("closed", () -> provider(node).getState().isInitial());
        return node;
    }

    /** Each password prompt gets the next of the passwords typed into its first password field. */
    private static void typePasswords(List<String> typed) {
        RecordingDialogDisplayer.answer = d -> {
            List<JPasswordField> fields = Components.all((java.awt.Container) d.getMessage(), JPasswordField.class);
            // Dialogs with no password field are cancelled instead of consuming a typed password.
            if (fields.isEmpty()) {
                return NotifyDescriptor.CANCEL_OPTION;
            }
            // Each prompt takes the head of the list. An empty list afterwards proves every typed
            // password was asked for, and an extra prompt would throw from remove on the empty
            // list.
            fields.get(0).setText(typed.remove(0));
            return d.getOptions()[0];
        };
    }

    @Test
    public void wrongPasswordAndUnreachableServerGiveTheErrorMessage() throws Exception {
        // made by the wizard, then the password edited wrong, as the connection settings do
        Node node = closedWizardSchema();
        SchemaProviderCookie cookie = node.getLookup().lookup(SchemaProviderCookie.class);
        Properties wrong = new Properties();
        wrong.setProperty("database.password", "wrong");
        // The given key is written over the stored password. The empty list removes nothing,
        // unlike passwordNotRememberedIsAskedFor, which passes database.password there.
        cookie.getPropsProvider().rewriteProperties(wrong, new ArrayList<>());

        // Every dialog is cancelled, so nothing retries the connection. The error dialog recorded
        // along the way is then checked.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.CANCEL_OPTION;
        Schemas.popup(node, ConnectSchemaAction.class);
        waitMessage("password authentication failed");

        // SHOWN is emptied so the next wait can't match the earlier authentication error.
        RecordingDialogDisplayer.SHOWN.clear();
        Properties unreachable = new Properties();
        // Only the URL is replaced. The expected result is the "refused" message awaited below.
        unreachable.setProperty("database.url", "jdbc:postgresql://127.0.0.1:1/ijctest");
        cookie.getPropsProvider().rewriteProperties(unreachable, new ArrayList<>());
        // Waits until the failed attempt has left the provider initial and unlocked, so the next
        // connect starts from a closed schema.
        Schemas.waitFor("closed", () -> provider(node).getState().isInitial() && !provider(node).getLockable().isLocked());
        Schemas.popup(node, ConnectSchemaAction.class);
        waitMessage("refused");
    }

    @Test
    public void encryptedConnectionAsksForItsPassword() throws Exception {
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);
        TemplateWizard w = Schemas.wizard("NewPostgreSQLSchema.ijs", project);
        JComponent db = Schemas.step(w);
        fillDatabaseStep(db, PASSWORD);
        // Ticking encryptConnection and entering the store password twice must make the saved file
        // carry no plain database.url.
        Schemas.edt(() -> {
            ((JCheckBox) Components.field(db, "encryptConnection")).doClick();
            ((JPasswordField) Components.field(db, "storePassword")).setText("secret");
            ((JPasswordField) Components.field(db, "checkPassword")).setText("secret");
            return null;
        });
        Schemas.next(w);
        Schemas.nameAndFinish(w, "pg1");
        assertFalse("connection details encrypted", Schemas.ijs(dir, "pg1").containsKey("database.url"));

        // the same connection file in another project: a new session, which must ask for the password
        File other = tmp.newFolder("q");
        // The schema's folder is made under the other project's .config beside the copied file,
        // matching the layout a schema has there.
        new File(other, ".config/pg1").mkdirs();
        java.nio.file.Files.copy(new File(dir, ".config/pg1.ijs").toPath(), new File(other, ".config/pg1.ijs").toPath());
        Node node = schemaNode(Schemas.openProject(other), "pg1");
        // The first typed password is wrong and the second matches the store password. The wrong
        // one must bring a second prompt before the connection succeeds.
        List<String> typed = new ArrayList<>(List.of("wrong", "secret"));
        typePasswords(typed);
        Schemas.popup(node, ConnectSchemaAction.class);
        waitConnected(node);
        assertTrue("asked again after the wrong password", typed.isEmpty());
    }

    @Test
    public void passwordNotRememberedIsAskedFor() throws Exception {
        // the password no longer remembered, as the connection settings leave it out
        Node node = closedWizardSchema();
        // Nothing is overwritten, and database.password is removed from the stored settings.
        node.getLookup().lookup(SchemaProviderCookie.class).getPropsProvider().rewriteProperties(new Properties(), List.of("database.password"));
        List<String> typed = new ArrayList<>(List.of("wrong", PASSWORD));
        typePasswords(typed);
        Schemas.popup(node, ConnectSchemaAction.class);
        waitConnected(node);
        assertTrue("asked again after the wrong password", typed.isEmpty());
        // Every recorded dialog whose message is a container is searched for JTextArea text.
        assertTrue("the server's reason shown in the second prompt", RecordingDialogDisplayer.SHOWN.stream()
                .filter(d -> d.getMessage() instanceof java.awt.Container)
                .flatMap(d -> Components.all((java.awt.Container) d.getMessage(), javax.swing.JTextArea.class).stream())
                .anyMatch(t -> t.getText().contains("password authentication failed")));
    }

    /** The connect task's own error dialog, with the server's reason. */
    private static void waitMessage(String reason) throws Exception {
        // The dialog's intro text comes from SchemaInitManager's bundle with an empty argument.
        // Only its first ten characters are compared, or all of them when it is shorter: a
        // 25-character intro compares 10, a 6-character one compares 6. Comparing just this prefix
        // keeps the check independent of where the argument lands in the formatted text.
        String intro = org.openide.util.NbBundle.getMessage(com.im.ijc.core.api.util.SchemaInitManager.class, "LBL_errOcurred", "");
        Schemas.waitFor("error dialog with " + reason, () -> RecordingDialogDisplayer.SHOWN.stream()
                .map(d -> String.valueOf(d.getMessage()))
                .anyMatch(m -> m.contains(reason) && m.startsWith(intro.substring(0, Math.min(10, intro.length())))));
    }

    private static void newSchemaThroughTheWizard(Project project, String name) throws Exception {
        TemplateWizard w = Schemas.wizard("NewPostgreSQLSchema.ijs", project);
        // The database step is filled with the working password, which is remembered. The wizard
        // then advances to the name step and finishes with the given name.
        fillDatabaseStep(Schemas.step(w), PASSWORD);
        Schemas.next(w);
        Schemas.nameAndFinish(w, name);
    }

    @Test
    public void renameConnectedRemoteSchema() throws Exception {
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);
        newSchemaThroughTheWizard(project, "pg1");
        Node node = schemaNode(project, "pg1");
        waitConnected(node);
        // The rename prompt is a NotifyDescriptor.InputLine. The answer types pg2 into it and
        // presses OK.
        RecordingDialogDisplayer.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText("pg2");
            return NotifyDescriptor.OK_OPTION;
        };
        Schemas.popup(node, RenameDFSchemaAction.class);
        // The schema in the server and the connection file are waited for separately. Neither is
        // assumed to change at the same moment as the other.
        Schemas.waitFor("schema renamed", () -> "pg2".equals(provider(node).getState().getSchema().getName()));
        Schemas.waitFor("connection renamed", () -> new File(dir, ".config/pg2.ijs").isFile());
        assertNotNull(schemaNode(project, "pg2"));
    }

    @Test
    public void deleteRemoteSchemaErasesItsTables() throws Exception {
        File dir = tmp.newFolder("p");
        Project project = Schemas.openProject(dir);
        newSchemaThroughTheWizard(project, "pg1");
        Node node = schemaNode(project, "pg1");
        waitConnected(node);
        com.im.df.api.ddl.DFSchema schema = provider(node).getState().getSchema();
        // The write lock is taken for entity creation and released in finally, so it is never left
        // held even when creation throws.
        com.im.commons.progress.DFLock lock = schema.getLockable().obtainLock("test");
        try {
            // Takes the first of the new-entity types that findAllAppropriateNewTypes returns for
            // these capability classes. It names that type Compounds and creates it under the
            // lock.
            com.im.df.api.support.DFNewType<com.im.df.api.ddl.DFEntity> type = com.im.df.api.util.DIFUtilities.findAllAppropriateNewTypes(
                    schema.getEntities().getNewTypes(), false, new Class[]{com.im.df.api.capabilities.DBEntityCapability.class},
                    new Class[]{com.im.df.api.capabilities.StructureEntityCapability.class, com.im.df.api.capabilities.SqlEntityCapability.class}).get(0);
            ((com.im.df.api.support.DFNewTypeWellKnownOptions.SingleDFItem) type.getOptions()).setNewDFItemNameSafe("Compounds");
            type.create(com.im.commons.progress.EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
        // A table starting with compounds must exist before the delete. The assertion message
        // lists the tables that were found.
        assertTrue(tables().toString(), tables().stream().anyMatch(t -> t.startsWith("compounds")));
        RecordingDialogDisplayer.answer = d -> {
            // The message panel is put into a new JDialog before its check boxes are examined.
            new javax.swing.JDialog().add((java.awt.Component) d.getMessage());
            // Every enabled, unticked check box is clicked, so every option the dialog offers is
            // chosen. That includes whatever lets the server tables be erased.
            for (JCheckBox cb : Components.all((java.awt.Container) d.getMessage(), JCheckBox.class)) {
                if (cb.isEnabled() && !cb.isSelected()) {
                    cb.doClick();
                }
            }
            return d.getOptions()[0];
        };
        Schemas.popup(node, DeleteSchemaAction.class);
        Schemas.waitFor("connection deleted", () -> !new File(dir, ".config/pg1.ijs").exists());
        Schemas.waitFor("tables erased", () -> {
            try {
                // An SQL failure here is thrown as an error instead of being treated as "not yet
                // erased".
                return tables().isEmpty();
            } catch (SQLException ex) {
                throw new AssertionError(ex);
            }
        });
    }
}
