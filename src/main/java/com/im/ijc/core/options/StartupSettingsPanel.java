/*
 * Builds and runs the startup-settings options form, which covers JVM heap sizes, the JDBC SQL
 * logging level, the view auto-save and snap-to-edge defaults, and the hex-to-raw storage flag.
 * The constructor builds the widgets, loads the current values from AbstractViewTopComponent and
 * DefaultStringColumnHandler, and then routes every edit through one Listener to
 * StartupSettingsOptionsPanelController.changed(). The controller reads and writes the form
 * through the package-private getters and setters and can call valid() to check the heap fields.
 * The disabled flag links setMemorySettingsEditable to valid(): while the heap fields are
 * read-only, they are never checked.
 */
package com.im.ijc.core.options;

import com.google.common.base.Strings;
import com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

/**
 * Unified Options Panel for Startup Settings
 */
class StartupSettingsPanel extends javax.swing.JPanel {

    /**
     * Holds the inverse of the last setMemorySettingsEditable argument; while it is true, valid()
     * returns true without looking at the heap fields.
     */
    private boolean disabled = false;
    private JCheckBox autoSaveCheckBox;
    private JComboBox cboLoggingLevel;
    private JLabel errorMessageLBL;
    private JPanel formSettingsPanel;
    private JTextField heapMaximumSizeTF;
    private JLabel heapSettingsLBL;
    private JLabel heapSizeLBL;
    private JLabel heapSizeLBL2;
    private JTextField heapStartingSizeTF;
    private JCheckBox hex2RawCheckbox;
    /**
     * Shows a red notice under the hex-to-raw checkbox; the constructor replaces its text only
     * when the flag was fixed on the command line.
     */
    private JLabel hexToRawSetFromCLILabel;
    private JLabel lblLoggingLevel;
    private JLabel lblLoggingWarning;
    private JPanel logSQLPanel;
    /**
     * Holds the memory warning text; the constructor appends the running JVM's maximum heap to it
     * when the JVM reports a limit.
     */
    private JLabel memSettingsMsg;
    private JPanel memorySettingsPanel;
    private JPanel rawSettingsPanel;
    private JCheckBox snapToEdgeCheckBox;
    private JLabel snapToEdgeHintLabel;
    private JLabel stackSizeLBL;
    private JLabel stackSizeLBL2;

