/*
 * Builds the dialog body for deleting rows linked through a many-to-many join. It shows the
 * prepared question text above two grouped radio buttons: one removes only the join-table link,
 * the other deletes the rows completely. The link-only button starts selected, and
 * isDeleteFromJoinTable reports whether it is still selected when the caller reads it.
 */
package com.im.ijc.core.api.actions;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

class DeleteRowsMNPanel extends JPanel {

    /**
     * Must be set before initComponents runs, because initComponents copies it into the text area.
     */
    private final String question;

    public DeleteRowsMNPanel(String question) {
        this.question = question;
        initComponents();
    }

    /**
     * The two buttons share a ButtonGroup, so false here means the full-delete button is selected.
     */
    public boolean isDeleteFromJoinTable() {
        return deleteJoinTableRowRB.isSelected();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        deleteRowRB = new JRadioButton();
        deleteJoinTableRowRB = new JRadioButton();
        questionSP = new JScrollPane();
        questionTA = new JTextArea();

        buttonGroup1.add(deleteRowRB);
        deleteRowRB.setText(NbBundle.getMessage(DeleteRowsMNPanel.class, "LBL_DeleteRowCompletely")); // NOI18N
        deleteRowRB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteRowRB.setMargin(new Insets(0, 0, 0, 0));

        buttonGroup1.add(deleteJoinTableRowRB);
        // Preselecting the link-only option means confirming without a change removes only the
        // link.
        deleteJoinTableRowRB.setSelected(true);
        deleteJoinTableRowRB.setText(NbBundle.getMessage(DeleteRowsMNPanel.class, "LBL_DeleteOnlyJoinTableRow")); // NOI18N
        deleteJoinTableRowRB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteJoinTableRowRB.setMargin(new Insets(0, 0, 0, 0));

        questionSP.setBorder(null);

        questionTA.setColumns(20);
        questionTA.setEditable(false);
        questionTA.setFont(new Font("Courier", 0, 12)); // NOI18N
        questionTA.setLineWrap(true);
        questionTA.setRows(3);
        questionTA.setText(question);
        questionTA.setWrapStyleWord(true);
        questionTA.setBorder(null);
        // Borderless and non-opaque, the read-only question shows as plain text on the panel
        // background.
        questionTA.setOpaque(false);
        questionSP.setViewportView(questionTA);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The radio buttons are indented 10 pixels under the question.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(questionSP)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(deleteRowRB)
                            .addComponent(deleteJoinTableRowRB))))
                .addContainerGap())
        );
        // The link-only button is placed above the full-delete one, and the final gap absorbs any
        // extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(questionSP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteJoinTableRowRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteRowRB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private ButtonGroup buttonGroup1;
    private JRadioButton deleteJoinTableRowRB;
    private JRadioButton deleteRowRB;
    private JScrollPane questionSP;
    private JTextArea questionTA;
}
