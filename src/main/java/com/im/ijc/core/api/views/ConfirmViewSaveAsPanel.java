/*
 * Dialog pane for naming a copy of a view. Its text field edits the new item name held in the
 * NewView options taken from the DFNewType, and those options report validity and an error message
 * back. Edits flow from the field into the options through a document listener. The options'
 * property changes flow back through a weakly registered listener, which re-fires "valid" on this
 * panel and shows any error text in red. isDialogPaneValid hands validity to the options. A hidden
 * link label, shown by showDisableQuestionLabel, opens the confirmations page of the Options
 * window.
 */
package com.im.ijc.core.api.views;

import com.im.commons.ui.Dialogs;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.event.DocumentEvent;

import org.netbeans.api.options.OptionsDisplayer;
import org.openide.util.WeakListeners;

/**
 * Save As... Window shown when saving the copy of a view.
 */
class ConfirmViewSaveAsPanel extends javax.swing.JPanel implements Dialogs.ValidatingPane {

    /**
     * Options of the type being created. The constructor casts them to NewView, so a type whose
     * options are of another class fails there with ClassCastException. Both listeners and
     * isDialogPaneValid read this field.
     */
    private DFNewTypeWellKnownOptions.NewView nto;

    /**
     * Kept in a final field because it is registered through WeakListeners. The weak wrapper holds
     * the listener only as long as this panel holds it strongly, so updates keep arriving exactly
     * while the panel is reachable.
     */
    final private PropertyChangeListener ntoPropertyChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("valid".equals(evt.getPropertyName())) {
                // The options' validity change is re-fired as this panel's own "valid" property,
                // with the same old and new values, so listeners on the panel are told of it.
                firePropertyChange("valid", evt.getOldValue(), evt.getNewValue());
            }
            if ("errorMessage".equals(evt.getPropertyName())) {
                // Only a non-null, non-empty message is shown. Null or "" falls through to the
                // one-space placeholder.
                if (nto.getErrorMessage() != null && !"".equals(nto.getErrorMessage())) {
                    nameValidationErrLabel.setText(nto.getErrorMessage());
                } else {
                    // set space, because of the window size recalculated because of label size change.
                    nameValidationErrLabel.setText(" ");
                }
            }
        }
    };

    public ConfirmViewSaveAsPanel(DFNewType<DFView> newViewType) {
        nto = (DFNewTypeWellKnownOptions.NewView) newViewType.getOptions();
        initComponents();

        // This must follow initComponents, which creates saveAsTF and fills it with placeholder
        // bundle text; here that text is replaced by the options' current name. It runs before the
        // document listener is added, so this first fill is not pushed back into setNewDFItemName.
        saveAsTF.setText(nto.getNewDFItemName());
        // Each document change pushes the whole field text into the options. Any validity or error
        // change that results comes back through ntoPropertyChangeListener.
        saveAsTF.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                nto.setNewDFItemName(saveAsTF.getText());
            }
        });

        // The icon is optional. When no image is found for the new type, the label keeps the text
        // that initComponents set from the bundle.
        Image newViewIcon = CommonImageUtilities.findIcon(newViewType);
        if (newViewIcon != null) {
            ImageIcon icon = new ImageIcon(newViewIcon);
            viewIcon.setIcon(icon);
            viewIcon.setSize(icon.getIconWidth(), saveAsTF.getHeight());
        }

        // Passing nto as the source lets the weak wrapper remove itself from nto once the panel's
        // listener has been collected. The options then do not keep this panel alive.
        nto.addPropertyChangeListener(WeakListeners.propertyChange(ntoPropertyChangeListener, nto));

        // The link to the confirmation settings starts hidden; showDisableQuestionLabel is the
        // only place here that shows it.
        disableQuestionLabel.setVisible(false);

    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        saveAsLabel = new javax.swing.JLabel();
        saveAsTF = new javax.swing.JTextField();
        messageLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        nameValidationErrLabel = new javax.swing.JTextArea();
        viewIcon = new javax.swing.JLabel();
        disableQuestionPanel = new javax.swing.JPanel();
        disableQuestionLabel = new javax.swing.JLabel();

        saveAsLabel.setLabelFor(saveAsTF);
        saveAsLabel.setText(org.openide.util.NbBundle.getMessage(ConfirmViewSaveAsPanel.class, "ConfirmViewSaveAsPanel.saveAsLabel.text")); // NOI18N

        // This bundle text is only a placeholder; the constructor overwrites it with the name from
        // the options.
        saveAsTF.setText(org.openide.util.NbBundle.getMessage(ConfirmViewSaveAsPanel.class, "ConfirmViewSaveAsPanel.saveAsTF.text")); // NOI18N

        messageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        messageLabel.setText(org.openide.util.NbBundle.getMessage(ConfirmViewSaveAsPanel.class, "ConfirmViewSaveAsPanel.messageLabel.text")); // NOI18N

        jScrollPane1.setBorder(null);
        // The scroll pane and the text area both get a preferred height of 33 pixels. This keeps
        // room for one line of error text even while only the placeholder is shown.
        jScrollPane1.setMinimumSize(new java.awt.Dimension(25, 33));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(220, 33));

        nameValidationErrLabel.setEditable(false);
        nameValidationErrLabel.setColumns(20);
        nameValidationErrLabel.setFont(getFont());
        // The pure red foreground marks the text as a validation error.
        nameValidationErrLabel.setForeground(new java.awt.Color(255, 0, 0));
        nameValidationErrLabel.setLineWrap(true);
        nameValidationErrLabel.setRows(1);
        nameValidationErrLabel.setWrapStyleWord(true);
        nameValidationErrLabel.setBorder(null);
        nameValidationErrLabel.setMinimumSize(new java.awt.Dimension(0, 32));
        nameValidationErrLabel.setOpaque(false);
        nameValidationErrLabel.setPreferredSize(new java.awt.Dimension(220, 33));
        jScrollPane1.setViewportView(nameValidationErrLabel);

        viewIcon.setLabelFor(saveAsTF);
        viewIcon.setText(org.openide.util.NbBundle.getMessage(ConfirmViewSaveAsPanel.class, "ConfirmViewSaveAsPanel.viewIcon.text")); // NOI18N

        // Derives a font two points smaller than the label's default.
        disableQuestionLabel.setFont(disableQuestionLabel.getFont().deriveFont(disableQuestionLabel.getFont().getSize()-2f));
        disableQuestionLabel.setForeground(java.awt.Color.blue);
        disableQuestionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        disableQuestionLabel.setText(org.openide.util.NbBundle.getMessage(ConfirmViewSaveAsPanel.class, "ConfirmViewSaveAsPanel.disableQuestionLabel.text")); // NOI18N
        // A click on this label goes to disableQuestionLabelMouseClicked, so the label acts as a
        // link to the settings.
        disableQuestionLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                disableQuestionLabelMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout disableQuestionPanelLayout = new javax.swing.GroupLayout(disableQuestionPanel);
        disableQuestionPanel.setLayout(disableQuestionPanelLayout);
        disableQuestionPanelLayout.setHorizontalGroup(
            disableQuestionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, disableQuestionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(disableQuestionLabel)
                .addContainerGap())
        );
        disableQuestionPanelLayout.setVerticalGroup(
            disableQuestionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(disableQuestionPanelLayout.createSequentialGroup()
                .addComponent(disableQuestionLabel)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the name row runs label, icon, then text field. The text field takes the
        // remaining width, while the message, link panel and error area span the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(saveAsLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(viewIcon)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveAsTF))
                    .addComponent(disableQuestionPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertical order from the top is message, link panel, name row, then error area. The
        // message is fixed at 16 pixels, and only the error area can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(messageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(disableQuestionPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(saveAsLabel)
                        .addComponent(saveAsTF))
                    .addComponent(viewIcon, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Opens the Options window at the advanced confirmations page named by the path string given
	 * to OptionsDisplayer; the event itself is not used.
	 */
	private void disableQuestionLabelMouseClicked(
			java.awt.event.MouseEvent evt) {
		OptionsDisplayer.getDefault().open("Advanced/com-im-ijc-core-options-ConfirmationsAdvancedOption");
	}

	/**
	 * Validity comes entirely from the options, so the pane is valid exactly when nto reports it
	 * valid.
	 */
	@Override
	public boolean isDialogPaneValid() {
		return nto.isValid();
	}
	
	/**
	 * Replaces the heading text above the name row; the starting text comes from the bundle.
	 */
	public void setMessage(String newMessage) {
		messageLabel.setText(newMessage);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel disableQuestionLabel;
    private javax.swing.JPanel disableQuestionPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JTextArea nameValidationErrLabel;
    private javax.swing.JLabel saveAsLabel;
    private javax.swing.JTextField saveAsTF;
    private javax.swing.JLabel viewIcon;
    // End of variables declaration//GEN-END:variables
	
	public void showDisableQuestionLabel() {
		disableQuestionLabel.setVisible(true);
	}
}
