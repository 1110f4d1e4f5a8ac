/*
 * A Swing panel that lets the user switch between a file mode and a URL mode, type a URL, preview
 * the image it points to, and accept, cancel or clear the value. Every text-field event goes
 * through getSelectedURL, which normalizes the typed text and, on macOS only, enables or disables
 * the accept and preview buttons. When the text is empty it also clears the preview. handlePreview
 * builds on that normalized URL to load an ImageIcon and fit it into the preview label. The radio
 * buttons and selectFileChooser share the isFileChooser flag and show or hide the URL panel
 * through two overridable hooks. The accept, cancel and delete buttons carry distinct action
 * commands that identify the user's choice.
 */
package com.im.ijc.core.api.ui;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.LayoutStyle;

import org.openide.util.Utilities;

/**
 * The buttons are protected so subclasses can reach them. Every component is created and wired in
 * initComponents, which the constructor calls first.
 */
public class URLChooserPanel extends javax.swing.JPanel {
    /**
     * Action command of the accept button, assigned in initComponents, so a listener on that
     * button can recognise an approve click.
     */
    public static final String APPROVE_SELECTION = "URLChooserPanel.ApproveSelection";
    /**
     * Image currently shown in previewIconLabel. It is null after empty text, a malformed URL or
     * an image with no positive width.
     */
    private ImageIcon preview = null;
    /**
     * Written by the two radio handlers and by selectFileChooser, and read through
     * isFileChooser(). It is volatile, so reads from other threads see the latest mode.
     */
    private volatile boolean isFileChooser = true;
    /**
     * Set once in the constructor. It gates the extra button enabling in getSelectedURL and the
     * mouse-exit refresh.
     */
    private volatile boolean isMacOSX;
    protected javax.swing.JButton acceptButton;
    protected javax.swing.JButton cancelButton;
    private javax.swing.JPanel chooserContentPanel;
    protected javax.swing.JButton deleteValueButton;
    private javax.swing.JRadioButton fileRadioButton;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel panel;
    private javax.swing.JButton previewButton;
    private javax.swing.JPanel previewButtonsPanel;
    private javax.swing.JPanel previewHolderPanel;
    private javax.swing.JLabel previewIconLabel;
    private javax.swing.JLabel previewLabel;
    private javax.swing.JPanel previewPanel;
    private javax.swing.ButtonGroup selectorTypeButtonGroup;
    private javax.swing.JPanel switchPanel;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JPanel urlPanel;
    private javax.swing.JRadioButton urlRadioButton;
    private javax.swing.JTextField urlTextField;
    
