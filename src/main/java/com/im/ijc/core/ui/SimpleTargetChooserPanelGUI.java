/*
 * Collects the target of a new file, a typed name and one of the project's source groups, and
 * shows the path the file will get. Every name edit and location choice goes to changed, which
 * recomputes that path from the group's root folder, the name and the template's extension and
 * then notifies the registered change listeners. initValues must run before names get an
 * extension, since the extension is empty until then. Callers read the result through
 * getTargetName and getTargetGroup.
 */
package com.im.ijc.core.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.SourceGroup;
import org.openide.awt.Mnemonics;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.ChangeSupport;
import org.openide.util.NbBundle;

/**
 * Form of the new file wizard step: the name of the new file and the location (one of the
 * project's source groups) it is created in, with the resulting file shown. Listeners are told of
 * every change.
 */
final class SimpleTargetChooserPanelGUI extends JPanel {

    private final ChangeSupport changeSupport = new ChangeSupport(this);
    /**
     * The template's extension without the dot; it is empty until initValues runs, and while it is
     * empty the name is used without a dot.
     */
    private String extension = ""; // NOI18N

    SimpleTargetChooserPanelGUI(Project project, SourceGroup[] folders) {
        initComponents();
        setName(NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "LBL_SimpleTargetChooserPanelGUI_Name")); // NOI18N
        // The project field only shows the project's display name.
        projectTF.setText(org.netbeans.api.project.ProjectUtils.getInformation(project).getDisplayName());
        // DefaultComboBoxModel selects the first source group when the array is not empty, so a
        // location is chosen from the start; an empty array leaves none, and the created-file
        // field then stays blank.
        locationCB.setModel(new DefaultComboBoxModel<>(folders));
        locationCB.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Source groups are rendered by their display name; any other value falls back to
                // the default rendering.
                Object text = value instanceof SourceGroup ? ((SourceGroup) value).getDisplayName() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // Choosing another location refreshes the path and notifies listeners.
        locationCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changed();
            }
        });
        // Every insertion or removal in the name field, including setText from code, recomputes
        // the path, so listeners may get several events for one change.
        nameTF.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    /**
     * Proposes a name from the template and selects the location holding the preselected folder.
     */
    void initValues(FileObject template, FileObject preselectedFolder) {
        extension = template.getExt();
        // Picks the first source group whose root is the preselected folder or contains it; with
        // roots /p/src and /p/test, the folder /p/test/data selects the test group. If none
        // matches, or there is no preselected folder, the current selection stays.
        for (int i = 0; i < locationCB.getItemCount(); i++) {
            FileObject root = locationCB.getItemAt(i).getRootFolder();
            if (preselectedFolder != null && (root.equals(preselectedFolder) || FileUtil.isParentOf(root, preselectedFolder))) {
                locationCB.setSelectedIndex(i);
                break;
            }
        }
        // The proposed name comes from a bundle message built on the template's name; selecting it
        // all lets typing replace it at once.
        nameTF.setText(NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "TXT_SimpleTargetChooserPanelGUI_NewName", template.getName())); // NOI18N
        nameTF.selectAll();
        // Runs once more after both the location and the name are set, so the shown path and the
        // listeners reflect the final values.
        changed();
    }

    /**
     * @return the name of the new file without extension, or null if none is typed
     */
    String getTargetName() {
        // The text is trimmed, so a blank name such as three spaces yields null, just like an
        // empty field.
        String name = nameTF.getText().trim();
        return name.isEmpty() ? null : name;
    }

    SourceGroup getTargetGroup() {
        // Null when the combo box holds no source groups.
        return (SourceGroup) locationCB.getSelectedItem();
    }

    void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    private void changed() {
        SourceGroup group = getTargetGroup();
        String name = getTargetName();
        if (group != null && name != null) {
            // Example: root folder /home/u/proj/src, name Report and extension xml give
            // /home/u/proj/src/Report.xml; with no extension the result is
            // /home/u/proj/src/Report.
            File root = FileUtil.toFile(group.getRootFolder());
            String fileName = extension.isEmpty() ? name : name + "." + extension; // NOI18N
            // FileUtil.toFile returns null for a folder that is not on the local disk; the
            // FileObject's own path joined with a slash is shown then.
            createdFileTF.setText(root != null ? new File(root, fileName).getPath() : group.getRootFolder().getPath() + "/" + fileName); // NOI18N
        } else {
            // Without a location or a name no path is shown, but listeners are still notified, so
            // they see that the input changed.
            createdFileTF.setText(""); // NOI18N
        }
        // Fired on every call, whether or not the path changed.
        changeSupport.fireChange();
    }

    private void initComponents() {
        nameL = new JLabel();
        nameTF = new JTextField();
        projectL = new JLabel();
        projectTF = new JTextField();
        locationL = new JLabel();
        locationCB = new JComboBox<>();
        createdFileL = new JLabel();
        createdFileTF = new JTextField();

        nameL.setLabelFor(nameTF);
        Mnemonics.setLocalizedText(nameL, NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "SimpleTargetChooserPanelGUI.nameL.text")); // NOI18N
        projectL.setLabelFor(projectTF);
        Mnemonics.setLocalizedText(projectL, NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "SimpleTargetChooserPanelGUI.projectL.text")); // NOI18N
        // The project and created-file fields only display values and cannot be edited.
        projectTF.setEditable(false);
        locationL.setLabelFor(locationCB);
        Mnemonics.setLocalizedText(locationL, NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "SimpleTargetChooserPanelGUI.locationL.text")); // NOI18N
        createdFileL.setLabelFor(createdFileTF);
        Mnemonics.setLocalizedText(createdFileL, NbBundle.getMessage(SimpleTargetChooserPanelGUI.class, "SimpleTargetChooserPanelGUI.createdFileL.text")); // NOI18N
        createdFileTF.setEditable(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nameL)
                    .addComponent(projectL)
                    .addComponent(locationL)
                    .addComponent(createdFileL))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nameTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .addComponent(projectTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .addComponent(locationCB, 0, 320, Short.MAX_VALUE)
                    .addComponent(createdFileTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameL)
                    .addComponent(nameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(projectL)
                    .addComponent(projectTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(locationL)
                    .addComponent(locationCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(createdFileL)
                    .addComponent(createdFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JLabel createdFileL;
    private JTextField createdFileTF;
    private JComboBox<SourceGroup> locationCB;
    private JLabel locationL;
    private JLabel nameL;
    private JTextField nameTF;
    private JLabel projectL;
    private JTextField projectTF;
}
