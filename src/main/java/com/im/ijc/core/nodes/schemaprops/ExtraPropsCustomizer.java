/*
 * Lets the user edit extra settings of one database schema: two boolean extended attributes, a
 * default structure search operator, an optional query timeout in seconds, a performance mode,
 * where nulls sort after ordering, and a Groovy init script. setObject binds a schema, finds its
 * XAttributeCapability and DBSchemaCapability, calls load to fill the controls, and then attaches
 * listeners. Each later edit calls updateStatus, which compares the controls with the stored
 * values and fires a "modified" property change when the result flips. applyChanges writes the
 * differing values through the capabilities, while cancelChanges reloads the controls from the
 * schema; both reset the modified flag.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Resources;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.support.CannotEditScriptException;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.scripting.api.Script;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import groovy.console.ui.ConsoleTextEditor;
import groovy.console.ui.text.TextEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import org.openide.util.NbBundle;

/**
 * Works on one DFSchema at a time, held in schema; every method that reads the capability fields
 * relies on setObject having bound a non-null schema first.
 */
final public class ExtraPropsCustomizer
        extends JPanel
        implements DFCustomizer {

    /**
     * Receives the init script validation warnings from applyChanges and the failure to read the
     * script template resource.
     */
    private static final Logger LOG = Logger.getLogger( ExtraPropsCustomizer.class.getName() );
    /**
     * Classpath resource that getScriptTemplate reads once; its text fills the editor when a
     * schema has no init script, and isScriptDefault treats an unchanged copy of it as no script.
     */
    private static final String SCRIPT_RES = "/com/im/ijc/core/resources/defaultSchemaInitScript.groovy";
    /**
     * 10 * 60 = 600 seconds, put in the timeout field when the field is built; load replaces it
     * only when the schema stores a timeout, so otherwise the field keeps whatever value it
     * already shows.
     */
    private static final int DEFAULT_QUERY_TIMEOUT = 10 * 60; //10 minutes
    /**
     * Shared formatter used for parsing; each field gets its own copy with the same settings. It accepts only Integer values from 0 to
     * Integer.MAX_VALUE, and setAllowsInvalid(false) rejects any keystroke that would make the
     * text invalid. The number format follows the default locale, so grouping separators may
     * appear in the text.
     */
    private final static NumberFormatter QUERY_TIMEOUT_FORMATTER = newQueryTimeoutFormatter();

    /**
     * Returns a new formatter on each call, so the shared parser and each text field never share
     * one formatter instance.
     */
    private static NumberFormatter newQueryTimeoutFormatter() {
        NumberFormatter formatter = new NumberFormatter( NumberFormat.getInstance() );
        formatter.setValueClass( Integer.class );
        formatter.setMinimum( 0 );
        formatter.setMaximum( Integer.MAX_VALUE );
        formatter.setAllowsInvalid( false );
        return formatter;
    }

   /**
    * Static lock that guards the lazy load of scriptTemplate, which every instance of the panel
    * shares.
    */
   private final static Object SCRIPT_TEMPLATE_LOCK = new Object();
   /**
    * Null until the first getScriptTemplate call; after that it holds the resource text, or "" if
    * reading failed, and is never reloaded.
    */
   private static String scriptTemplate;

   /**
    * The bound schema, set only by setObject; null means no schema, and all editing controls are
    * then disabled.
    */
   private DFSchema schema;
   /**
    * Result of the last updateStatus; applyChanges, cancelChanges and setObject reset it to false,
    * and each change fires a "modified" property change.
    */
   private boolean modified;
   /**
    * Reads and writes the string attributes (the check boxes, search type, timeout and init
    * script); looked up in setObject and set back to null when the schema is unbound.
    */
   private XAttributeCapability schemaXAttrCap;
   /**
    * Holds the performance mode and null ordering, which are read and written as enum values
    * rather than as string attributes.
    */
   private DBSchemaCapability schemaCap;  
   /**
    * Lists all six radio buttons only so setObject can attach and detach the shared listener in a
    * loop; their order does not matter.
    */
   private final JRadioButton[] radioButons;
   /**
    * Parallel to checkBoxAttrNames: the check box at index i stores its state in the attribute
    * named at index i, and load, updateStatus and applyChanges all walk both arrays with the same
    * index.
    */
   private final JCheckBox[] checkBoxes;
   /**
    * Must stay the same length as checkBoxes; for example, index 1 pairs schemaLoggingCheckBox
    * with "XATTR_SCHEMA_LOG".
    */
   private final String[] checkBoxAttrNames;
   /**
    * Text area of the embedded Groovy console editor; its document carries scriptListener whenever
    * a schema is bound.
    */
   private final TextEditor scriptTA;
    
   /**
    * Shared by the two attribute check boxes, the timeout check box and all radio buttons; it
    * recomputes the modified state without forcing it to true.
    */
   private final ActionListener listener = new ActionListener(){
        @Override
        public void actionPerformed( ActionEvent e ){
            updateStatus( false );
        }
    };

   /**
    * Fires on every edit of the timeout field's document, so the modified state follows typing
    * even before the field commits a value.
    */
   private final DocumentListener queryTimeoutListener = new DocumentAdapter(){
        @Override
        public void change( DocumentEvent e ){
            updateStatus( false );
        }
   };

   /**
    * The component arrays below refer to fields that initComponents creates, so initComponents
    * must run first.
    */
   public ExtraPropsCustomizer(){
      initComponents();

      radioButons = new JRadioButton[]{
         radioEager, radioLazy, radioCaching,
         radioNullDBDefault, radioNullFirst, radioNullLast
      };

      checkBoxes = new JCheckBox[]{
         initialDataRetrivialCheckBox,
         schemaLoggingCheckBox,
      };
      checkBoxAttrNames = new String[]{
         "TurnOffInitialLoading",
            "XATTR_SCHEMA_LOG",
      };

      // The console editor is placed in the center of scriptPanel, whose BorderLayout
      // initComponents has already set.
      ConsoleTextEditor consoleTextEditor = new ConsoleTextEditor();
      scriptTA = consoleTextEditor.getTextEditor();
      scriptPanel.add( consoleTextEditor, BorderLayout.CENTER );

      MacUtil.setTransparent( this );
   }

   /**
    * Builds the widgets, sets their texts from the resource bundle, groups the radio buttons and
    * lays everything out with a GroupLayout; the schema-dependent values come later from load.
    */
   private void initComponents() {

        performanceModeGroup = new javax.swing.ButtonGroup();
        nullPositionButtonGroup = new javax.swing.ButtonGroup();
        initialDataRetrivialCheckBox = new javax.swing.JCheckBox();
        schemaLoggingCheckBox = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jLabelDefaultSSType = new javax.swing.JLabel();
        cbDefaultSSType = new javax.swing.JComboBox<DFOperator>();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        radioEager = new javax.swing.JRadioButton();
        radioLazy = new javax.swing.JRadioButton();
        radioCaching = new javax.swing.JRadioButton();
        scriptLabel = new javax.swing.JLabel();
        scriptDescrLabel = new javax.swing.JLabel();
        scriptPanel = new javax.swing.JPanel();
        nullPositionAfterOrderingTitleLabel = new javax.swing.JLabel();
        radioNullDBDefault = new javax.swing.JRadioButton();
        nullPositionAfterOrderingDescriptionLabel = new javax.swing.JLabel();
        radioNullLast = new javax.swing.JRadioButton();
        radioNullFirst = new javax.swing.JRadioButton();
        checkBoxQueryTimeout = new javax.swing.JCheckBox();
        lblQueryTimeout = new javax.swing.JLabel();
        lblSeconds = new javax.swing.JLabel();
        // Built through the factory so the field uses its own timeout formatter.
        txtQueryTimeout = createTxtQueryTimeout();

        initialDataRetrivialCheckBox.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.initialDataRetrivialCheckBox.text")); // NOI18N
        initialDataRetrivialCheckBox.setToolTipText(NbBundle.getBundle( ExtraPropsCustomizer.class).getString( "ExtraPropsCustomizer.initialDataRetrivialCheckBox.toolTipText" )); // NOI18N

        schemaLoggingCheckBox.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.schemaLoggingCheckBox.text")); // NOI18N

        jLabel1.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.jLabel1.text")); // NOI18N

        jLabelDefaultSSType.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.jLabelDefaultSSType.text")); // NOI18N

        // Unlike the other controls, the combo box gets its listener here, once and for good,
        // rather than in setObject.
        cbDefaultSSType.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbDefaultSSTypeActionPerformed(evt);
            }
        });

        jLabel2.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.jLabel2.text")); // NOI18N

        jLabel3.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.jLabel3.text")); // NOI18N

        jLabel4.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.jLabel4.text")); // NOI18N

        // One button group per set of radio buttons, so at most one button of each set is
        // selected; getSelectedMode and getNullPositionAfterOrdering read the buttons in that
        // knowledge.
        performanceModeGroup.add(radioEager);
        radioEager.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioEager.text")); // NOI18N

        performanceModeGroup.add(radioLazy);
        radioLazy.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioLazy.text")); // NOI18N

        performanceModeGroup.add(radioCaching);
        radioCaching.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioCaching.text")); // NOI18N

        scriptLabel.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.scriptLabel.text")); // NOI18N

        scriptDescrLabel.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.scriptDescrLabel.text")); // NOI18N

        scriptPanel.setLayout(new java.awt.BorderLayout());

        nullPositionAfterOrderingTitleLabel.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.nullPositionAfterOrderingTitleLabel.text")); // NOI18N

        // "DB default" starts selected, so a null position is chosen even before load runs.
        nullPositionButtonGroup.add(radioNullDBDefault);
        radioNullDBDefault.setSelected(true);
        radioNullDBDefault.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioNullDBDefault.text")); // NOI18N

        nullPositionAfterOrderingDescriptionLabel.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.nullPositionAfterOrderingDescriptionLabel.text")); // NOI18N

        nullPositionButtonGroup.add(radioNullLast);
        radioNullLast.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioNullLast.text")); // NOI18N

        nullPositionButtonGroup.add(radioNullFirst);
        radioNullFirst.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.radioNullFirst.text")); // NOI18N

        checkBoxQueryTimeout.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.checkBoxQueryTimeout.text")); // NOI18N
        // Besides this handler, which only toggles whether the field is enabled, setObject adds
        // the shared listener so a toggle also updates the modified state.
        checkBoxQueryTimeout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxQueryTimeoutActionPerformed(evt);
            }
        });

        lblQueryTimeout.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.lblQueryTimeout.text")); // NOI18N

        lblSeconds.setText(org.openide.util.NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.lblSeconds.text")); // NOI18N

        txtQueryTimeout.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // The value is an Integer, matching the formatter's value class.
        txtQueryTimeout.setValue(DEFAULT_QUERY_TIMEOUT);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(initialDataRetrivialCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, 823, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(schemaLoggingCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(jLabelDefaultSSType, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(scriptDescrLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 821, Short.MAX_VALUE)
                            .addComponent(scriptLabel, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(scriptPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(nullPositionAfterOrderingTitleLabel)
                            .addComponent(nullPositionAfterOrderingDescriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(cbDefaultSSType, 0, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(radioNullDBDefault)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(radioNullLast)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(radioNullFirst))))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addComponent(radioEager)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(radioLazy)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(radioCaching)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(checkBoxQueryTimeout)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(txtQueryTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblSeconds)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(lblQueryTimeout, javax.swing.GroupLayout.DEFAULT_SIZE, 821, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertical order: initial loading, query timeout, logging, default search type,
        // performance mode, null position, and then the script editor, which takes the extra
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(initialDataRetrivialCheckBox)
                    .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(checkBoxQueryTimeout)
                    .addComponent(lblQueryTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSeconds)
                    .addComponent(txtQueryTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(schemaLoggingCheckBox)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabelDefaultSSType, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(cbDefaultSSType, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(radioEager)
                    .addComponent(radioLazy)
                    .addComponent(radioCaching))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(nullPositionAfterOrderingTitleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(radioNullDBDefault)
                    .addComponent(radioNullLast)
                    .addComponent(radioNullFirst))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nullPositionAfterOrderingDescriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(20, 20, 20)
                .addComponent(scriptLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(scriptDescrLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scriptPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Gives the field its own formatter with the same settings as QUERY_TIMEOUT_FORMATTER.
     */
    private static JFormattedTextField createTxtQueryTimeout(){
        return new JFormattedTextField(newQueryTimeoutFormatter());
    }

    /**
     * Only enables or disables the text field; its value stays, and applyChanges clears the stored
     * timeout when the box is unchecked.
     */
    private void checkBoxQueryTimeoutActionPerformed( ActionEvent evt ){// GEN-FIRST:event_checkBoxQueryTimeoutActionPerformed
        txtQueryTimeout.setEnabled(checkBoxQueryTimeout.isSelected());
    }// GEN-LAST:event_checkBoxQueryTimeoutActionPerformed

    private void cbDefaultSSTypeActionPerformed( ActionEvent evt ){// GEN-FIRST:event_cbDefaultSSTypeActionPerformed
        updateStatus( false );
    }// GEN-LAST:event_cbDefaultSSTypeActionPerformed

    /**
     * Always true; the timeout formatter already rejects invalid keystrokes, and the init script
     * check in applyChanges reports problems without blocking the save.
     */
    @Override
    public boolean isDataValid() {
        return  true;
    }

    @Override
    public boolean isModified() {
        return  modified;
    }

    /**
     * Checked against the current schema in load, setObject, applyChanges and on every script
     * edit, so it decides whether the editor's text is treated as a script at all.
     */
    private boolean hasCreateOrEditScriptsRole(){
        return  AccessControls.canCreateOrEditScripts( schema );
    }

   @Override
   public String getErrorMessage(){
      return "";
   }

   //DFCustomizer:
   @Override
    public void applyChanges() {
        // The localized text labels both the lock and the write environment.
        String msg = NbBundle.getMessage( ExtraPropsCustomizer.class,
                "ExtraPropsCustomizer.msg.writtingXAttrs" );
        // The lock is released in the finally block even when a write throws, so a failed save
        // does not leave the schema locked.
        DFLock lock = DIFUtilities.getLockable( schema ).obtainLock( msg );
        DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW( lock, msg, false );
        try {
            applyChanges( env );
        }
        finally {
            lock.release();
        }
    }

        /**
         * Writes through the given environment and, for most settings, only when the control
         * differs from the stored value; the search type is written on every call.
         */
        @Override
        public void applyChanges( DFEnvironmentRW env ){
      for( int i = 0; i < checkBoxes.length; i++ ){
         boolean boolVal = checkBoxes[i].isSelected();
         String val = String.valueOf( boolVal );
         String attrName = checkBoxAttrNames[i];
         String oldVal = schemaXAttrCap.getXAttribute( attrName );
         // A checked box is stored as the string "true", while an unchecked box removes the
         // attribute rather than storing "false"; load and updateStatus read a missing attribute
         // as false through Boolean.parseBoolean.
         if( boolVal ){
            if( ! val.equals( oldVal ) ){
               schemaXAttrCap.putXAttribute( attrName, val, env );
            }
         }
         else{
            if( oldVal != null ){
               schemaXAttrCap.clearXAttribute( attrName, env );
            }
         }
      }

        // Index 0, the first structural operator in the model, stands for "no stored value", which
        // matches load selecting the first item when nothing is stored.
        if (cbDefaultSSType.getSelectedIndex() == 0) {
            schemaXAttrCap.clearXAttribute("XATTR_SCHEMA_STRUCTURE_SEARCH_TYPE", env);
        } else {
            // The persist name is the same string that load matches against each operator to
            // restore the selection.
            String val = ((DFOperator) cbDefaultSSType.getSelectedItem()).getPersistName();
            schemaXAttrCap.putXAttribute("XATTR_SCHEMA_STRUCTURE_SEARCH_TYPE", val, env);
        }

        boolean selected = checkBoxQueryTimeout.isSelected();
        // getValue returns the last committed Integer, so with 600 committed the stored text
        // becomes "600", which load later reads back with Integer.parseInt.
        String val = String.valueOf(txtQueryTimeout.getValue());
        String attrName = "XATTR_SCHEMA_QUERY_TIMEOUT";
        String oldVal = schemaXAttrCap.getXAttribute(attrName);
        if ( selected) {
            if (!val.equals(oldVal)) {
                schemaXAttrCap.putXAttribute(attrName, val, env);
            }
        }
        else
        if (oldVal != null) {
            schemaXAttrCap.clearXAttribute(attrName, env);
        }

        // The enums are compared by identity, and the setter is called only on a real change.
        SchemaInfo.PerformanceMode oldPerformanceMode = schemaCap.getPerformanceMode();
        SchemaInfo.PerformanceMode newPerformanceMode = getSelectedMode();
        if( oldPerformanceMode != newPerformanceMode ){
            schemaCap.setPerformanceMode(newPerformanceMode, env);
        }

        DBSchemaCapability.NullPositionAfterOrdering oldNullPosition = schemaCap.getNullPositionAfterOrdering();
        DBSchemaCapability.NullPositionAfterOrdering newNullPosition = getNullPositionAfterOrdering();
        if (oldNullPosition != newNullPosition) {
            schemaCap.setNullPositionAfterOrdering(newNullPosition, env);
        }

      // Without the permission the editor shows an error text instead of a script, so the stored
      // script is left as it is.
      if( hasCreateOrEditScriptsRole() ){
         String oldScript = schemaXAttrCap.getXAttribute( "XATTR_SCHEMA_INIT_SCRIPT" );
            String newScript = scriptTA.getText();
            // Blank text skips validation, since isScriptDefault below treats it as no script.
            if ((newScript != null)&&(newScript.trim().length()>0)) {
                Script validator = Script.newInstance(newScript,
                        NbBundle.getMessage(ExtraPropsCustomizer.class, "MSG_schemaInitScriptValidation"));
                // A present result holds the validation message; it is logged and shown, but the
                // method goes on and stores the script anyway.
                Optional<String> validationResults = validator.validate();
                if (validationResults.isPresent()) {
                    String msg = NbBundle.getMessage(ExtraPropsCustomizer.class, "ExtraPropsCustomizer.initScriptInvalid.msg", validationResults.get());
                    LOG.log(Level.WARNING, msg);
                    Dialogs.showError(msg);
                }
            }
            // Default means null, blank or equal to the template; for example, a user who leaves
            // the template untouched stores nothing, and a user who empties a custom script clears
            // the stored one.
            boolean oldScriptDefault = isScriptDefault( oldScript );
            if( isScriptDefault( newScript ) ){
                if( ! oldScriptDefault ){
                    schemaXAttrCap.clearXAttribute( "XATTR_SCHEMA_INIT_SCRIPT", env );
                }
            }
            else if( ! newScript.equals( oldScript ) ){
                schemaXAttrCap.putXAttribute( "XATTR_SCHEMA_INIT_SCRIPT", newScript, env );
            }
        }

      // Fired as true to false even if the flag was already false; PropertyChangeSupport drops
      // such an event when old and new values are equal.
      modified = false;
      firePropertyChange( "modified", true, false );
   }

        /**
         * Delegates to the bound schema, so it needs setObject to have bound a non-null schema
         * first.
         */
        @Override
        public DFLockable getLockable(){
            return schema.getLockable();
        }

   @Override
    public void cancelChanges() {
      // Only a modified customizer is reloaded; the flag is cleared once the controls are reloaded
      // from the schema.
      if( isModified() ){
         // scriptListener is removed while load replaces the editor text, because that setText
         // would otherwise call updateStatus(true) and mark the panel modified again at once.
         scriptTA.getDocument().removeDocumentListener( scriptListener );
         load();
         scriptTA.getDocument().addDocumentListener( scriptListener );
         modified = false;
         firePropertyChange( "modified", true, false );
      }
   }

   /**
    * Checks caching, then lazy loading, and falls back to EAGER, so a state with no button
    * selected reads as EAGER.
    */
   private SchemaInfo.PerformanceMode getSelectedMode(){
      if( radioCaching.isSelected() ){
         return  SchemaInfo.PerformanceMode.CACHING;
      }
      else if( radioLazy.isSelected() ){
         return  SchemaInfo.PerformanceMode.LAZY_LOADING;
      }
      else {
         return  SchemaInfo.PerformanceMode.EAGER;
      }
   }

   /**
    * Falls back to the database default when neither last nor first is selected.
    */
   private DBSchemaCapability.NullPositionAfterOrdering getNullPositionAfterOrdering() {
      if( radioNullLast.isSelected() ){
         return DBSchemaCapability.NullPositionAfterOrdering.ORDER_NULL_LAST;
      }
      else if( radioNullFirst.isSelected() ){
         return DBSchemaCapability.NullPositionAfterOrdering.ORDER_NULL_FIRST;
      }
      else {
         return DBSchemaCapability.NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT;
      }
   }

    /**
     * Fills every control from the schema's stored values; it neither attaches listeners nor
     * resets modified, leaving both to setObject and cancelChanges.
     */
    private void load() {
        //load here data; UI is initialized

        for (int i = 0; i < checkBoxes.length; i++) {
            // A missing attribute gives null, which Boolean.parseBoolean turns into an unchecked
            // box.
            String xattr = schemaXAttrCap.getXAttribute(checkBoxAttrNames[i]);
            checkBoxes[i].setSelected(Boolean.parseBoolean(xattr));
        }

        // The model is rebuilt on each load; DefaultComboBoxModel selects the first element added,
        // so the first operator is the selection when nothing is stored.
        List<DFOperator> structural = Operators.getAllStructural();
        DefaultComboBoxModel<DFOperator> cbModel = new DefaultComboBoxModel<DFOperator>();
        for (DFOperator o : structural) {
            cbModel.addElement(o);
        }
        cbDefaultSSType.setModel(cbModel);
        String ssTypeVal = schemaXAttrCap.getXAttribute("XATTR_SCHEMA_STRUCTURE_SEARCH_TYPE");
        // A stored name that matches no operator leaves the first item selected.
        if (ssTypeVal != null) {
            for (DFOperator o : structural) {
                if (ssTypeVal.equals(o.getPersistName())) {
                    cbDefaultSSType.setSelectedItem(o);
                    break;
                }
            }
        }

        // Whether the attribute is present decides the check box; its text must be plain integer
        // digits such as "600", as applyChanges writes them.
        String timeout = schemaXAttrCap.getXAttribute("XATTR_SCHEMA_QUERY_TIMEOUT");
        boolean sel = ( timeout != null);
        checkBoxQueryTimeout.setSelected(sel);
        txtQueryTimeout.setEnabled(sel);
        if ( sel) {
            txtQueryTimeout.setValue(Integer.parseInt(timeout));
        }

        // Any mode other than caching or lazy loading shows as eager.
        SchemaInfo.PerformanceMode performanceMode = schemaCap.getPerformanceMode();
        if( performanceMode == SchemaInfo.PerformanceMode.CACHING ){
          radioCaching.setSelected( true );
        }
        else if( performanceMode == SchemaInfo.PerformanceMode.LAZY_LOADING ){
          radioLazy.setSelected( true );
        }
        else {
          radioEager.setSelected( true );
        }

        DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering = schemaCap.getNullPositionAfterOrdering();
        // Null first and null last have their own buttons; every other value, including the
        // database default, selects the default button.
        switch (nullPositionAfterOrdering) {
            case ORDER_NULL_LAST:
                radioNullLast.setSelected(true);
                break;
            case ORDER_NULL_FIRST:
                radioNullFirst.setSelected(true);
                break;
            default:
                radioNullDBDefault.setSelected(true);
        }


        // An empty or missing script shows the shared template, so the user edits from a starting
        // point instead of a blank area.
        if( hasCreateOrEditScriptsRole() ){
         String script = schemaXAttrCap.getXAttribute( "XATTR_SCHEMA_INIT_SCRIPT" );
            if (  script == null || script.trim().length() == 0 ){
               script = getScriptTemplate();
         }
         scriptTA.setText( script );
         // Moves the caret to the start so the view opens at the top of the script.
         scriptTA.setCaretPosition( 0 );
      }
      else{
         // Without the permission the editor shows the exception's message instead of the script;
         // setObject also disables the editor in that case.
         scriptTA.setText( new CannotEditScriptException().getMessage() );
      }
    }
    
        /**
         * Switches the panel to another schema or, for a null bean, to an empty disabled state;
         * listeners are detached from the old schema before the capabilities are dropped and
         * reattached only after load.
         */
        @Override
        public void setObject(Object bean){
        // Rebinding the same schema returns at once, so listeners are never attached twice and the
        // edits in progress stay as they are.
        if( schema == bean ){
            return;
        }

        if( schema != null ){
            for( JCheckBox checkBox : checkBoxes ){
                checkBox.removeActionListener( listener );
            }

            checkBoxQueryTimeout.removeActionListener(listener);
            txtQueryTimeout.getDocument().removeDocumentListener( queryTimeoutListener );

            for( JRadioButton radioButton : radioButons ){
               radioButton.removeActionListener( listener );
            }
            scriptTA.getDocument().removeDocumentListener( scriptListener );

            schemaXAttrCap = null;

            schemaCap = null;
        }

        // A non-null bean must be a DFSchema, or the cast throws ClassCastException.
        schema = (DFSchema)bean;
        if( schema != null ){
            schemaXAttrCap = DIFUtilities.findCapability( schema, XAttributeCapability.class );

            schemaCap = DIFUtilities.findCapability( schema, DBSchemaCapability.class );

            //load UI here
            load();
            // A schema that is locked for good keeps its values visible but disables the controls;
            // the timeout field's enabled state comes from load.
            boolean locked = schema.getLockable().isLockedForever();

            UIUtilities.setEnabled(!locked, checkBoxes);

            UIUtilities.setEnabled(!locked, checkBoxQueryTimeout);

            UIUtilities.setEnabled(! locked, radioCaching, radioEager, radioLazy );
            // The script editor needs both an editable schema and the script permission.
            UIUtilities.setEnabled(! locked && hasCreateOrEditScriptsRole(), scriptTA );
            UIUtilities.setEnabled(!locked, radioNullDBDefault, radioNullFirst, radioNullLast );

            for( JCheckBox checkBox : checkBoxes ){
                checkBox.addActionListener( listener );
            }

            checkBoxQueryTimeout.addActionListener( listener );
            txtQueryTimeout.getDocument().addDocumentListener( queryTimeoutListener );

            for( JRadioButton radioButton : radioButons ){
               radioButton.addActionListener( listener );
            }
            scriptTA.getDocument().addDocumentListener( scriptListener );
        }
        else {
            // With no schema every control is disabled, because updateStatus and applyChanges
            // would have no capabilities to read.
            UIUtilities.setEnabled(false, checkBoxes);

            UIUtilities.setEnabled(false, checkBoxQueryTimeout, txtQueryTimeout);

            UIUtilities.setEnabled(false, radioCaching, radioEager, radioLazy, scriptTA );
            UIUtilities.setEnabled(false, radioNullDBDefault, radioNullFirst, radioNullLast );
        }
        // Clears any modified state left over from the previous schema and tells listeners once.
        if (modified) {
            modified = false;
            firePropertyChange( "modified", true, false );
        }
    }

    /**
     * Recomputes the modified state from scratch by comparing each control with its stored value;
     * forceModified lets the script listener mark a change, since the script text itself is never
     * compared here.
     */
    private void updateStatus( boolean forceModified ){
      boolean modifiedLoc = forceModified;

      for( int i = 0; i < checkBoxes.length; i++ ){
        // Same pairing as in load: checked versus "true" when stored, and unchecked versus a
        // missing attribute.
        String xattr = schemaXAttrCap.getXAttribute(checkBoxAttrNames[i]);
        modifiedLoc |= (checkBoxes[i].isSelected() != Boolean.parseBoolean(xattr));
      }

        String oldTimeout = schemaXAttrCap.getXAttribute("XATTR_SCHEMA_QUERY_TIMEOUT");

        // These two lines flag a mismatch between the check box and whether a timeout is stored at
        // all.
        modifiedLoc |= (checkBoxQueryTimeout.isSelected() && oldTimeout == null);
        modifiedLoc |= (!checkBoxQueryTimeout.isSelected() && oldTimeout != null);
        if (checkBoxQueryTimeout.isSelected()) {
            Object timeout;
            timeout = txtQueryTimeout.getValue();
            modifiedLoc |= (timeout != null && oldTimeout == null);

            // The text is parsed instead of relying on getValue, because the committed value can
            // lag behind typing; in a locale with comma grouping, "1,200" parses to 1200 and is
            // compared with a stored "1200".
            String timeoutTxt = txtQueryTimeout.getText();
            if (timeoutTxt != null && ! timeoutTxt.isEmpty())
                try {
                    // Empty text is skipped and a ParseException is ignored, so text that cannot
                    // be parsed adds no change for the timeout value.
                    timeout = QUERY_TIMEOUT_FORMATTER.stringToValue(timeoutTxt);
                    modifiedLoc |= !(String.valueOf(timeout).equals(oldTimeout));
                }catch (ParseException nfe) {
                    // nothing
                }
        }
        
        // Compares the selected radio buttons with the modes stored in DBSchemaCapability.
        SchemaInfo.PerformanceMode performanceMode = schemaCap.getPerformanceMode();
        modifiedLoc |= (getSelectedMode() != performanceMode );

      DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering = schemaCap.getNullPositionAfterOrdering();
      modifiedLoc |= ( getNullPositionAfterOrdering() != nullPositionAfterOrdering );

        // Modified when nothing is stored but an item past the first is chosen, or when the stored
        // persist name differs from the selected operator's name.
        String ssTypeVal = schemaXAttrCap.getXAttribute("XATTR_SCHEMA_STRUCTURE_SEARCH_TYPE");
        modifiedLoc |= ( (ssTypeVal == null && cbDefaultSSType.getSelectedIndex() > 0)||
                (ssTypeVal != null && ! ssTypeVal.equals( ((DFOperator)cbDefaultSSType.getSelectedItem()).getPersistName() )));
        
      // The event fires only when the result differs from the current flag, so repeated edits that
      // keep the same state stay silent.
      if( modifiedLoc != modified ){
         boolean old = modified;
         modified = modifiedLoc;

         firePropertyChange( "modified", old, modified );
      }
   }
    /**
     * Any edit to the script, even one that restores the original text, forces modified to true;
     * without the permission, edits are ignored.
     */
    private final DocumentListener scriptListener = new DocumentAdapter() {
      @Override
      public void change( DocumentEvent e ){
         if( hasCreateOrEditScriptsRole() ) {
            updateStatus( true );
         }
      }
    };

   /**
    * Reads the resource once as UTF-8 under the lock, so concurrent first calls load it only once.
    */
   private static String getScriptTemplate(){

        synchronized( SCRIPT_TEMPLATE_LOCK ){
            if( scriptTemplate == null ){
                try {
                    scriptTemplate = Resources.toString(
                            ExtraPropsCustomizer.class.getResource( SCRIPT_RES ), Charsets.UTF_8 );
                } catch (IOException exc) {
                    // The failure is logged, and "" is cached so the read is not retried; "" then
                    // counts as the template in isScriptDefault.
                    LOG.log(Level.INFO, "Error when loading " + SCRIPT_RES, exc);
                    //Unlikely to happen; we can return empty string or anything else
                    scriptTemplate = "";
                }
            }
            return  scriptTemplate;
        }
   }

   /**
    * Null, whitespace-only text, or text exactly equal to the template counts as default;
    * applyChanges stores no attribute for a default script.
    */
   private static boolean isScriptDefault( String script ){
      return  script == null || script.trim().length() == 0 ||
          script.equals( getScriptTemplate() );
   }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<DFOperator> cbDefaultSSType;
    /**
     * Its state decides whether applyChanges stores or clears "XATTR_SCHEMA_QUERY_TIMEOUT".
     */
    private javax.swing.JCheckBox checkBoxQueryTimeout;
    private javax.swing.JCheckBox initialDataRetrivialCheckBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabelDefaultSSType;
    private javax.swing.JLabel lblQueryTimeout;
    private javax.swing.JLabel lblSeconds;
    private javax.swing.JLabel nullPositionAfterOrderingDescriptionLabel;
    private javax.swing.JLabel nullPositionAfterOrderingTitleLabel;
    private javax.swing.ButtonGroup nullPositionButtonGroup;
    private javax.swing.ButtonGroup performanceModeGroup;
    private javax.swing.JRadioButton radioCaching;
    private javax.swing.JRadioButton radioEager;
    private javax.swing.JRadioButton radioLazy;
    private javax.swing.JRadioButton radioNullDBDefault;
    private javax.swing.JRadioButton radioNullFirst;
    private javax.swing.JRadioButton radioNullLast;
    private javax.swing.JCheckBox schemaLoggingCheckBox;
    private javax.swing.JLabel scriptDescrLabel;
    private javax.swing.JLabel scriptLabel;
    private javax.swing.JPanel scriptPanel;
    /**
     * Built by createTxtQueryTimeout and enabled only while checkBoxQueryTimeout is selected and a
     * schema is bound.
     */
    private javax.swing.JFormattedTextField txtQueryTimeout;
    // End of variables declaration//GEN-END:variables
}