    /**
     * Takes the controller that is told about each user edit; the same controller instance is
     * shared by all listeners registered here.
     */
    public StartupSettingsPanel(StartupSettingsOptionsPanelController controller) {
        // Must run first: it creates every field that the rest of the constructor dereferences,
        // and it sets the memSettingsMsg text that is later appended to.
        initComponents();

        // The model keeps the raw logger names, with the empty string meaning logging is off, so
        // getJdbcLoggers hands back exactly one of these three values; this replaces the empty
        // model from initComponents.
        cboLoggingLevel.setModel(new DefaultComboBoxModel<>(new String[] {"", "jdbc.sqlonly", "jdbc.sqltiming"}));
        // The renderer only changes what is displayed: it turns each stored value into a localized
        // label and leaves the model values untouched.
        cboLoggingLevel.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, Object value,
                                                          final int index, final boolean isSelected, final boolean cellHasFocus) {
                // A null value appears when no item is selected, and it is shown the same as the
                // empty "off" entry.
                if (value == null || value.equals("")) {
                    value = NbBundle.getMessage(StartupSettingsPanel.class,
                                                "StartupSettingsPanel.cboLoggingLevel.OFF"); //NOI18N
                }
                else if (value.equals("jdbc.sqlonly")) {
                    value = NbBundle.getMessage(StartupSettingsPanel.class,
                                                "StartupSettingsPanel.cboLoggingLevel.SQL"); //NOI18N
                }
                else if (value.equals("jdbc.sqltiming")) {
                    value = NbBundle.getMessage(StartupSettingsPanel.class,
                                                "StartupSettingsPanel.cboLoggingLevel.SQLTIMES"); //NOI18N
                }

                // A value that matches none of the three cases is passed through unchanged and
                // shown as its own string.
                return super.getListCellRendererComponent(list, value, index,
                                                          isSelected,
                                                          cellHasFocus);
            }

        });
        // Seeds the checkboxes from the current static defaults; the controller can overwrite them
        // later through the setters.
        autoSaveCheckBox.setSelected(AbstractViewTopComponent.isAutoSave());
        snapToEdgeCheckBox.setSelected(AbstractViewTopComponent.
                                       isDefaultSnapToEdge());       
        hex2RawCheckbox.setSelected(DefaultStringColumnHandler.isHexToRawGSK());
        // A single listener instance serves both document and action events. It is registered only
        // after the fields hold their starting values, so the heap text set in initComponents
        // never reaches controller.changed().
        Listener listener = new Listener(controller);
        heapMaximumSizeTF.getDocument().addDocumentListener(listener);
        heapStartingSizeTF.getDocument().addDocumentListener(listener);
        // JComboBox fires an action event when setSelectedItem is called, so a programmatic
        // setJdbcLoggers can also notify the controller.
        cboLoggingLevel.addActionListener(listener);
        autoSaveCheckBox.addActionListener(listener);
        snapToEdgeCheckBox.addActionListener(listener);
        hex2RawCheckbox.addActionListener(listener);
        // When the hex-to-raw mode was set on the command line, the checkbox is locked and the red
        // label explains why; otherwise the label keeps its initial bundle text.
        boolean hexToRawSetFromCLI = DefaultStringColumnHandler.isHexToRawSetFromCLI();
        hex2RawCheckbox.setEnabled(!hexToRawSetFromCLI);
        if (hexToRawSetFromCLI) {
            hexToRawSetFromCLILabel.setText(
                    NbBundle.getMessage(StartupSettingsPanel.class,
                    "LBL_RawStorageModeSetFromCLI"));
        }
        // Runtime.maxMemory returns Long.MAX_VALUE when the JVM has no heap limit; in that case
        // nothing is appended.
        final long maxJvmHeap = Runtime.getRuntime().maxMemory();
        if (maxJvmHeap != Long.MAX_VALUE) {
            // Converts bytes to whole megabytes by integer division, for example 536870912 / 1024
            // / 1024 = 512, so any remainder is dropped.
            final String currentJvmHeapMsg = NbBundle.getMessage(StartupSettingsPanel.class,
                    "StartupSettings.MemorySettings.Current.JVM.Max.Heap",
                    Long.valueOf(maxJvmHeap / 1024 / 1024));
            // Appends rather than replaces, so the bundle warning text stays in front of the
            // current-heap note.
            memSettingsMsg.setText(memSettingsMsg.getText() + " "
                    + currentJvmHeapMsg);
        }
    }

    /**
     * Adapts both Swing event kinds to a single controller callback. It carries no state of its
     * own besides the controller, so it cannot tell which field changed.
     */
    private static class Listener extends DocumentAdapter
                                  implements ActionListener {

        /**
         * Shared by every registration made in the constructor; each event calls changed() on this
         * same controller.
         */
        private final StartupSettingsOptionsPanelController controller;

        Listener(StartupSettingsOptionsPanelController controller) {
            this.controller = controller;
        }

        /**
         * Receives document edits from both heap text fields, including text set programmatically
         * through setHeapStartSize and setHeapMaxSize.
         */
        public void change(DocumentEvent e) {
            controller.changed();
        }

        /**
         * Receives action events from the combo box and from the three checkboxes.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            controller.changed();
        }

    }

    /**
     * Returns the raw model value rather than the rendered label; a missing selection becomes the
     * empty string, which the model also uses for logging off.
     */
    String getJdbcLoggers() {
        String selectedItem = (String)cboLoggingLevel.getSelectedItem();
        return selectedItem == null ? "" : selectedItem;
    }

    /**
     * Because the combo box is not editable, JComboBox leaves the current selection unchanged when
     * the string is not one of the three model entries.
     */
    void setJdbcLoggers(String loggers) {
        cboLoggingLevel.setSelectedItem(loggers);
    }

    boolean isAutoSaveViews() {
        return autoSaveCheckBox.isSelected();
    }

    void setAutoSaveViews(boolean value) {
        autoSaveCheckBox.setSelected(value);
    }

    boolean isDefaultSnapToEdge() {
        return snapToEdgeCheckBox.isSelected();
    }

    void setDefaultSnapToEdge(boolean value) {
        snapToEdgeCheckBox.setSelected(value);
    }
    
    boolean isHex2RawGSK() {
        return hex2RawCheckbox.isSelected();
    }
    
    void setHex2RawGSK(boolean value) {
        hex2RawCheckbox.setSelected(value);
    }    

    /**
     * Returns null for empty text, the parsed number for digits (for example "256" gives 256), and
     * -1 when parsing fails, for example "abc" or " 256", because surrounding whitespace is not
     * trimmed. A typed negative such as "-5" parses normally and comes back as -5.
     */
    Integer getHeapStartSize() {
        try {
            return Strings.isNullOrEmpty(heapStartingSizeTF.getText()) ? null :
            Integer.parseInt(heapStartingSizeTF.getText());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Has the same three outcomes as getHeapStartSize, so valid() cannot tell a typed "-1" from
     * unparsable text.
     */
    Integer getHeapMaximumSize() {
        try {
            return Strings.isNullOrEmpty(heapMaximumSizeTF.getText()) ? null:
            Integer.parseInt(heapMaximumSizeTF.getText());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * A null size leaves whatever text is already in the field. A non-null size replaces the text,
     * which fires document events and therefore reaches controller.changed().
     */
    void setHeapStartSize(Integer size) {
        if (size != null) {
            heapStartingSizeTF.setText(size.toString());
        }
    }

    /**
     * Behaves like setHeapStartSize: null leaves the field as it is, and any other value rewrites
     * it and notifies the controller through the listener.
     */
    void setHeapMaxSize(Integer size) {
        if (size != null) {
            heapMaximumSizeTF.setText(size.toString());
        }
    }

    /**
     * Writes into the red label beneath the heap fields; an empty string clears the visible
     * message.
     */
    public void setErrorMessage(String text) {
        errorMessageLBL.setText(text);
    }

    /**
     * Turns both heap fields on or off together and records the state so that valid() can skip the
     * heap checks while they are off.
     */
    void setMemorySettingsEditable(boolean editable) {
        heapStartingSizeTF.setEnabled(editable);
        heapMaximumSizeTF.setEnabled(editable);
        this.disabled = !editable;
    }

    /**
     * Reports the state last set by setMemorySettingsEditable; it is true until that method is
     * first called with false.
     */
    boolean isMemorySettignsEditable() {
        return !disabled;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates every widget before any layout code runs, because the GroupLayout definitions
        // below refer to all of them.
        memorySettingsPanel = new javax.swing.JPanel();
        stackSizeLBL = new javax.swing.JLabel();
        heapSizeLBL = new javax.swing.JLabel();
        heapMaximumSizeTF = new javax.swing.JTextField();
        heapStartingSizeTF = new javax.swing.JTextField();
        stackSizeLBL2 = new javax.swing.JLabel();
        heapSizeLBL2 = new javax.swing.JLabel();
        heapSettingsLBL = new javax.swing.JLabel();
        memSettingsMsg = new javax.swing.JLabel();
        errorMessageLBL = new javax.swing.JLabel();
        logSQLPanel = new javax.swing.JPanel();
        cboLoggingLevel = new javax.swing.JComboBox<>();
        lblLoggingLevel = new javax.swing.JLabel();
        lblLoggingWarning = new javax.swing.JLabel();
        formSettingsPanel = new javax.swing.JPanel();
        autoSaveCheckBox = new javax.swing.JCheckBox();
        snapToEdgeCheckBox = new javax.swing.JCheckBox();
        snapToEdgeHintLabel = new javax.swing.JLabel();
        rawSettingsPanel = new javax.swing.JPanel();
        hex2RawCheckbox = new javax.swing.JCheckBox();
        hexToRawSetFromCLILabel = new javax.swing.JLabel();

        // Each of the four sections gets a titled border whose title comes from the resource
        // bundle.
        memorySettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(StartupSettingsPanel.class,
                                                                                                       "TITLE_memorySettings"))); // NOI18N

        stackSizeLBL.setText(NbBundle.getMessage(StartupSettingsPanel.class,
                                                 "memorySettings.heapSize.LBL")); // NOI18N

        heapSizeLBL.setText(NbBundle.getMessage(StartupSettingsPanel.class,
                                                "memorySettings.heapSettings.maximum.LBL")); // NOI18N

        // The heap fields start with bundle text, and this happens before the constructor attaches
        // any listener.
        heapMaximumSizeTF.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                       "StartupSettingsPanel.heapMaximumSizeTF.text")); // NOI18N

        heapStartingSizeTF.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                        "StartupSettingsPanel.heapStartingSizeTF.text")); // NOI18N

        stackSizeLBL2.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                   "StartupSettingsPanel.stackSizeLBL2.text")); // NOI18N

        heapSizeLBL2.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                  "StartupSettingsPanel.heapSizeLBL2.text")); // NOI18N

        heapSettingsLBL.setText(NbBundle.getMessage(StartupSettingsPanel.class,
                                                    "memorySettings.heapSettings.LBL")); // NOI18N

        // Draws the memory warning one point smaller than the default label font.
        memSettingsMsg.setFont(memSettingsMsg.getFont().deriveFont(memSettingsMsg.getFont().getSize()-1f));
        memSettingsMsg.setText(NbBundle.getMessage(StartupSettingsPanel.class,
                                                   "StartupSettings.MemorySettings.Warning.LBL")); // NOI18N

        // Error text appears in red, matching the hex-to-raw CLI notice further down.
        errorMessageLBL.setForeground(java.awt.Color.red);

        // The memory section puts the heap label on the first row, the start and maximum fields
        // with their labels on the second row, and the error and warning labels below them.
        javax.swing.GroupLayout memorySettingsPanelLayout = new javax.swing.GroupLayout(memorySettingsPanel);
        memorySettingsPanel.setLayout(memorySettingsPanelLayout);
        // The start field is fixed at 42 pixels and the maximum field at 38 pixels, with a
        // 51-pixel gap between the two field groups. The error and warning labels stretch to the
        // full width.
        memorySettingsPanelLayout.setHorizontalGroup(memorySettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(memorySettingsPanelLayout.createSequentialGroup().addContainerGap()
                .addGroup(memorySettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(errorMessageLBL,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
                .addComponent(memSettingsMsg,
                              javax.swing.GroupLayout.Alignment.TRAILING,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
                .addGroup(memorySettingsPanelLayout.createSequentialGroup()
                .addGroup(memorySettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(memorySettingsPanelLayout.createSequentialGroup()
                .addComponent(stackSizeLBL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(heapStartingSizeTF,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              42,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(stackSizeLBL2).addGap(51, 51, 51).addComponent(heapSizeLBL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(heapMaximumSizeTF,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              38,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(heapSizeLBL2))
                .addComponent(heapSettingsLBL)).addGap(0, 0, Short.MAX_VALUE))).addContainerGap()));
        // The field row is aligned on the text baseline so that labels and fields line up across
        // it.
        memorySettingsPanelLayout.setVerticalGroup(memorySettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(memorySettingsPanelLayout.createSequentialGroup().addComponent(heapSettingsLBL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(memorySettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(heapStartingSizeTF,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(stackSizeLBL).addComponent(stackSizeLBL2).addComponent(heapSizeLBL)
                .addComponent(heapMaximumSizeTF,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(heapSizeLBL2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(errorMessageLBL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(memSettingsMsg)));

        logSQLPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(StartupSettingsPanel.class,
                                                                                               "TITLE_sqlLoggingSettings"))); // NOI18N

        lblLoggingLevel.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                     "StartupSettingsPanel.lblLoggingLevel.text")); // NOI18N

        lblLoggingWarning.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                       "StartupSettingsPanel.lblLoggingWarning.text")); // NOI18N

        // The logging section is a single row: the label, then the combo box, then the warning
        // label.
        javax.swing.GroupLayout logSQLPanelLayout = new javax.swing.GroupLayout(logSQLPanel);
        logSQLPanel.setLayout(logSQLPanelLayout);
        // The label is fixed at 117 pixels and the combo box at 203 pixels, with an unrelated-size
        // gap between them.
        logSQLPanelLayout.setHorizontalGroup(logSQLPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(logSQLPanelLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblLoggingLevel, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(cboLoggingLevel,
                                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                    203,
                                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblLoggingWarning).addContainerGap()));
        // The row's components are bottom-aligned except the level label, which is top-aligned,
        // and extra vertical space goes below the row.
        logSQLPanelLayout.setVerticalGroup(logSQLPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(logSQLPanelLayout.createSequentialGroup().addGroup(logSQLPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false).addComponent(lblLoggingWarning)
                .addComponent(cboLoggingLevel).addComponent(lblLoggingLevel,
                                                            javax.swing.GroupLayout.Alignment.LEADING)).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                        Short.MAX_VALUE)));

        formSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(StartupSettingsPanel.class,
                                                                                                     "LBL_FormSettingsPanel"))); // NOI18N
        // The form section is non-opaque, so the parent background shows through its area.
        formSettingsPanel.setOpaque(false);

        autoSaveCheckBox.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                      "StartupSettingsPanel.autoSaveCheckBox.text")); // NOI18N

        snapToEdgeCheckBox.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                        "StartupSettingsPanel.snapToEdgeCheckBox.text")); // NOI18N

        // Loads the question-mark icon from the classpath; the snap-to-edge explanation appears
        // only as this label's tooltip.
        snapToEdgeHintLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/im/ijc/core/resources/question_mark.png"))); // NOI18N
        snapToEdgeHintLabel.setToolTipText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                                "SnapToEdgeDetails")); // NOI18N

        // The form section stacks the auto-save checkbox above a row made of the snap-to-edge
        // checkbox and its hint icon.
        javax.swing.GroupLayout formSettingsPanelLayout = new javax.swing.GroupLayout(formSettingsPanel);
        formSettingsPanel.setLayout(formSettingsPanelLayout);
        formSettingsPanelLayout.setHorizontalGroup(formSettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(formSettingsPanelLayout.createSequentialGroup().addContainerGap()
                .addGroup(formSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(autoSaveCheckBox).addGroup(formSettingsPanelLayout.createSequentialGroup()
                .addComponent(snapToEdgeCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(snapToEdgeHintLabel)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        formSettingsPanelLayout.setVerticalGroup(formSettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(formSettingsPanelLayout.createSequentialGroup().addComponent(autoSaveCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(formSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(snapToEdgeCheckBox).addComponent(snapToEdgeHintLabel))));

        // The raw-storage section holds the hex-to-raw checkbox with the red command-line notice
        // beneath it.
        rawSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(StartupSettingsPanel.class,
                                                                                                    "CTL_OracleRawSettings"))); // NOI18N

        hex2RawCheckbox.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                     "StartupSettingsPanel.hex2RawCheckbox.text")); // NOI18N

        hexToRawSetFromCLILabel.setForeground(new java.awt.Color(255, 0, 0));
        hexToRawSetFromCLILabel.setText(org.openide.util.NbBundle.getMessage(StartupSettingsPanel.class,
                                                                             "StartupSettingsPanel.hexToRawSetFromCLILabel.text")); // NOI18N

        javax.swing.GroupLayout rawSettingsPanelLayout = new javax.swing.GroupLayout(rawSettingsPanel);
        rawSettingsPanel.setLayout(rawSettingsPanelLayout);
        // The notice is indented by 164 pixels and followed by a fixed 513-pixel gap. The checkbox
        // is fixed at 144 pixels wide.
        rawSettingsPanelLayout.setHorizontalGroup(rawSettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(rawSettingsPanelLayout.createSequentialGroup().addGap(164, 164, 164)
                .addComponent(hexToRawSetFromCLILabel,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE).addGap(513, 513, 513))
                .addGroup(rawSettingsPanelLayout.createSequentialGroup().addContainerGap()
                .addComponent(hex2RawCheckbox,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              144,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // A flexible gap between the checkbox and the notice absorbs extra height, and the notice
        // is fixed at 15 pixels tall.
        rawSettingsPanelLayout.setVerticalGroup(rawSettingsPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, rawSettingsPanelLayout.createSequentialGroup()
                .addComponent(hex2RawCheckbox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE,
                                 Short.MAX_VALUE)
                .addComponent(hexToRawSetFromCLILabel,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              15,
                              javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));

        // The outer layout stretches the four sections to the full width and stacks them at their
        // preferred heights, leaving spare height at the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(memorySettingsPanel,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
                .addComponent(logSQLPanel,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
                .addComponent(formSettingsPanel,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
                .addComponent(rawSettingsPanel,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(memorySettingsPanel,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logSQLPanel,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(formSettingsPanel,
                              javax.swing.GroupLayout.PREFERRED_SIZE,
                              javax.swing.GroupLayout.DEFAULT_SIZE,
                              javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(rawSettingsPanel,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                  javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }// </editor-fold>

    /**
     * Checks the heap fields in order: maximum first, then start, then the two against each other;
     * an empty field skips the checks that need it. Examples: max 512 with start 64 passes; max
     * 100 fails; start 20 fails; max 128 with start 256 fails; both empty pass. Unparsable text
     * yields -1 and so fails the first check it reaches.
     */
    boolean valid() {
        // Read-only heap fields are never checked, whatever text they hold.
        if (disabled) {
            return true;
        }
        Integer max = getHeapMaximumSize();
        // A maximum below 128 is rejected, and this includes -1 from unparsable text.
        if (max != null && max < 128) {
            return false;
        }
        Integer start = getHeapStartSize();
        // A start value below 24 is rejected, and this includes -1.
        if (start != null && start < 24) {
            return false;
        }
        // Both values must be present for this check; a maximum equal to the start value passes.
        if (max != null && start != null && max < start) {
            return false;
        }
        return true;
    }
}
