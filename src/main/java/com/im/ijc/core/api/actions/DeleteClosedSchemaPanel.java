package com.im.ijc.core.api.actions;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

/**
 * Confirmation body for deleting a schema connection whose schema is closed. When the checkbox is
 * ticked the schema is opened first so that its contents can be erased as well.
 */
class DeleteClosedSchemaPanel extends JPanel {

    public DeleteClosedSchemaPanel() {
        initComponents();
    }

    /**
     * @return true if the user asked to delete the schema contents too, not only the connection
     */
    public boolean isDeleteEnabled() {
        return deleteContentsOption.isSelected();
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        deleteContentsOption = new JCheckBox();

        jScrollPane1.setBorder(null);

        // Read-only text with the panel background reads like a label.
        jTextArea1.setBackground(getBackground());
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(4);
        jTextArea1.setText(NbBundle.getMessage(DeleteClosedSchemaPanel.class, "TEXT_DeleteClosedSchema_Information")); // NOI18N
        jTextArea1.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jTextArea1);

        deleteContentsOption.setText(NbBundle.getMessage(DeleteClosedSchemaPanel.class, "CHECK_DeleteClosedSchema_DeleteContents")); // NOI18N
        deleteContentsOption.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteContentsOption.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)
                    .addComponent(deleteContentsOption))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteContentsOption)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JCheckBox deleteContentsOption;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
}
