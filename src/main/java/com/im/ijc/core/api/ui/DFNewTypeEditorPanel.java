/*
 * Shows the customizer of a DFNewType's options in the centre and a red error line underneath. The
 * error line is refreshed from options.getErrorMessage whenever the options fire a "valid" or
 * "errorMessage" change. Without a new type, the no-argument constructor leaves the panel empty
 * with a blank warning.
 */
package com.im.ijc.core.api.ui;

import com.im.commons.ui.beans.BeanUtils;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DFNewTypeEditorPanel extends JPanel {

    /**
     * Set only by setNewType; updateValidState uses its null state to tell whether options exist
     * yet.
     */
    private JComponent customizer;
    private DFNewTypeOptions options;
    private JLabel warningLabel;

    public DFNewTypeEditorPanel(DFNewType newType) {
        initComponents();
        setNewType(newType);
    }

    /** Creates a new instance of DFNewTypeEditorPanel */
    public DFNewTypeEditorPanel() {
        initComponents();
        // No options exist here, so this replaces the placeholder "." with an empty warning.
        updateValidState();
    }

    public void setNewType(DFNewType newType) {
        // BeanUtils.findUICustomizer supplies the editor component for these options; the assert
        // only fires when assertions are enabled.
        this.options = newType.getOptions();
        customizer = BeanUtils.findUICustomizer(options);
        assert customizer != null : "NewTypeOptions must have a customizer";
        options.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Other option properties do not affect the warning, so they are ignored.
                if ("valid".equals(evt.getPropertyName()) || "errorMessage".equals(evt.getPropertyName())) {
                    updateValidState();
                }
            }
        });
        // Placed in CENTER of the BorderLayout set in initComponents, above the warning label in
        // SOUTH.
        add(customizer, BorderLayout.CENTER);
        updateValidState();
    }

    private void updateValidState() {
        if (customizer != null) {
            warningLabel.setText(options.getErrorMessage());
        } else {
            warningLabel.setText("");
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        warningLabel = new javax.swing.JLabel();

        // Fixed minimum and preferred sizes give the customizer room regardless of its own size
        // hints.
        setMinimumSize(new java.awt.Dimension(400, 300));
        setPreferredSize(new java.awt.Dimension(562, 320));
        setLayout(new java.awt.BorderLayout());

        warningLabel.setForeground(java.awt.Color.red);
        warningLabel.setText(".");
        add(warningLabel, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>
}
