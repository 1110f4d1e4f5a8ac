/*
 * Lays out a read-only, word-wrapped message in the centre and one check box below it, 8 pixels
 * apart inside a 10-pixel empty border; subclasses pass both texts in and expose isChecked under
 * their own names.
 */
package com.im.ijc.core.api.actions;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.openide.awt.Mnemonics;

/**
 * Confirmation body: a wrapped message above one check box.
 */
class MessageCheckBoxPanel extends JPanel {

    private final JCheckBox checkBox = new JCheckBox();

    MessageCheckBoxPanel(String message, String checkBoxText) {
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Read-only text with the panel background reads like a label.
        JTextArea messageTA = new JTextArea(message, 3, 40);
        // The colour is copied once, when the panel is built, so a later change of the panel
        // background does not reach the text area.
        messageTA.setBackground(getBackground());
        messageTA.setEditable(false);
        messageTA.setLineWrap(true);
        messageTA.setWrapStyleWord(true);
        // Mnemonics takes the mnemonic marker out of the bundle text and sets it as the check
        // box's mnemonic.
        Mnemonics.setLocalizedText(checkBox, checkBoxText);
        add(messageTA, BorderLayout.CENTER);
        add(checkBox, BorderLayout.SOUTH);
    }

    boolean isChecked() {
        return checkBox.isSelected();
    }
}
