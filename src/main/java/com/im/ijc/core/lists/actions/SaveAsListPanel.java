/*
 * Builds a Swing form that collects a new list name, a permanent or temporary list type (for a
 * permanent list, an associated field from a combo box) and, optionally, whether to take the
 * selected rows or all rows. The three static factories choose the constructor arguments for
 * importing, saving as a list and converting a list. The constructor creates the widgets, fills
 * the field combo through initFieldsSelectorCBForField and then sets the default selections.
 * Listeners on the permanent radio button and on the combo keep the combo's enabled state and the
 * calculated-field warning in step. Callers read the user's choices back through the getters.
 */
package com.im.ijc.core.lists.actions;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFUserItem;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;

/**
 * Panel with fields for specifying a new list name, the type of the new list and
 * (if it is a permanent list) the associated field to save values for.
 */
public final class SaveAsListPanel extends javax.swing.JPanel {

    /**
     * Either fieldToBeSelected or fieldToBeExcluded must be non-null, because the combo's entity
     * is taken from one of them. The row counts are checked only when includePanelVisible is true.
     */
    private SaveAsListPanel(DFField fieldToBeSelected, DFField fieldToBeExcluded,
            boolean includePanelVisible, int allRowsCount, int selectedRowsCount,
            String name) {
        // Every widget used below is created in initComponents, so this call must come first.
        initComponents();
        initFieldsSelectorCBForField(associatedFieldCB, fieldToBeSelected, fieldToBeExcluded);
        // Filling the model selects its first element without firing the combo's action listener,
        // so the warning is refreshed here by hand.
        updateCalcFieldWarningVisibility();
        associatedFieldCB.setEnabled(true);
        // No button in buttonGroup1 starts selected. Selecting this one fires listTypeChanged,
        // which also enables the combo and refreshes the warning.
        jrbPermList.setSelected(true);
        includePanel.setVisible(includePanelVisible);
        if (includePanelVisible) {
            // A visible include panel needs at least one row in total and a non-negative selected
            // count. Otherwise the labels and the default choice would be meaningless.
            if (allRowsCount <= 0 || selectedRowsCount < 0) {
                throw new IllegalArgumentException();
            }
            jrbSelRows.setText(NbBundle.getMessage(SaveAsListPanel.class, 
                    "SaveAsListPanel.jrbSelRows.text", selectedRowsCount));
            jrbAllRows.setText(NbBundle.getMessage(SaveAsListPanel.class, 
                    "SaveAsListPanel.jrbAllRows.text", allRowsCount));
            // "Selected rows" is offered only when some but not all rows are selected. For
            // example, with 10 rows and 3 selected, it is enabled and preselected. With 1
            // selected, it is enabled but "all rows" is preselected. With 0 or 10 selected, it is
            // disabled and "all rows" is chosen.
            boolean enableSelected = selectedRowsCount > 0 && selectedRowsCount < allRowsCount;
            jrbSelRows.setEnabled(enableSelected);
            JRadioButton rb = (enableSelected && selectedRowsCount > 1) 
                    ? jrbSelRows : jrbAllRows;
            rb.setSelected(true);
        }
        // A null name means the caller has no proposal, so a fresh list name is generated.
        if (name == null) {
            name = IJCCoreUtils.generateNewListName();
        }
        newListNameTF.setText(name);
        // Selecting all the text lets the user's first keystroke replace the proposed name.
        newListNameTF.selectAll();
    }
    
    /**
     * The include panel is hidden here, so the -1 counts are never checked.
     */
    public static SaveAsListPanel createForImport(DFField field){
        return new SaveAsListPanel(field, null, false, -1, -1, null);
    }
    
    public static SaveAsListPanel createForSaveAsList(DFField field, 
            int allRowsCount, int selectedRowsCount){
        return new SaveAsListPanel(field, null, true, allRowsCount, selectedRowsCount, null);
    }
    
    /**
     * The source field is excluded from the combo rather than preselected, so a different
     * associated field is chosen. The proposed name is normalized against the entity's existing
     * lists. The temporary option stays enabled only when the source list is permanent.
     */
    public static SaveAsListPanel createForConvertList(DFField field, 
            String name, boolean sourcePermanent) {
        DBNameUtils.Validator nameValidator = DBNameUtils.createDefaultValidatorForLists(
                    field.getEntity().getLists(), field);
        name = nameValidator.normalizeName(name);
        SaveAsListPanel panel = new SaveAsListPanel(null, field, false, -1, -1, name);
        panel.jrbTempList.setEnabled(sourcePermanent);
        return panel;
    }

