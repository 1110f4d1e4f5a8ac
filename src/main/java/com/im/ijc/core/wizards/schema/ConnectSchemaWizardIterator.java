/*
 * Runs a two-step template wizard that connects a project to an existing schema: a database
 * connection step, then a SelectSchemaPanel that receives this iterator. initialize reads the
 * template's schema properties, builds a data source through the matching DataSourceFactory, and
 * stores it as the wizard property "dataSource" for the first step. Panels are built lazily and
 * cached, panelIndex tracks the current one, and uninitialize resets both. instantiate copies the
 * template under the project's ".config" folder with a free name, writes the connection from the
 * chosen schema and platform, and selects the new schema node in the project view.
 */
package com.im.ijc.core.wizards.schema;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.df.localdb.api.ProjectDatabase;
import com.im.df.localdb.api.ProjectDatabaseSupport;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.SchemaInitManager;

import java.awt.Component;
import java.io.IOException;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.util.NbBundle;

/**
 * Connect-schema wizard iterator. Implements TemplateWizard.Iterator.
 * 
 */
public class ConnectSchemaWizardIterator implements TemplateWizard.Iterator, WizardProperties {

    /**
     * Wizard property keys that instantiate reads back the chosen schema id and the database
     * platform from.
     */
    static final String PROP_CHOSEN_SCHEMA = "chosenSchema";
    static final String PROP_PLATFORM = "databasePlatform";

    /**
     * Set through setDatabasePlatform and cleared in uninitialize; instantiate uses the wizard
     * property instead of this field.
     */
    private DatabasePlatform platform;

    /** Store in iterator to delegate to semi-template. */
    protected TemplateWizard wizard;

    /** Cached array of panels. */
    protected WizardDescriptor.Panel[] panels;

    /** Current panel number. */
    private int panelIndex;

    /** Creates new ConnectSchemaWizard, works as template iterator, so also new empty constructor. */
    public ConnectSchemaWizardIterator() {}

    /** Get the wizard panels, created on demand. */
    protected WizardDescriptor.Panel[] getPanels() {
        // The array is built once and cached until uninitialize clears it; a subclass overrides
        // this to swap in a different first step.
        if (panels == null) {
            panels = new WizardDescriptor.Panel[] {new ConnectDatabaseStep(), new SelectSchemaPanel(this)};
            // assignPanelNames reads the panels field, so it must run after the array is assigned.
            assignPanelNames();
        }
        return panels;
    }

    /** Assign panel project client properties required for wizard panels layout. */
    protected void assignPanelNames() {
        String[] steps = createSteps();
        for (int i = 0; i < panels.length; i++) {
            // Calling getComponent here creates each panel's UI, so all panels exist before the
            // wizard shows the first one.
            Component c = panels[i].getComponent();
            if (steps[i] == null) {
                // Default step name to component name of panel.
                steps[i] = c.getName();
            }
            if (c instanceof JComponent) { // assume Swing components
                JComponent jc = (JComponent) c;
                // These client properties let the wizard dialog list the steps, number them and
                // highlight step i; every panel shares the same steps array.
                jc.putClientProperty("WizardPanel_contentSelectedIndex", i);
                // Step #.
                jc.putClientProperty("WizardPanel_contentData", steps);
                // Steps names
                jc.putClientProperty("WizardPanel_autoWizardStyle", true);
                jc.putClientProperty("WizardPanel_contentDisplayed", true);
                jc.putClientProperty("WizardPanel_contentNumbered", true);
            }
        }
    }

    private String[] createSteps() {
        String[] res = new String[panels.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = panels[i].getComponent().getName();
        }
        return res;
    }

    @Override
    public void removeChangeListener(ChangeListener changeListener) {
    }

    @Override
    public void addChangeListener(ChangeListener changeListener) {
    }

    @Override
    public void uninitialize(TemplateWizard wizard) {
        this.platform = null;
        this.panels = null;
        this.panelIndex = 0;
    }

    @Override
    public WizardDescriptor.Panel current() {
        return getPanels()[panelIndex];
    }

    @Override
    public String name() {
        // The step counter is 1-based, so with two panels, index 0 produces the arguments 1 and 2.
        return NbBundle.getMessage(NewSchemaWizardIterator.class, "NAME_numFromNum", panelIndex + 1,
                getPanels().length);
    }

    @Override
    public boolean hasNext() {
        // With two panels, this is true only at index 0.
        return panelIndex < getPanels().length - 1;
    }

