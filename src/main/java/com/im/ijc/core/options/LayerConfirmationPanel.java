/*
 * An empty panel: construction only sets a GridBagLayout, and read() does nothing.
 */
package com.im.ijc.core.options;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class LayerConfirmationPanel extends JPanel {

    /** Creates new form LayerConfirmationPanel */
    public LayerConfirmationPanel() {
        initComponents();
    }

    public void read() {
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
    }
}
