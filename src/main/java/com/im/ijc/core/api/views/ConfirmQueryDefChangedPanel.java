/*
 * Swing panel that shows a read-only, word-wrapped message taken from the resource bundle above a
 * check box, whose state callers read through isRememberDecisionChecked. The constructor calls
 * initComponents, which builds all components once. The message sits in a borderless scroll pane
 * with a fixed 40-pixel height.
 */
package com.im.ijc.core.api.views;

class ConfirmQueryDefChangedPanel extends javax.swing.JPanel {

    public ConfirmQueryDefChangedPanel() {
        initComponents();
    }

    /**
     * Returns the live selection state of the check box. It starts unselected, because
     * initComponents never selects it.
     */
    public boolean isRememberDecisionChecked() {
        return rememberUserDecisionCheckBox.isSelected();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        infoScrollPane = new javax.swing.JScrollPane();
        infoTextArea = new javax.swing.JTextArea();
        rememberUserDecisionCheckBox = new javax.swing.JCheckBox();

        // The scroll pane has no border and the text area is not opaque, so the message blends
        // into the panel the way a plain label would.
        infoScrollPane.setBorder(null);

        infoTextArea.setEditable(false);
        // The font is given by name and size; the style value 0 is plain.
        infoTextArea.setFont(new java.awt.Font("Tahoma", 0, 12));
        infoTextArea.setLineWrap(true);
        infoTextArea.setRows(2);
        infoTextArea.setText(org.openide.util.NbBundle.getMessage(ConfirmQueryDefChangedPanel.class, "ConfirmQueryDefChangedPanel.infoTextArea.text")); // NOI18N
        infoTextArea.setWrapStyleWord(true);
        infoTextArea.setOpaque(false);
        infoScrollPane.setViewportView(infoTextArea);

        // The colours are copied from the panel once, at construction. Later changes to the
        // panel's colours are not passed on to the check box.
        rememberUserDecisionCheckBox.setBackground(getBackground());
        rememberUserDecisionCheckBox.setForeground(getForeground());
        rememberUserDecisionCheckBox.setText(org.openide.util.NbBundle.getMessage(ConfirmQueryDefChangedPanel.class, "ConfirmQueryDefChangedPanel.rememberUserDecisionCheckBox.text")); // NOI18N
        // The empty 1-pixel border replaces the default check box border, keeping its edge in line
        // with the text above.
        rememberUserDecisionCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        // Horizontally, both components stretch to the same width between the container gaps and
        // share a leading edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(rememberUserDecisionCheckBox, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(infoScrollPane, javax.swing.GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        // The message area keeps a preferred height of 40 pixels. The final container gap can grow
        // without limit, so extra vertical space goes below the check box rather than to the text.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(infoScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rememberUserDecisionCheckBox)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane infoScrollPane;
    private javax.swing.JTextArea infoTextArea;
    private javax.swing.JCheckBox rememberUserDecisionCheckBox;
    // End of variables declaration//GEN-END:variables
}
