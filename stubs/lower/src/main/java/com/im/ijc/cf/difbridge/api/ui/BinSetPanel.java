/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.ijc.cf.api.CFBinSet;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Edits one bin set; here only its name (the bins need the absent module's editor). Edits go to the bin set as typed. */
public class BinSetPanel extends JPanel {

    private final JTextField nameField = new JTextField(20);
    private CFBinSet binSet;
    private JButton[] approveButtons = new JButton[0];

    public BinSetPanel() {
        super(new BorderLayout(6, 0));
        add(new JLabel("Name:"), BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            public void changedUpdate(DocumentEvent e) {
                edited();
            }
        });
    }

    public void setBinSet(CFBinSet binSet) {
        this.binSet = null;
        nameField.setText(binSet.getName());
        this.binSet = binSet;
        edited();
    }

    /** Buttons enabled only while the edited bin set is valid (has a name). */
    public void setApproveButtons(JButton[] buttons) {
        approveButtons = buttons.clone();
        edited();
    }

    private void edited() {
        String name = nameField.getText().trim();
        if (binSet != null && !name.isEmpty()) {
            binSet.setName(name);
        }
        for (JButton b : approveButtons) {
            b.setEnabled(!name.isEmpty());
        }
    }
}
