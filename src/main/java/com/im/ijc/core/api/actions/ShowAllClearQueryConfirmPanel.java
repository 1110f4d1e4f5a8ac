package com.im.ijc.core.api.actions;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Body of the question asked before all data are shown: the working query is either cleared or
 * kept. The checkbox lets the user remember the answer so the question is not asked again.
 */
final class ShowAllClearQueryConfirmPanel extends JPanel {

    public ShowAllClearQueryConfirmPanel() {
        initComponents();
    }

    public boolean isRememberDecisionChecked() {
        return rememberDecisionCB.isSelected();
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        messageTA = new JTextArea();
        rememberDecisionCB = new JCheckBox();

        jScrollPane1.setBorder(null);

        // Read-only text with the panel background reads like a label.
        messageTA.setBackground(getBackground());
        messageTA.setColumns(40);
        messageTA.setEditable(false);
        messageTA.setLineWrap(true);
        messageTA.setRows(3);
        messageTA.setText(NbBundle.getMessage(ShowAllClearQueryConfirmPanel.class, "TEXT_ShowAllClearQuery_Question")); // NOI18N
        messageTA.setWrapStyleWord(true);
        jScrollPane1.setViewportView(messageTA);

        Mnemonics.setLocalizedText(rememberDecisionCB, NbBundle.getMessage(ShowAllClearQueryConfirmPanel.class, "CHECK_ShowAllClearQuery_Remember")); // NOI18N
        rememberDecisionCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rememberDecisionCB.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(rememberDecisionCB))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rememberDecisionCB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JScrollPane jScrollPane1;
    private JTextArea messageTA;
    private JCheckBox rememberDecisionCB;
}
