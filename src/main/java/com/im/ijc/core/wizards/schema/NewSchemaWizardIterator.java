/*
 * Runs a NetBeans template wizard that creates a new schema connection and its empty schema,
 * either in a project-local Derby database or in an external database. initialize reads the
 * template's properties, builds a data source and sets isProjectLocal, and that flag then decides
 * both the panel sequence and which branch instantiate takes. instantiate creates the empty schema
 * through DBSchemaPersistence, writes a folder and a connection file under the project's .config
 * directory, and opens and selects the result. initialize must run before the panels are built and
 * before instantiate, because createPanels reads isProjectLocal and instantiate reads the wizard
 * field and the last panel.
 */
package com.im.ijc.core.wizards.schema;

import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.localdb.api.ProjectDatabase;
import com.im.df.localdb.api.ProjectDatabaseSupport;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.SchemaInitManager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.util.NbBundle;

public final class NewSchemaWizardIterator implements TemplateWizard.Iterator, WizardProperties {

    private static final Logger LOG = Logger.getLogger(NewSchemaWizardIterator.class.getName());
    /**
     * Name of the folder under the project directory that holds schema folders and connection
     * files; it is also passed to createDatabase for local schemas.
     */
    public static final String CONFIG_DIR_NAME = ".config";

    /**
     * Keep track of the current step index within the iterator.
     */
    private int panelIndex;
    /**
     * True when the template's data source is Derby; one step (settings only) is shown instead of
     * two, and instantiate creates a new project database instead of using the configured data
     * source.
     */
    private boolean isProjectLocal;
    /**
     * Assigned at the end of initialize; getProjectDatabase and instantiate use it to reach the
     * project and the template.
     */
    private WizardDescriptor wizard;
    /**
     * Built lazily by getPanels and discarded by uninitialize, so each run rebuilds it for the
     * current isProjectLocal.
     */
    private WizardDescriptor.Panel<WizardDescriptor>[] panels;

    public WizardDescriptor getWizardDescriptor() {
        return wizard;
    }

    /**
     * Wizard steps are only created when first used, using this factory method.
     */
    @SuppressWarnings("unchecked")
    private WizardDescriptor.Panel<WizardDescriptor>[] createPanels() {
        // In both cases the SchemaSettingsStep is the last panel, which instantiate relies on when
        // it casts panels[panels.length - 1].
        if (isProjectLocal) {
            return new WizardDescriptor.Panel[]{new SchemaSettingsStep(true)};
        } else {
            return new WizardDescriptor.Panel[]{new ConnectDatabaseStep(), new SchemaSettingsStep(false)};
        }
    }

    private WizardDescriptor.Panel<WizardDescriptor>[] getPanels() {
        if (panels == null) {
            panels = createPanels();
            // Make sure list of steps is accurate.
            String[] steps = createSteps();
            // The same steps array is handed to every panel as WizardPanel_contentData, so each
            // page shows the full list with its own index highlighted.
            for (int i = 0; i < panels.length; i++) {
                Component c = panels[i].getComponent();
                if (steps[i] == null) {
                    // Default step name to component name of panel.
                    steps[i] = c.getName();
                }
                if (c instanceof JComponent) { // assume Swing components
                    JComponent jc = (JComponent) c;
                    // Step #.
                    jc.putClientProperty("WizardPanel_contentSelectedIndex", Integer.valueOf(i));
                    // Step name (actually the whole list for reference).
                    jc.putClientProperty("WizardPanel_contentData", steps);
                    // Turn on subtitle creation on each step.
                    jc.putClientProperty("WizardPanel_autoWizardStyle", Boolean.TRUE);
                    // Show steps on the left side with the image on the background
                    jc.putClientProperty("WizardPanel_contentDisplayed", Boolean.TRUE);
                    // Turn on numbering of all steps
                    jc.putClientProperty("WizardPanel_contentNumbered", Boolean.TRUE);
                }
            }
        }
        return panels;
    }

