/*
 * Wizard step that asks where a file created from a template should go and what it should be
 * named, following the NetBeans WizardDescriptor.Panel contract. The Swing part is
 * SimpleTargetChooserPanelGUI, created on first need; its change events are relayed to this
 * panel's own listeners so the wizard can recheck isValid. readSettings must run before isValid or
 * storeSettings use the wizard, and it also fills the GUI from the wizard's template and
 * preselected folder. storeSettings splits a name such as "a/b/Foo" into the folder a/b, created
 * if absent, and the bare name Foo.
 */
package com.im.ijc.core.ui;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public final class SimpleTargetChooserPanel implements WizardDescriptor.Panel, ChangeListener {
    
    private static final Logger LOG = Logger.getLogger(SimpleTargetChooserPanel.class.getName());
    
    /**
     * Guarded by this object's monitor; fireChange iterates over a copy.
     */
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    private SimpleTargetChooserPanelGUI gui;
    private final Project project;
    private final SourceGroup[] folders;
    private WizardDescriptor wizard;
    
    public SimpleTargetChooserPanel(Project project, SourceGroup[] folders) {
        this.folders = folders;
        this.project = project;
        gui = null;
    }
    
    public Component getComponent () {
        if (gui == null) {
            gui = new SimpleTargetChooserPanelGUI(project, folders);
            gui.addChangeListener(this);
        }
        return gui;
    }

    public HelpCtx getHelp () {
        return HelpCtx.DEFAULT_HELP;
    }

    public boolean isValid () {
        // With no GUI yet or no name entered, this fails without consulting the file system or
        // touching the wizard.
        boolean ok = gui != null && gui.getTargetName () != null;         
        if (!ok) {
            return false;
        }        
        FileObject template = Templates.getTemplate (wizard);
        // The name is checked against the chosen source root using the template's extension. The
        // resulting message, or null, is published on the wizard so the dialog can display it.
        String errorMessage = ProjectUtilities.canUseFileName(gui.getTargetGroup().getRootFolder(), "", gui.getTargetName(), template.getExt(), false);
        wizard.putProperty("WizardPanel_errorMessage", errorMessage); // NOI18N
        return errorMessage == null;
    }

    public synchronized void addChangeListener (ChangeListener l) {
        listeners.add(l);
    }
    
    public synchronized void removeChangeListener (ChangeListener l) {
        listeners.remove(l);
    }
    
    private void fireChange () {
        ChangeEvent e = new ChangeEvent (this);
        List templist;
        // Copying under the lock lets listeners add or remove themselves during notification, and
        // keeps the lock released while the callbacks run.
        synchronized (this) {
            templist = new ArrayList (listeners);
        }
        Iterator it = templist.iterator ();
        while (it.hasNext ()) {
            ((ChangeListener) it.next ()).stateChanged (e);
        }
    }

    public void readSettings (Object settings) {
        this.wizard = (WizardDescriptor)settings;
        if (gui == null) {
            // Update from custom panels requires the gui to be present
            // and settings are read before is called getComponent()
            getComponent ();
        }
        // The wizard's preselected folder and template decide the initial values the GUI shows.
        FileObject preselectedTarget = Templates.getTargetFolder(wizard);
        gui.initValues(Templates.getTemplate(wizard), preselectedTarget);
        // A title the GUI supplies as a client property overrides the wizard title; storeSettings
        // clears it again.
        Object substitute = gui.getClientProperty ("NewFileWizard_Title"); // NOI18N
        if (substitute != null) {
            wizard.putProperty("NewFileWizard_Title", substitute); // NOI18N
        }    
        // Step names for the wizard: the template step followed by this one.
        wizard.putProperty ("WizardPanel_contentData", new String[] {NbBundle.getBundle(SimpleTargetChooserPanel.class).getString("LBL_TemplatesPanel_Name"),NbBundle.getBundle(SimpleTargetChooserPanel.class).getString("LBL_SimpleTargetChooserPanel_Name")}); // NOI18N
    }

    public void storeSettings (Object settings) {
        WizardDescriptor wdSettings = (WizardDescriptor)settings;
        // Going back stores nothing and skips validation, so the user can leave this step even
        // while it is invalid.
        if (WizardDescriptor.PREVIOUS_OPTION.equals(wdSettings.getValue())) {
            return;
        }
        if (isValid()) {
            String targetName = gui.getTargetName();
            // Only the last path segment becomes the file name; for "/Foo" this yields "Foo".
            if (targetName.indexOf('/') >= 0) { // NOI18N
                targetName = targetName.substring(targetName.lastIndexOf('/') + 1); // NOI18N
            }   
            Templates.setTargetFolder(wdSettings, getTargetFolderFromGUI());
            Templates.setTargetName(wdSettings, targetName);
        }
        wdSettings.putProperty ("NewFileWizard_Title", null); // NOI18N
    }

    // Listener to changes of the gui ----------------------------------------- 
    
    public void stateChanged (ChangeEvent e) {
        fireChange();
    }
    
    
    /**
     * Uses the part of the typed name before its last slash as a folder under the chosen root. A
     * lone leading slash, as in "/Foo", does not count because indexOf must be above zero, so the
     * root itself is used. If the folder cannot be created, a warning is logged and null is
     * returned.
     */
    private FileObject getTargetFolderFromGUI() {
        FileObject rootFolder = gui.getTargetGroup().getRootFolder();
        String targetName = gui.getTargetName();
        FileObject targetFolder;
        if (targetName.indexOf('/') > 0) { // NOI18N
            String folderName = targetName.substring(0, targetName.lastIndexOf('/')); // NOI18N
            targetFolder = rootFolder.getFileObject(folderName);
            if (targetFolder == null) {
                try {
                    targetFolder = FileUtil.createFolder(rootFolder, folderName);
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "Cannot create " + folderName + " in " + rootFolder, ex); // NOI18N
                }
            }
        } else {
            targetFolder = rootFolder;
        }
        return targetFolder;
    }

}
