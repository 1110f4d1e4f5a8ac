/*
 * Helpers the schema-connection tests call in a fixed order. They open a project folder, build a
 * TemplateWizard on a layer template with its instantiating iterator, and walk the iterator's
 * panels as the wizard dialog would. They then instantiate the result and read the settings file
 * it writes. The iterator is stored only as the wizard property "iterator", so wizard() must run
 * before step(), next() and nameAndFinish(). Swing work runs on the AWT thread through edt(),
 * while isValid, validate and the iterator's moves run on the caller's thread.
 */
package com.im.ijc.core.test.schema;

import com.im.ijc.core.test.Components;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.nodes.Node;

/** Shared steps of the schema-connection tests: projects, the schema templates' wizards, node actions. */
final class Schemas {

    private Schemas() {
    }

    /** A project folder (with its empty .config), opened. */
    static Project openProject(File dir) throws Exception {
        // The .config folder must exist before wizard() resolves it as the target folder; mkdirs
        // also makes dir itself when it is absent.
        new File(dir, ".config").mkdirs();
        // FileUtil.toFileObject expects a normalized file, hence normalizeFile first; findProject
        // gives the project owning that folder.
        Project p = ProjectManager.getDefault().findProject(FileUtil.toFileObject(FileUtil.normalizeFile(dir)));
        // The second argument false opens the project without its subprojects.
        OpenProjects.getDefault().open(new Project[]{p}, false);
        return p;
    }

    /** A wizard on the layer template Templates/IJC/{template}, as the New Schema Connection action starts it. */
    static TemplateWizard wizard(String template, Project project) throws Exception {
        FileObject tpl = FileUtil.getConfigFile("Templates/IJC/" + template);
        TemplateWizard w = new TemplateWizard();
        // Set before initialize(w) below, so the property is already on the wizard when the
        // iterator is initialized.
        w.putProperty("project", project);
        w.setTemplate(DataObject.find(tpl));
        w.setTargetFolder(DataFolder.findFolder(project.getProjectDirectory().getFileObject(".config")));
        // The template's instantiatingIterator attribute gives the iterator; the template must
        // declare a TemplateWizard.Iterator there or the cast fails.
        TemplateWizard.Iterator it = (TemplateWizard.Iterator) tpl.getAttribute("instantiatingIterator");
        it.initialize(w);
        // Kept on the wizard because the wizard is never shown: iterator(w) is the only way the
        // other helpers reach it.
        w.putProperty("iterator", it);
        return w;
    }

    static TemplateWizard.Iterator iterator(TemplateWizard w) {
        return (TemplateWizard.Iterator) w.getProperty("iterator");
    }

    /** The iterator's current step, shown and read from the wizard, as the wizard dialog does. */
    @SuppressWarnings("unchecked")
    static <T> T step(TemplateWizard w) throws Exception {
        // The panel is taken on the caller's thread; getComponent runs before readSettings so the
        // component exists when the settings are read into it.
        WizardDescriptor.Panel<WizardDescriptor> p = iterator(w).current();
        edt(() -> {
            p.getComponent();
            p.readSettings(w);
            return null;
        });
        // The unchecked cast to T means a caller expecting the wrong component type gets a
        // ClassCastException at its assignment.
        return (T) p.getComponent();
    }

    /** Leaves the current step as Next/Finish do: store, validate, then the next step. */
    @SuppressWarnings("unchecked")
    static void next(TemplateWizard w) throws Exception {
        WizardDescriptor.Panel<WizardDescriptor> p = iterator(w).current();
        edt(() -> {
            // Settings are stored before prepareValidation, so an asynchronously validating panel
            // prepares from the values just entered.
            p.storeSettings(w);
            if (p instanceof WizardDescriptor.AsynchronousValidatingPanel) {
                ((WizardDescriptor.AsynchronousValidatingPanel<?>) p).prepareValidation();
            }
            return null;
        });
        // On an invalid step the wizard's error message property goes into the failure, so the
        // test report shows why the step was refused.
        if (!p.isValid()) {
            throw new AssertionError("step not valid: " + w.getProperty(WizardDescriptor.PROP_ERROR_MESSAGE));
        }
        if (p instanceof WizardDescriptor.ValidatingPanel) {
            ((WizardDescriptor.ValidatingPanel<?>) p).validate();
        }
        // A second store after validate, as Next/Finish do, so the wizard holds the panel's final
        // values before the iterator moves.
        edt(() -> {
            p.storeSettings(w);
            return null;
        });
        // On the last panel hasNext is false and the iterator stays there, which lets
        // nameAndFinish instantiate from the finished step.
        if (iterator(w).hasNext()) {
            iterator(w).nextPanel();
        }
    }

    /** Runs the action of the node's popup (of that class) on the node, as the popup menu does. */
    static void popup(Node node, Class<?> actionClass) throws Exception {
        Components.perform(actionClass, node);
    }

    static <T> T edt(Callable<T> work) throws Exception {
        return Components.awt(work);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        Components.waitFor(what, condition);
    }

    /** Names the schema on the wizard's current step and finishes the wizard; returns what it made. */
    static Set<?> nameAndFinish(TemplateWizard w, String name) throws Exception {
        // The current step must hold a JTextField in its txtIjcSchemaName field; the name is typed
        // into it on the AWT thread.
        JComponent settings = step(w);
        edt(() -> {
            ((JTextField) Components.field(settings, "txtIjcSchemaName")).setText(name);
            return null;
        });
        next(w);
        // instantiate runs only after next() has stored and validated the last step.
        return iterator(w).instantiate(w);
    }

    /** The schema's settings file, once it is whole (the program may be writing it as the schema connects). */
    static Properties ijs(File projectDir, String name) throws Exception {
        Properties p = new Properties();
        // Polled because the file may be absent or only partly written; p is cleared on every
        // attempt so keys from a failed partial load do not linger.
        waitFor(name + ".ijs written", () -> {
            try (InputStream in = new FileInputStream(new File(projectDir, ".config/" + name + ".ijs"))) {
                p.clear();
                p.loadFromXML(in);
                return true;
            } catch (IOException ex) {
                // A missing file, or XML that is not yet well formed
                // (InvalidPropertiesFormatException is an IOException), means try again.
                return false;
            }
        });
        return p;
    }
}