    @Override
    public Set instantiate(final TemplateWizard wiz) throws IOException {
        // schemaName and jchemPropName are read from wizard properties that must be set before
        // finish; a schema name is used directly as a file name under .config.
        final String schemaName = (String) wiz.getProperty("schemaName");
        final String propertyTableName = (String) wiz.getProperty("jchemPropName");
        final Project project = Templates.getProject(wizard);
        // Requires the .config folder to exist in the project directory, since dir is converted to
        // a java.io.File and used as the parent folder below.
        final FileObject dir = project.getProjectDirectory().getFileObject(CONFIG_DIR_NAME);

        final File f = new File(FileUtil.toFile(dir).getPath() + "/" + schemaName);
        // This check happens before any database work, so a duplicate name fails without creating
        // a schema; for example an existing .config/Foo rejects the name Foo.
        if (f.exists()) {
            throw new IOException(NbBundle.getMessage(NewSchemaWizardIterator.class, "MSG_SchemaNameAlreadyUsed", schemaName));
        }

        final Set<FileObject> ret = new HashSet<>();
        final String msg = NbBundle.getMessage(NewSchemaWizardIterator.class, "MSG_importingSchema");
        // The progress environment is finished in the finally block whether schema creation
        // succeeds or fails.
        final DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(msg, false);
        String errMsg = null;
        final BaseDataSource bds;
        final String schemaIDtmp;
        try {
            if (isProjectLocal) {
                // Local case: a new project database named after the schema is created in the
                // config folder, and its JDBC URL is put into the template's initialProperties
                // object (the same instance stored in the wizard by initialize) before a data
                // source is built from it.
                final String jdbcUrl = getProjectDatabase().createDatabase(schemaName, CONFIG_DIR_NAME);
                final Properties props = (Properties) wiz.getProperty("initialProperties");
                props.put("database.url", jdbcUrl);
                DataSourceFactory factory = DataSourceFactory.findDataSourceFactory(props);
                bds = factory.createDataSource(props);
            } else {
                // Remote case: the data source stored under dataSource is used, the one initialize
                // created from the template unless another step replaced it.
                bds = (BaseDataSource) wiz.getProperty("dataSource");
            }
            LOG.log(Level.FINE, bds.toString());

            final DatabasePlatform databasePlatform = AbstractDatabasePlatform.create(bds);
            final DBSchemaPersistence dbspi = new DBSchemaPersistence(databasePlatform);
            // The returned schema ID is written into the connection file so the file can identify
            // the schema created here.
            schemaIDtmp = dbspi.createEmptySchema(null, schemaName, null, propertyTableName, env);
        } catch (RuntimeException ex) {
            errMsg = ex.getMessage();
            throw new IOException(ex);
        } finally {
            ((SchemaSettingsStep) panels[panels.length - 1]).setInfoMessage(errMsg);
            env.getFeedback().finish();
        }

        // Copies into effectively final locals so the anonymous AtomicAction can capture them.
        final BaseDataSource dataSource = bds;
        final String schemaID = schemaIDtmp;
        // Runs folder and file creation as one atomic filesystem action, so the folder and the
        // connection file are created within the same action.
        dir.getFileSystem().runAtomicAction(new FileSystem.AtomicAction() {
            @Override
            public void run() throws IOException {
                // An existing folder with the schema name is reused; FileUtil.copyFile then
                // creates the connection file named after the schema, keeping the template file's
                // extension, next to it.
                FileObject primary = dir.getFileObject(schemaName);
                if (primary == null) {
                    primary = dir.createFolder(schemaName);
                }
                FileObject secondary = FileUtil.copyFile(Templates.getTemplate(wizard), dir, schemaName);
                writeSchemaConnection(secondary, schemaID, schemaName, wizard, isProjectLocal, dataSource);
                ret.add(primary);
                ret.add(secondary);
            }
        });

        // open schema
        final DataObject dobj = DataObject.find(dir.getFileObject(schemaName));
        // Looked up on the schema folder; if the folder's DataObject has no SchemaProviderCookie,
        // the schema is only selected in the project view and not opened.
        final SchemaProviderCookie schemaProvCookie = dobj.getLookup().lookup(SchemaProviderCookie.class);
        if (schemaProvCookie != null) {
            schemaProvCookie.getSchemaProvider(true);
        }
        IJCCoreUtils.selectInProjects(dobj, true);
        dir.refresh();

        return ret;
    }