    /**
     * The model holds the entity's ID field first, then each other integer or text field that is
     * neither a URL field nor a DFUserItem. The excluded field is removed afterwards, even if it
     * is the ID field.
     */
    public static void initFieldsSelectorCBForField(JComboBox comboBox, DFField fieldToBeSelected,
            DFField fieldToBeExcluded) {
        DFEntity entity = fieldToBeSelected != null 
                ? fieldToBeSelected.getEntity()
                : fieldToBeExcluded.getEntity();
        DFContainer<DFField> fields = entity.getFields(); 
        DFField idField = entity.getIdField();

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The ID field is placed at index 0, which listTypeChanged falls back to for temporary
        // lists.
        model.addElement(idField);
        for (Object o : fields.getItems()) {
            DFField f = (DFField) o;
            // The ID field is skipped in the loop so that it is not added a second time.
            if (!f.equals(idField) 
                    && (DFFields.isInteger(f) || DFFields.isText(f))
                    && !DFFields.isURL(f)
                    && !(f instanceof DFUserItem)) {
                model.addElement(f);
            }
        }
        if (fieldToBeExcluded != null) {
            model.removeElement(fieldToBeExcluded);
        }
        
        comboBox.setModel(model);
        comboBox.setRenderer(new DFObjectListCellRenderer());
        // With no field to select, the model keeps its own current selection, which is normally
        // the first element added.
        if (fieldToBeSelected != null) {
            comboBox.setSelectedItem(fieldToBeSelected);
        }
    }

    /**
     * The result is null if the combo has no selection, which updateCalcFieldWarningVisibility
     * guards against.
     */
    public DFField getField() {
        return (DFField) associatedFieldCB.getSelectedItem();
    }

    public boolean saveAsTempList() {
        return jrbTempList.isSelected();
    }

    /**
     * Selecting either button changes jrbPermList's state, so listTypeChanged runs and updates the
     * combo.
     */
    public void setPreferredListType(boolean permanent) {
        JRadioButton rb = permanent ? jrbPermList : jrbTempList;
        rb.setSelected(true);
    }

    /**
     * When the include panel is hidden, this returns false, because initComponents preselects
     * jrbSelRows and the constructor does not change it.
     */
    public boolean saveAllValues() {
        return jrbAllRows.isSelected();
    }

    public String getNewListName() {
        return newListNameTF.getText();
    }

    public void setNewListName(String name) {
        newListNameTF.setText(name);
        newListNameTF.selectAll();
    }

    //<editor-fold defaultstate="collapsed" desc="AUXIALIARY METHODS">
    private void updateCalcFieldWarningVisibility() {
        // The warning is shown only for a non-null calculated field and is hidden in every other
        // case.
        DFField field = getField();
        boolean selectedFieldIsCalculated = field != null && DFFields.isCalculated(field);
        calculatedFieldWarningLabel.setVisible(selectedFieldIsCalculated);
    }
    
    //</editor-fold>
    

    
    //<editor-fold defaultstate="collapsed" desc="Generated Code">
    //GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        newListNameL = new JLabel();
        newListNameTF = new JTextField();
        typePanel = new JPanel();
        jrbPermList = new JRadioButton();
        associatedFieldCB = new JComboBox<>();
        jrbTempList = new JRadioButton();
        // The label comes from CherryPickingSavePanel's factory. Its icon and text are then set
        // below.
        calculatedFieldWarningLabel = CherryPickingSavePanel.createCalculatedFieldWarningLabel();
        includePanel = new JPanel();
        jrbSelRows = new JRadioButton();
        jrbAllRows = new JRadioButton();

        newListNameL.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.newListNameL.text")); // NOI18N

        typePanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(SaveAsListPanel.class, "LBL_NewListType"))); // NOI18N

        buttonGroup1.add(jrbPermList);
        jrbPermList.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.jrbPermList.text")); // NOI18N
        // A ChangeListener on a radio button fires on every model change, such as arm, press or
        // rollover, not only on selection. listTypeChanged therefore has to give the same result
        // when it is run repeatedly.
        jrbPermList.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                listTypeChanged(evt);
            }
        });

        associatedFieldCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                associatedFieldCBActionPerformed(evt);
            }
        });

        buttonGroup1.add(jrbTempList);
        jrbTempList.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.jrbTempList.text")); // NOI18N

        calculatedFieldWarningLabel.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/calc_field_warning.png"))); // NOI18N
        calculatedFieldWarningLabel.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.calculatedFieldWarningLabel.text")); // NOI18N

        GroupLayout typePanelLayout = new GroupLayout(typePanel);
        typePanel.setLayout(typePanelLayout);
        typePanelLayout.setHorizontalGroup(
            typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(typePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(typePanelLayout.createSequentialGroup()
                        .addComponent(jrbPermList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(associatedFieldCB, 0, 204, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(calculatedFieldWarningLabel))
                    .addComponent(jrbTempList))
                .addContainerGap())
        );
        typePanelLayout.setVerticalGroup(
            typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(typePanelLayout.createSequentialGroup()
                .addGroup(typePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(associatedFieldCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jrbPermList)
                    .addComponent(calculatedFieldWarningLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addComponent(jrbTempList))
        );

        includePanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(SaveAsListPanel.class, "LBL_IncludeRowsBorderName"))); // NOI18N

        buttonGroup2.add(jrbSelRows);
        // This is only a default. When the include panel is shown, the constructor replaces it
        // using the row counts.
        jrbSelRows.setSelected(true);
        // This text has no count. The constructor sets the labels again with the real counts when
        // the panel is visible.
        jrbSelRows.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.jrbSelRows.text")); // NOI18N

        buttonGroup2.add(jrbAllRows);
        jrbAllRows.setText(NbBundle.getMessage(SaveAsListPanel.class, "SaveAsListPanel.jrbAllRows.text")); // NOI18N

        GroupLayout includePanelLayout = new GroupLayout(includePanel);
        includePanel.setLayout(includePanelLayout);
        includePanelLayout.setHorizontalGroup(
            includePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, includePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(includePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jrbAllRows, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)
                    .addComponent(jrbSelRows, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE))
                .addContainerGap())
        );
        includePanelLayout.setVerticalGroup(
            includePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(includePanelLayout.createSequentialGroup()
                .addComponent(jrbSelRows)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jrbAllRows)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(typePanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(newListNameL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(newListNameTF, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE))
                    .addComponent(includePanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newListNameL)
                    .addComponent(newListNameTF, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(typePanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(includePanel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(14, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void listTypeChanged(ChangeEvent evt) {// GEN-FIRST:event_listTypeChanged
        // When a temporary list is chosen, the combo is reset to its first item, normally the ID
        // field, before being disabled. The item-count check avoids setSelectedIndex(0) on an
        // empty model.
        if (!jrbPermList.isSelected() && associatedFieldCB.getItemCount() > 0) {
            associatedFieldCB.setSelectedIndex(0);
        }
        associatedFieldCB.setEnabled(jrbPermList.isSelected());
        // The reset above can change the selected field, so the warning is recomputed.
        updateCalcFieldWarningVisibility();
    }// GEN-LAST:event_listTypeChanged

    private void associatedFieldCBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_associatedFieldCBActionPerformed
        // Any selection change in the combo can switch between a calculated and a plain field.
        updateCalcFieldWarningVisibility();
    }// GEN-LAST:event_associatedFieldCBActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JComboBox associatedFieldCB;
   /**
    * Holds the permanent and temporary radio buttons, so exactly one list type is selected once
    * the constructor runs.
    */
   private ButtonGroup buttonGroup1;
   /**
    * Holds the selected-rows and all-rows radio buttons, so saveAllValues reflects a single
    * choice.
    */
   private ButtonGroup buttonGroup2;
   private JLabel calculatedFieldWarningLabel;
   /**
    * Shown only by createForSaveAsList. The import and convert factories hide it.
    */
   private JPanel includePanel;
   private JRadioButton jrbAllRows;
   private JRadioButton jrbPermList;
   private JRadioButton jrbSelRows;
   private JRadioButton jrbTempList;
   private JLabel newListNameL;
   private JTextField newListNameTF;
   private JPanel typePanel;
   // End of variables declaration//GEN-END:variables

}
