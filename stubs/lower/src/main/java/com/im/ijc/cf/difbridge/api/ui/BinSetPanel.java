/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.ijc.cf.api.CFBinSet;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Edits one bin set: its name and its bins. */
public class BinSetPanel extends JPanel {

    public BinSetPanel() {
        throw new UnsupportedOperationException("Editing bin sets needs the conditional formatting module's editor");
    }

    public void setBinSet(CFBinSet binSet) {
        throw new UnsupportedOperationException("Editing bin sets needs the conditional formatting module's editor");
    }

    /** Buttons enabled only while the edited bin set is valid. */
    public void setApproveButtons(JButton[] buttons) {
        throw new UnsupportedOperationException("Editing bin sets needs the conditional formatting module's editor");
    }
}
