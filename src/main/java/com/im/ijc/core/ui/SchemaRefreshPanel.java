/*
 * Dialog body shared by both schema refresh services: a read-only HTML message in a scroll pane
 * above a do-not-show-again checkbox. The constructor builds the components and then sets the
 * message, and showAgain reports the inverse of the checkbox, so callers store it directly as
 * their enabled flag.
 */
package com.im.ijc.core.ui;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

final class SchemaRefreshPanel extends JPanel {

    public SchemaRefreshPanel(String msg) {
        initComponents();
        messagePane.setText(msg);
    }

    boolean showAgain() {
        // The checkbox starts unticked, so this returns true unless the user ticked it.
        return !doNotShowAgainCheckBox.isSelected();
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        messagePane = new JTextPane();
        doNotShowAgainCheckBox = new JCheckBox();

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        messagePane.setEditable(false);
        // Matching the panel background makes the read-only pane look like a label rather than an
        // input field.
        messagePane.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        messagePane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // HTML content lets callers pass line breaks and links, such as the anchors built by the
        // verification service.
        messagePane.setContentType("text/html");
        jScrollPane1.setViewportView(messagePane);

        Mnemonics.setLocalizedText(doNotShowAgainCheckBox, NbBundle.getMessage(SchemaRefreshPanel.class, "SchemaRefreshPanel.doNotShowAgainCheckBox.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The message area prefers 455 pixels of width and stretches horizontally; the checkbox
        // keeps its own width, with a growable gap after it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(doNotShowAgainCheckBox)
                .addGap(0, 0, Short.MAX_VALUE))
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The message area prefers 136 pixels of height and takes any extra vertical space; the
        // checkbox sits 9 pixels below it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                .addGap(9, 9, 9)
                .addComponent(doNotShowAgainCheckBox))
        );
    }

    private JCheckBox doNotShowAgainCheckBox;
    private JScrollPane jScrollPane1;
    private JTextPane messagePane;

}