    /**
     * initComponents must run before anything else here, because every following statement
     * dereferences buttons and fields that it creates.
     */
    public URLChooserPanel() {
        initComponents();
        
        isMacOSX = Utilities.isMac();
        
        // On macOS the field starts empty, so accept and preview begin disabled. getSelectedURL
        // turns them back on once text is present.
        if (isMacOSX) {
            acceptButton.setEnabled(false);
            previewButton.setEnabled(false);
        }
        
        // Gives cancel and delete their own action commands, so they can be told apart from
        // APPROVE_SELECTION when handled by a shared listener.
        cancelButton.setActionCommand("CancelSelection"); // NOI18N
        deleteValueButton.setActionCommand(BinaryDataSupport.DELETE_VALUE_ACTION);

        previewButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                handlePreview();
            }
        });
        
        // Enter loads a preview. Any other key only calls getSelectedURL for its side effects and
        // ignores the result. In keyPressed the field's text does not yet include the character
        // being typed, so the button state reflects the text before that key.
        urlTextField.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
                final int keyCode = evt.getKeyCode();
                
                if (keyCode == KeyEvent.VK_ENTER) {
                    handlePreview();
                } else {
                    getSelectedURL();
                }
            }
        });
    }

    /**
     * Returns the field text with a scheme added when needed, and the empty string when the field
     * is empty. As side effects it refreshes the macOS button state and clears the preview on
     * empty text. Several listeners call it only for these side effects.
     */
    public String getSelectedURL() {
        String url = urlTextField.getText();
        
        if (url.length() > 0) {
            if (isMacOSX) {
                // setSelected and setEnabled together mark accept as available. The same pair is
                // reversed in the empty branch below.
                acceptButton.setSelected(true);
                acceptButton.setEnabled(true);
                previewButton.setEnabled(true);
            }
            
            if ( !url.toLowerCase().startsWith("http:") &&
                    !url.toLowerCase().startsWith("https:") &&
                    !url.toLowerCase().startsWith("ftp:") ) { // NOI18N
                
                url = "http://" + url; // NOI18N
            }
            
        } else {
            // With empty text the preview image is dropped too, so a stale image never stays next
            // to an empty field.
            if (isMacOSX) {
                acceptButton.setSelected(false);
                acceptButton.setEnabled(false);
                previewButton.setEnabled(false);
            }
            
            preview = null;
            previewIconLabel.setIcon(null);
            previewHolderPanel.repaint();
        }
        
        return url;
    }
    
    /**
     * Loads the image at the normalized URL into the preview label. It returns true only when a
     * displayable icon was set. ImageIcon(URL) waits for the load to finish, and a failed load
     * leaves the icon with width -1, which the width checks below catch.
     */
    protected boolean handlePreview() {
        final String url = getSelectedURL();
        
        // Empty text returns false. In that case getSelectedURL has already cleared the preview.
        if ((url != null) && (url.length() != 0)) {
            
            try {
                // Calls getSelectedURL a second time. With unchanged text it yields the same
                // normalized string as url.
                final ImageIcon tmpIcon = new ImageIcon(new URL(getSelectedURL()));
                
                if (tmpIcon != null) {
                    // scale
                    if (tmpIcon.getIconWidth() > previewIconLabel.getWidth()) {
                        // Wider images are scaled down to the label's current width, and the
                        // height of -1 keeps the aspect ratio. For example, an 800x600 image in a
                        // 220-pixel-wide label becomes 220x165.
                        preview = new ImageIcon(tmpIcon.getImage().getScaledInstance(
                                previewIconLabel.getWidth(), -1, Image.SCALE_DEFAULT));
                    } else if (tmpIcon.getIconWidth() <= 0) { // image problem
                        // A width of zero or less means the image could not be decoded or fetched.
                        // The preview is cleared and a warning naming the URL is shown.
                        preview = null;
                        
                        BinaryDataSupport.displayWarning(
                                "MSG_ProblemReadingURL", url, null, null); // NOI18N
                    } else { // smaller
                        // Images no wider than the label are shown at their natural size,
                        // unscaled.
                        preview = tmpIcon;
                    }
                }
            } catch (java.net.MalformedURLException ex) {
                // The warning shows the exception message in parentheses when there is one, and
                // otherwise falls back to the URL itself.
                preview = null;
                
                final String message = ex.getMessage();
                
                BinaryDataSupport.displayWarning("MSG_ProblemReadingURL", //NOI18N
                        message == null ? url : " (" + message + ")", null, null); // NOI18N
            }
            
            // Runs for every non-empty URL, so a failed load also clears the previously shown
            // image.
            previewIconLabel.setIcon(preview);
            previewHolderPanel.repaint();
            
            return (preview != null);
        }
        
        return false;
    }
    
    public boolean isFileChooser() {
        return isFileChooser;
    }
    
    /**
     * Keeps the flag, both radio buttons and the panel visibility in step. setSelected fires no
     * ActionEvent, so the matching handler is called directly with a null event, and overriding
     * hooks must accept null.
     */
    public void selectFileChooser(final boolean select) {
        isFileChooser =  select;
        fileRadioButton.setSelected(select);
        urlRadioButton.setSelected(!select);
        
        if (isFileChooser){
            fileRadioButtonActionPerformed(null);
        } else {
            urlRadioButtonActionPerformed(null);
        }
    }
    
    /**
     * Builds the component tree. The switch panel with the radio buttons sits above
     * chooserContentPanel. That panel holds urlPanel, which contains the preview area (icon plus
     * preview and delete buttons) and then the input area (URL field plus cancel and accept
     * buttons). All components are constructed first, so later cross-references such as
     * setNextFocusableComponent(acceptButton) find them already created.
     */
    private void initComponents() {

        selectorTypeButtonGroup = new javax.swing.ButtonGroup();
        switchPanel = new javax.swing.JPanel();
        fileRadioButton = new javax.swing.JRadioButton();
        urlRadioButton = new javax.swing.JRadioButton();
        chooserContentPanel = new javax.swing.JPanel();
        urlPanel = new javax.swing.JPanel();
        previewHolderPanel = new javax.swing.JPanel();
        previewPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        previewLabel = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        previewIconLabel = new javax.swing.JLabel();
        previewButtonsPanel = new javax.swing.JPanel();
        previewButton = new javax.swing.JButton();
        deleteValueButton = new javax.swing.JButton();
        inputPanel = new javax.swing.JPanel();
        panel = new javax.swing.JPanel();
        urlTextField = new javax.swing.JTextField();
        urlLabel = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        acceptButton = new javax.swing.JButton();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setPreferredSize(new java.awt.Dimension(740, 450));
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        switchPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        switchPanel.setLayout(new javax.swing.BoxLayout(switchPanel, javax.swing.BoxLayout.LINE_AXIS));

        selectorTypeButtonGroup.add(fileRadioButton);
        fileRadioButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.fileRadioButton.text")); // NOI18N
        fileRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileRadioButtonActionPerformed(evt);
            }
        });
        switchPanel.add(fileRadioButton);

        selectorTypeButtonGroup.add(urlRadioButton);
        // URL mode is the selected radio button at start, and urlPanel is left visible.
        urlRadioButton.setSelected(true);
        urlRadioButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.urlRadioButton.text")); // NOI18N
        urlRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                urlRadioButtonActionPerformed(evt);
            }
        });
        switchPanel.add(urlRadioButton);

        add(switchPanel);

        chooserContentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        chooserContentPanel.setLayout(new javax.swing.BoxLayout(chooserContentPanel, javax.swing.BoxLayout.Y_AXIS));

        urlPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
        urlPanel.setLayout(new javax.swing.BoxLayout(urlPanel, javax.swing.BoxLayout.Y_AXIS));

        previewHolderPanel.setPreferredSize(new java.awt.Dimension(270, 250));
        previewHolderPanel.setLayout(new javax.swing.BoxLayout(previewHolderPanel, javax.swing.BoxLayout.LINE_AXIS));

        previewPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        previewPanel.setPreferredSize(new java.awt.Dimension(300, 250));
        // The grid has three equal cells: an empty label, the labelled preview image and the
        // button column.
        previewPanel.setLayout(new java.awt.GridLayout(1, 3));

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        previewPanel.add(jLabel1);

        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 5, 1));
        jPanel2.setLayout(new java.awt.BorderLayout());

        previewLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        previewLabel.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.previewLabel.text")); // NOI18N
        previewLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        previewLabel.setFocusable(false);
        previewLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        previewLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jPanel2.add(previewLabel, java.awt.BorderLayout.NORTH);

        jPanel3.setLayout(new java.awt.BorderLayout());

        previewIconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        previewIconLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        previewIconLabel.setFocusable(false);
        previewIconLabel.setMaximumSize(null);
        // handlePreview compares image widths against this label's actual laid-out width, not
        // these size hints.
        previewIconLabel.setMinimumSize(new java.awt.Dimension(200, 200));
        previewIconLabel.setPreferredSize(new java.awt.Dimension(220, 220));
        jPanel3.add(previewIconLabel, java.awt.BorderLayout.CENTER);

        jPanel2.add(jPanel3, java.awt.BorderLayout.CENTER);

        previewPanel.add(jPanel2);

        previewButtonsPanel.setPreferredSize(new java.awt.Dimension(120, 231));

        previewButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.previewButton.text")); // NOI18N

        deleteValueButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.deleteValueButton.text")); // NOI18N

        GroupLayout previewButtonsPanelLayout = new GroupLayout(previewButtonsPanel);
        previewButtonsPanel.setLayout(previewButtonsPanelLayout);
        previewButtonsPanelLayout.setHorizontalGroup(
            previewButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, previewButtonsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(previewButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(previewButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deleteValueButton, GroupLayout.Alignment.LEADING))
                .addGap(119, 119, 119))
        );
        previewButtonsPanelLayout.setVerticalGroup(
            previewButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, previewButtonsPanelLayout.createSequentialGroup()
                .addContainerGap(183, Short.MAX_VALUE)
                .addComponent(previewButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteValueButton)
                .addGap(5, 5, 5))
        );

        previewPanel.add(previewButtonsPanel);

        previewHolderPanel.add(previewPanel);

        urlPanel.add(previewHolderPanel);

        inputPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        inputPanel.setMinimumSize(new java.awt.Dimension(44, 19));
        inputPanel.setPreferredSize(new java.awt.Dimension(383, 19));
        inputPanel.setLayout(new java.awt.BorderLayout());

        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.setLayout(new java.awt.BorderLayout());

        urlTextField.setToolTipText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "TOOLTIP_TypeOrDropURL")); // NOI18N
        // Tab from the field goes to accept, and from accept to cancel.
        urlTextField.setFocusCycleRoot(true);
        urlTextField.setNextFocusableComponent(acceptButton);
        urlTextField.setPreferredSize(new java.awt.Dimension(350, 19));
        urlTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                urlTextFieldActionPerformed(evt);
            }
        });
        // Text committed through an input method does not pass through keyPressed, so it triggers
        // the same refresh here.
        urlTextField.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
                urlTextFieldInputMethodTextChanged(evt);
            }
            public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
            }
        });
        urlTextField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                urlTextFieldMouseReleased(evt);
            }
            // On macOS, leaving the field with the mouse refreshes the button state as well.
            public void mouseExited(java.awt.event.MouseEvent evt) {
                urlTextFieldMouseExited(evt);
            }
        });
        panel.add(urlTextField, java.awt.BorderLayout.CENTER);

        urlLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        urlLabel.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.urlLabel.text")); // NOI18N
        panel.add(urlLabel, java.awt.BorderLayout.WEST);

        inputPanel.add(panel, java.awt.BorderLayout.NORTH);

        // As in the preview row, the third grid cell holds the cancel and accept buttons.
        jPanel4.setLayout(new java.awt.GridLayout(1, 3));
        jPanel4.add(jLabel2);
        jPanel4.add(jLabel3);

        jPanel7.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 5, 0));

        cancelButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.cancelButton.text")); // NOI18N

        acceptButton.setText(org.openide.util.NbBundle.getMessage(URLChooserPanel.class, "URLChooserPanel.acceptButton.text")); // NOI18N
        acceptButton.setActionCommand(APPROVE_SELECTION);
        acceptButton.setNextFocusableComponent(cancelButton);

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cancelButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(acceptButton)
                .addGap(196, 196, 196))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(acceptButton)))
        );

        jPanel4.add(jPanel7);

        inputPanel.add(jPanel4, java.awt.BorderLayout.CENTER);

        urlPanel.add(inputPanel);

        chooserContentPanel.add(urlPanel);

        add(chooserContentPanel);

    }

    /**
     * Both radio handlers set the flag before calling the overridable hook, so an override already
     * sees the new mode.
     */
    private void urlRadioButtonActionPerformed(ActionEvent evt) {
        isFileChooser = false;
        urlButtonActionPerformed(evt);
    }

    private void fileRadioButtonActionPerformed(ActionEvent evt) {
        isFileChooser = true;
        fileButtonActionPerformed(evt);
    }

    /**
     * Enter also arrives here as an action event. Only the side effects of getSelectedURL matter,
     * because the keyPressed listener has already started the preview.
     */
    private void urlTextFieldActionPerformed(ActionEvent evt) {
        getSelectedURL();
    }

    private void urlTextFieldMouseReleased(MouseEvent evt) {
        getSelectedURL();
    }

    private void urlTextFieldInputMethodTextChanged(InputMethodEvent evt) {
        getSelectedURL();
    }

    private void urlTextFieldMouseExited(MouseEvent evt) {
        if (isMacOSX) {
            getSelectedURL();            
        }
    }
    
    /**
     * The base hook only hides the URL panel. Subclasses can override it to show other file-mode
     * content in its place.
     */
    protected void fileButtonActionPerformed(ActionEvent evt) {
        urlPanel.setVisible(false);
    }

    /**
     * Shows the URL panel again. The hook is called with a null event when the mode is set through
     * selectFileChooser.
     */
    protected void urlButtonActionPerformed(ActionEvent evt) {
        urlPanel.setVisible(true);
    }
    
    /**
     * Returns the part that holds the URL and preview areas without the mode-switch radio buttons,
     * so callers can embed it on its own.
     */
    public JComponent getContentPanel() {
        return chooserContentPanel;
    }
}
