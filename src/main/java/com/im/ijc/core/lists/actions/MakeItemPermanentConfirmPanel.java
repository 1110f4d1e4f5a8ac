/*
 * Provides the dialog body for naming an item that is being made permanent: a question, a name
 * field, a never-ask checkbox and a red error line. Each edit in the name field is written into
 * the shared options object. The approve button is enabled only while those options report the
 * name as valid, and their error message is shown. The constructor runs initComponents before it
 * uses any component, and calls nameChanged once so the initial name is validated.
 */
package com.im.ijc.core.lists.actions;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

/**
 * Panel for making item permanent
 */
@SuppressWarnings("serial")
class MakeItemPermanentConfirmPanel extends JPanel {
    /**
     * This button is owned by the dialog's caller; the panel only switches its enabled state.
     */
    private JButton approveButton;
    /**
     * This options object is shared with the caller, which reads the final name back from it.
     */
    private DFNewTypeWellKnownOptions.SingleDFItem nto;
    
    // GUI components
    private JLabel errorMsgTF;
    private JLabel nameLabel;
    private JTextField nameTF;
    private JCheckBox neverAskCheckbox;
    private JLabel questionLabel;
    
    public MakeItemPermanentConfirmPanel(String question, JButton approveButton, 
            DFNewTypeWellKnownOptions.SingleDFItem nto, String initName) {
        
        initComponents();
        
        this.questionLabel.setText(question);
        this.approveButton = approveButton;
        this.nto = nto;
        // The initial name is selected so that typing replaces it.
        nameTF.setText(initName);
        nameTF.selectAll();
        // The listener is not registered yet, so this call validates the initial name and sets the
        // button state directly.
        nameChanged();
        
        nameTF.getDocument().addDocumentListener(new DocumentAdapter() {

            @Override
            public void change(DocumentEvent e) {
                nameChanged();
            }
        });
    }
    
    private void nameChanged() {
        // The text is stored first so that isValid and getErrorMessage judge the current name.
        nto.setNewDFItemName(nameTF.getText());
        approveButton.setEnabled(nto.isValid());
        String errMsg = nto.getErrorMessage();
        errorMsgTF.setText(errMsg == null ? "" : errMsg);
    }
    
    /**
     * The text change goes through the document listener, so validation and the button state
     * follow it.
     */
    public void setItemName(String name) {
        this.nameTF.setText(name);
    }
    
    /**
     * This returns the raw field text; the options object holds the same value after each edit.
     */
    public String getItemName() {
        return nameTF.getText();
    }
    
    public boolean isNeverAskChecked() {
        return neverAskCheckbox.isSelected();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        questionLabel = new JLabel();
        nameLabel = new JLabel();
        nameTF = new JTextField();
        neverAskCheckbox = new JCheckBox();
        errorMsgTF = new JLabel();

        questionLabel.setText(NbBundle.getMessage(MakeItemPermanentConfirmPanel.class, "MakeItemPermanentConfirmPanel.questionLabel.text")); // NOI18N

        nameLabel.setText(NbBundle.getMessage(MakeItemPermanentConfirmPanel.class, "MakeItemPermanentConfirmPanel.nameLabel.text")); // NOI18N

        neverAskCheckbox.setText(NbBundle.getMessage(MakeItemPermanentConfirmPanel.class, "MakeItemPermanentConfirmPanel.neverAskCheckbox.text")); // NOI18N

        errorMsgTF.setForeground(Color.red);
        errorMsgTF.setText(" ");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the name row is indented 10 px and the checkbox 20 px, the name field's
        // preferred width is 315 px, and the error label stretches across the width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(questionLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(neverAskCheckbox))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(nameLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(nameTF, GroupLayout.PREFERRED_SIZE, 315, GroupLayout.PREFERRED_SIZE))))
                    .addComponent(errorMsgTF, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the order is the question, an 18 px gap, the name row aligned on its
        // baseline, the checkbox, a 28 px gap and the error line.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(questionLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                    .addComponent(nameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(neverAskCheckbox)
                .addGap(28, 28, 28)
                .addComponent(errorMsgTF)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    
}
