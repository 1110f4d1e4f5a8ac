/*
 * Shows a DFCustomizer, which must also be a JComponent, in a scroll pane above a status label and
 * Apply and Discard buttons. The editor listens to the customizer's "dataValid", "modified" and
 * "errorMessage" properties and recomputes the button states and the warning text and icon from
 * them each time. Apply passes the customizer to IJCCoreUtils.applyChangesWithProgress, and
 * Discard calls its cancelChanges. initComponents must run before setCustomizer, because
 * setCustomizer uses the panel and buttons it creates.
 */
package com.im.ijc.core.api.ui;

import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public final class DFCustomizerEditor extends JPanel {
    private DFCustomizer customizer;
    /**
     * Strong reference to the listener; the customizer holds it only weakly, so without this field
     * the listener could be garbage collected and the buttons would stop updating.
     */
    private PropertyChangeListener pcl;

    public DFCustomizerEditor(DFCustomizer customizer) {
        // Components must exist before setCustomizer adds the customizer to customizerPanel and
        // sets the button states.
        initComponents();
        setCustomizer(customizer);
        MacUtil.setTransparent(new JComponent[]{this, customizerPanel, buttonPanel});
    }

    /**
     * Installs the customizer's component in the center of the scrollable panel and starts
     * following its state changes.
     */
    public void setCustomizer(DFCustomizer customizer) {
        // A null customizer fails this test too, so it gets the same IllegalArgumentException.
        if (!(customizer instanceof JComponent)) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(DFCustomizerEditor.class, "EXC_custNotJComponent"));
        }
        this.customizer = customizer;
        pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("dataValid".equals(evt.getPropertyName())
                        || "modified".equals(evt.getPropertyName())
                        || "errorMessage".equals(evt.getPropertyName())) { // NOI18N

                    updateButtonsState();
                }
            }
        };
        /*
         The listener is registered through a weak listener, so the
         customizer does not keep this editor reachable.
         */

        PropertyChangeListener wpcl = WeakListeners.propertyChange(pcl, customizer);
        customizer.addPropertyChangeListener(wpcl);

        customizerPanel.add((JComponent) customizer, BorderLayout.CENTER);

        // Sets the initial state, because the listener fires only on later changes.
        updateButtonsState();
    }

    /**
     * Apply needs data that is both valid and modified, and Discard needs only modified. For
     * example, a modified customizer with invalid data enables Discard alone and shows its message
     * with the error icon.
     */
    private void updateButtonsState() {
        applyButton.setEnabled(customizer != null
                && customizer.isDataValid()
                && customizer.isModified());
        discardButton.setEnabled(customizer != null
                && customizer.isModified());
        if (customizer != null) {
            warningLabel.setText(customizer.getErrorMessage());
            // No message (null or empty) shows no icon. A non-empty one shows a warning icon
            // while the data is still valid and an error icon otherwise.
            if (customizer.getErrorMessage() == null || customizer.getErrorMessage().isEmpty()) {
                warningLabel.setIcon(null);
            } else {
                // A message with still-valid data is a warning, for example a notice that does not
                // block Apply; with invalid data it is an error.
                warningLabel.setIcon(customizer.isDataValid()
                        ? CommonImageUtilities.getWarningIcon()
                        : CommonImageUtilities.getErrorIcon());

            }
        } else {
            warningLabel.setText("");
            warningLabel.setIcon(null);
        }

    }

    /**
     * Builds the layout: the scroll pane takes all extra height, with an 18-pixel gap above the
     * button panel, which keeps its preferred height; in the button panel the full-width warning
     * label sits above the right-aligned Apply and Discard buttons.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonPanel = new JPanel();
        warningLabel = new JLabel();
        applyButton = new JButton();
        discardButton = new JButton();
        customizerScrollPane = new JScrollPane();
        customizerPanel = new JPanel();

        warningLabel.setForeground(Color.red);
        // Minimum, preferred and maximum heights are all 18, so the row keeps its height whether
        // the label is empty or shows a message.
        warningLabel.setMaximumSize(new Dimension(3, 18));
        warningLabel.setMinimumSize(new Dimension(0, 18));
        warningLabel.setPreferredSize(new Dimension(3, 18));
        applyButton.setText(NbBundle.getMessage(DFCustomizerEditor.class, "LBL_apply")); // NOI18N

        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });

        discardButton.setText(NbBundle.getMessage(DFCustomizerEditor.class, "LBL_discard", new Object[0])); // NOI18N

        discardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                discardButtonActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(buttonPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                                                .addComponent(applyButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(discardButton))
                                        .addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE))
                                .addContainerGap())
        );
        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(warningLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(discardButton)
                                        .addComponent(applyButton))
                                .addContainerGap())
        );

        customizerPanel.setLayout(new BorderLayout());
        customizerScrollPane.setViewportView(customizerPanel);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(customizerScrollPane)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(customizerScrollPane, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }//GEN-END:initComponents

    /**
     * Reverts the customizer; the state update follows through the "modified" property listener,
     * not here.
     */
    private void discardButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_discardButtonActionPerformed
        customizer.cancelChanges();
    }//GEN-LAST:event_discardButtonActionPerformed

    /**
     * The button states change only when the customizer fires its property changes after applying.
     */
    private void applyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_applyButtonActionPerformed
        IJCCoreUtils.applyChangesWithProgress(customizer);
    }//GEN-LAST:event_applyButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton applyButton;
    private JPanel buttonPanel;
    private JPanel customizerPanel;
    private JScrollPane customizerScrollPane;
    private JButton discardButton;
    private JLabel warningLabel;
    // End of variables declaration//GEN-END:variables

}