    /**
     * Null values are skipped, so data-source fields that are absent leave their keys unset
     * instead of storing a null.
     */
    private static void setProperty(final ConnectionProperties p, final String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /**
     * Writes the connection properties as XML into the given file while holding its lock, then
     * passes the same properties, plus the keys to remove, to the file's schema props provider.
     * Throws IllegalStateException if the file's DataObject offers no SchemaProviderCookie.
     */
    static void writeSchemaConnection(FileObject where, final String id, final String schemaName, final WizardDescriptor wizard, final boolean localDatabase, final BaseDataSource dds) throws IOException {

        final ConnectionProperties conProps = new ConnectionProperties();
        final List<String> propsToClear = new ArrayList<>();
        FileLock lock = where.lock();
        try {
            setProperty(conProps, "schema.name", schemaName);
            setProperty(conProps, "schema.id", id);
            if (localDatabase) {
                // Local database
                setProperty(conProps, "database.local", Boolean.TRUE.toString());
                // Local connections store no URL; database.url is listed for removal so
                // rewriteProperties drops any URL the file already carries.
                propsToClear.add("database.url");
            } else {
                // Non-local database
                setProperty(conProps, "database.url", dds.getUrl());
                setProperty(conProps, "database.schema", dds.getSchema());
                // Username and password are written only when rememberNamePassword is TRUE; null
                // or FALSE leaves them out.
                Boolean b = (Boolean) wizard.getProperty("rememberNamePassword");
                if (b != null && b) {
                    setProperty(conProps, "database.username", dds.getUsername());
                    setProperty(conProps, "database.password", dds.getPassword());
                }

                setProperty(conProps, "database.catalog", dds.getCatalog());
                setProperty(conProps, "showoptions.ijc.username", DBImplSchemaProvider.ShowOpts.ALWAYS.toString());
                setProperty(conProps, "showoptions.db.username", DBImplSchemaProvider.ShowOpts.DEFAULT.toString());

                // Schema properties
                Properties bdsSchemaProperties = dds.getSchemaProperties();
                if (bdsSchemaProperties != null) {
                    // Entries from the data source's schema properties are applied after the fixed
                    // keys, so an entry with the same key overrides them; Properties holds no null
                    // keys or values, so toString is applied to non-null objects.
                    for (Map.Entry<Object, Object> bdsEntry : bdsSchemaProperties.entrySet()) {
                        setProperty(conProps, bdsEntry.getKey().toString(), bdsEntry.getValue().toString());
                    }
                }
            }

            // Common optional properties
            Boolean b = (Boolean) wizard.getProperty("autoConnect");
            if (b != null && b) {
                setProperty(conProps, "schema.autoconnect", Boolean.TRUE.toString());
            }

            // store properties
            try (OutputStream ostm = where.getOutputStream(lock)) {
                conProps.createOutputProperties().storeToXML(ostm, "IJC Schema Connection", "UTF-8");
            }
        } finally {
            lock.releaseLock();
        }

        // update cookies
        DataObject dobj = DataObject.find(where);
        final SchemaProviderCookie schemaProvCookie = dobj.getLookup().lookup(SchemaProviderCookie.class);
        if (schemaProvCookie == null) {
            throw new IllegalStateException("SchemaProviderCookie not found");
        }
        final DBImplSchemaProvider.PropsProvider propsProvider = schemaProvCookie.getPropsProvider();

        // Store database password
        String password = (String) wizard.getProperty("storePassword");
        if (password != null && !password.isEmpty()) {
            SchemaProviderCookie.EncryptionSupport enc = (SchemaProviderCookie.EncryptionSupport) propsProvider;
            enc.setContentPassword(password, false);
        }

        propsProvider.rewriteProperties(conProps.getProperties(), propsToClear);
    }

    public ProjectDatabase getProjectDatabase() {
        // Only works after initialize has set wizard, because the project is resolved from it.
        return ProjectDatabaseSupport.findProjectDatabase(Templates.getProject(wizard).getProjectDirectory());
    }

    @Override
    public void initialize(TemplateWizard wizard) {
        try {
            // The template's primary file supplies the initial connection properties; they are
            // kept as initialProperties for the local branch of instantiate.
            final Properties props = SchemaInitManager.readSchemaFile(wizard.getTemplate().getPrimaryFile());
            wizard.putProperty("initialProperties", props);
            DataSourceFactory dsFactory = DataSourceFactory.findDataSourceFactory(props);
            if (dsFactory == null)
                throw new IllegalStateException("Data source not registered");
            BaseDataSource dataSource = dsFactory.createDataSource(props);
            // Derby marks a project-local schema; any other database type takes the two-step
            // remote path.
            isProjectLocal = dataSource.getDbType() == DBType.DERBY;
            wizard.putProperty("dataSource", dataSource);
            wizard.putProperty("autoConnect", isProjectLocal);
        } catch (IOException ex) {
            // The IOException is not kept as the cause; only the message Error in template is
            // reported.
            throw new RuntimeException("Error in template");
        }
        // Assigned after the try block, so a failing template leaves the previous value in place.
        this.wizard = wizard;
    }

    @Override
    public void uninitialize(TemplateWizard wizard) {
        // Clearing panels forces getPanels to rebuild them on the next run, reflecting a possibly
        // different isProjectLocal.
        panels = null;
        panelIndex = 0;
    }

    @Override
    public WizardDescriptor.Panel<WizardDescriptor> current() {
        return getPanels()[panelIndex];
    }

    @Override
    public String name() {
        // Example: on the first of two panels, panelIndex 0 gives the arguments 1 and 2 to the
        // NAME_numFromNum pattern.
        return NbBundle.getMessage(NewSchemaWizardIterator.class, "NAME_numFromNum", Integer.valueOf(panelIndex + 1), Integer.valueOf(getPanels().length));
    }

    @Override
    public boolean hasNext() {
        // With one local panel this is false at index 0; with two remote panels it is true only at
        // index 0.
        return panelIndex < getPanels().length - 1;
    }

    @Override
    public boolean hasPrevious() {
        return panelIndex > 0;
    }

    @Override
    public void nextPanel() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        panelIndex++;
    }

    @Override
    public void previousPanel() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        panelIndex--;
    }

    // If nothing unusual changes in the middle of the wizard, simply:
    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
    }

    // Collects the step names from the components of the panels.
    private String[] createSteps() {
        // Reads the panels field, so it may only be called after panels has been assigned, as
        // getPanels does.
        String[] res = new String[panels.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = panels[i].getComponent().getName();
        }
        return res;
    }
}
