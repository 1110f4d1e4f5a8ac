/*
 * Wizard step where the user picks additional fields for the R-group table from the non-structure
 * fields of a vertex state. setWizardDescriptor must come before initData, because initData reads
 * the vertex state and any earlier choice from that descriptor. RGroupTableWizardPanel1 calls both
 * in readSettings and writes getSelectedFields back under PROP_ADDITIONAL_FIELDS in storeSettings,
 * so returning to this step restores the previous choice.
 */
package com.im.ijc.core.wizards.rgrouptable;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.im.commons.ui.Wizards;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.ui.FieldSelectorPanel;

import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.ChangeSupport;
import org.openide.util.NbBundle;

public final class RGroupTableVisualPanel1 extends JPanel {
    
    private ChangeSupport changeSupport = new ChangeSupport(this);
    private WizardDescriptor wizardDescriptor;
    private FieldSelectorPanel fieldSelectorPanel1;
    private JPanel jPanel1;
    
    public RGroupTableVisualPanel1() {
        initComponents();
    }
    
    /**
     * Refills the selector each time the step is entered; with no stored choice, as on the first
     * visit, the chosen list becomes an empty array.
     */
    public void initData() {
        DFResultSet.VertexState vs = (DFResultSet.VertexState)Wizards.getWDProperty(wizardDescriptor, RGroupTableWizardIterator.PROP_VERTEX_STATE);
        @SuppressWarnings("unchecked")
        List<? extends DFField> chosenFields = (List)Wizards.getWDProperty(wizardDescriptor, RGroupTableWizardIterator.PROP_ADDITIONAL_FIELDS);
        DFField[] chosenFieldsArr = chosenFields==null ? new DFField[0] : chosenFields.toArray(new DFField[chosenFields.size()]);
        // All fields of the vertex state, filtered in place next so that structure fields can
        // never be offered or chosen.
        List<? extends DFField> allFieldsList = DFFields.forVertexState(vs);
        // structure fields are not offered as additional fields
        Iterables.removeIf(allFieldsList, new Predicate<DFField>() {
            @Override public boolean apply(DFField input) {
                return DFFields.isStructure(input);
            }
        });
        // The selector takes arrays, so both lists are converted before setData.
        DFField[] allFields = allFieldsList.toArray(new DFField[allFieldsList.size()]);
        fieldSelectorPanel1.setData(allFields, chosenFieldsArr);
    }
    
    public List<? extends DFField> getSelectedFields() {
        return fieldSelectorPanel1.getChosenFields();
    }
    
    public void setWizardDescriptor(WizardDescriptor desc) {
        this.wizardDescriptor = desc;
    }
    
    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new JPanel();
        fieldSelectorPanel1 = new FieldSelectorPanel();

        setName(NbBundle.getMessage(RGroupTableVisualPanel1.class, "STEP_ADD_FIELDS")); // NOI18N
        // Preferred size 510 x 372 px, matching the 498 x 360 px preferred size of the bordered
        // inner panel plus container gaps.
        setPreferredSize(new Dimension(510, 372));

        jPanel1.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(RGroupTableVisualPanel1.class, "LBL_Additional_fields"))); // NOI18N
        // Axis value 2 is BoxLayout.LINE_AXIS, laying the field selector out along the text line.
        jPanel1.setLayout(new BoxLayout(jPanel1, 2));
        jPanel1.add(fieldSelectorPanel1);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
        );
    }// </editor-fold>
}
