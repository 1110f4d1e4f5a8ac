/*
 * Builds the dialog body for deleting a schema that is open. It shows read-only explanatory text,
 * a checkbox asking whether to delete the contents as well, and a hidden area holding a
 * DeleteSchemaPanel. Ticking or unticking the checkbox shows or hides that area and repacks the
 * enclosing window. Callers forward a SchemaEraser to the nested panel through setEraser and read
 * the checkbox state through getDeleteOption.
 */
package com.im.ijc.core.api.actions;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;

class DeleteOpenSchemaPanel extends JPanel implements ActionListener {
    private final DeleteSchemaPanel deleteOptions;

    public DeleteOpenSchemaPanel() {
        initComponents();
        // The options area starts hidden, matching the checkbox's initial unselected state.
        optionsPanel.setVisible(false);
        deleteOptions = new DeleteSchemaPanel();
        optionsPanel.add(deleteOptions);
        // The panel listens to its own checkbox; this must come after initComponents, which
        // creates the checkbox.
        deleteSchemaOption.addActionListener(this);
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so calling this does not show or hide the
     * options area by itself.
     */
    public void setDeleteOption(boolean o) {
        deleteSchemaOption.setSelected(o);
    }

    public boolean getDeleteOption() {
        return deleteSchemaOption.isSelected();
    }

    public void setEraser(SchemaEraser eraser) {
        deleteOptions.setEraser(eraser);
    }

    /**
     * Repacks the ancestor window so it grows to fit the options area when shown and shrinks when
     * hidden; this assumes the panel already sits inside a window.
     */
    public void actionPerformed(ActionEvent e) {
        optionsPanel.setVisible(deleteSchemaOption.isSelected());
        Window w = SwingUtilities.getWindowAncestor(this);
        w.pack();
        invalidate();
        repaint();
        w.invalidate();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        deleteSchemaOption = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        optionsPanel = new JPanel();

        deleteSchemaOption.setText(NbBundle.getMessage(DeleteOpenSchemaPanel.class, "CHECK_DeleteOpenSchema_DeleteContents")); // NOI18N
        deleteSchemaOption.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteSchemaOption.setMargin(new Insets(0, 0, 0, 0));

        jScrollPane1.setBorder(null);

        // Reusing the panel background and making the area non-editable lets the wrapped
        // explanation read like a label.
        jTextArea1.setBackground(getBackground());
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(4);
        jTextArea1.setText(NbBundle.getMessage(DeleteOpenSchemaPanel.class, "TEXT_DeleteOpenSchema_Information")); // NOI18N
        jTextArea1.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jTextArea1);

        // A horizontal box layout with a single child lets the nested DeleteSchemaPanel take the
        // row's width.
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.LINE_AXIS));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The options panel is added outside the container gaps so it spans the full width, while
        // the text and checkbox are inset.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)
                    .addComponent(deleteSchemaOption))
                .addContainerGap())
            .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, 443, Short.MAX_VALUE)
        );
        // The explanation is fixed at 63 pixels high; only the options panel stretches vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteSchemaOption)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private JCheckBox deleteSchemaOption;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JPanel optionsPanel;
}