    @Override
    public boolean hasPrevious() {
        return panelIndex > 0;
    }

    @Override
    public void nextPanel() {
        // Moving past the last panel (or before the first in previousPanel) throws instead of
        // changing the index.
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

    @Override
    public void initialize(TemplateWizard wizard) {
        BaseDataSource dataSource;
        try {
            // Starts the wizard with an empty "initialProperties" set before the template is read.
            wizard.putProperty("initialProperties", new Properties());
            Properties props = SchemaInitManager.readSchemaFile(wizard.getTemplate().getPrimaryFile());
            DataSourceFactory dsFactory = DataSourceFactory.findDataSourceFactory(props);
            // A template whose properties match no registered factory stops the wizard with an
            // IllegalStateException; an IOException while reading is wrapped in a RuntimeException
            // below.
            if (dsFactory == null) {
                throw new IllegalStateException("Data source not registered");
            }
            dataSource = dsFactory.createDataSource(props);
            wizard.putProperty("dataSource", dataSource);
        } catch (IOException ex) {
            throw new RuntimeException("Error in template", ex);
        }
        // The wizard is stored only after the data source was built; if an exception is thrown,
        // the field keeps its earlier value.
        this.wizard = wizard;
    }

    @Override
    public Set instantiate(TemplateWizard w) throws IOException {
        Project project = Templates.getProject(wizard);
        final FileObject dir = project.getProjectDirectory().getFileObject(".config");
        final Set<FileObject> ret = new HashSet<FileObject>();
        // A one-element array lets the anonymous atomic action pass the final, possibly renamed,
        // schema name back out.
        final String schemaName[] = new String[1];
        // Folder creation, the template copy and the connection write run as one atomic action on
        // the filesystem of the ".config" folder.
        dir.getFileSystem().runAtomicAction(new FileSystem.AtomicAction() {
            @Override
            public void run() throws IOException {
                String name = (String) wizard.getProperty("schemaName");
                // If an entry with the requested name already exists in ".config",
                // findFreeFileName returns an unused variant, so an earlier schema is not
                // overwritten.
                name = FileUtil.findFreeFileName(dir, name, null);
                schemaName[0] = name;
                // create schema folder inside .config
                FileObject primary = dir.getFileObject(name);
                if (primary == null) {
                    primary = dir.createFolder(name);
                }
                // The template copy gets the same base name as the folder and sits beside it in
                // ".config"; both are returned.
                FileObject secondary = FileUtil.copyFile(Templates.getTemplate(wizard), dir, name);
                String schemaID = (String) wizard.getProperty(PROP_CHOSEN_SCHEMA);
                DatabasePlatform p = (DatabasePlatform) wizard.getProperty(PROP_PLATFORM);
                writeSchemaConnection(name, p, secondary, schemaID);
                // return both folder and data file
                ret.add(primary);
                ret.add(secondary);
            }
        });
        // The node is looked up again by the final name after the atomic action ends, and selected
        // in the project view only if it is found.
        FileObject schemaFo = dir.getFileObject(schemaName[0]);
        if (schemaFo != null) {
            DataObject schemaDo = DataObject.find(schemaFo);
            // select schema node in projects
            IJCCoreUtils.selectInProjects(schemaDo, true);
        }
        return ret;
    }

    private void setProperty(Properties p, String key, String val) {
        if (val != null) {
            p.setProperty(key, val);
        }
    }

    private void writeSchemaConnection(String name, DatabasePlatform p, FileObject where, String id)
            throws IOException {
        // The platform's data source is cast to BaseDataSource before being handed on.
        BaseDataSource dds = (BaseDataSource) p.getDataSource();
        NewSchemaWizardIterator.writeSchemaConnection(where, id, name, wizard, false, dds);
    }

    /** Schema name is not used by this iterator. */
    public void setSchemaName(String sn) {}

    /** Remember database platform. */
    public void setDatabasePlatform(DatabasePlatform p) {
        this.platform = p;
    }

    /**
     * Get selected database platform.
     */
    public DatabasePlatform getDatabasePlatform() {
        return this.platform;
    }

    /**
     * Get database that is connected to the project of the wizard.
     */
    public ProjectDatabase getProjectDatabase() {
        // Resolved from the project directory of the stored wizard on each call.
        Project r = Templates.getProject(wizard);
        return ProjectDatabaseSupport.findProjectDatabase(r.getProjectDirectory());
    }

}
