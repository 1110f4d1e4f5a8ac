/*
 * Lets the user save the values of one field of the cherry-picking list's entity, either as a new
 * permanent list or by changing selected existing lists of that field with add, remove or
 * overwrite. Changing the field rebuilds the candidate lists and shows a warning icon for
 * calculated fields. Every other input change runs updateState, which enables or disables the
 * caller's approve button. The constructor restores the target kind, operation and clear flag from
 * module preferences, and rememberSettings writes them back when the owner calls it.
 */
package com.im.ijc.core.lists.actions;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.awt.Mnemonics;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Body of the dialog that saves the cherry picking list: the field whose values are saved, and
 * either a new permanent list or existing lists of that field changed by one operation. The
 * approve button is enabled only while the choice is complete. The choices of the last save are
 * remembered and offered again.
 */
public final class CherryPickingSavePanel extends JPanel {

    /** How the values change an existing list. */
    public enum ModifyListOperation {
        /**
         * The combo shows the text from toString, which is the bundle entry
         * LBL_ModifyListOperation_ followed by the constant name; code should use name(), which is
         * also what rememberSettings stores.
         */
        ADD, REMOVE, OVERWRITE;

        @Override
        public String toString() {
            return NbBundle.getMessage(CherryPickingSavePanel.class, "LBL_ModifyListOperation_" + name()); // NOI18N
        }
    }

    /**
     * Preference keys in this module's node; the stored values are a boolean, an enum constant
     * name and a boolean.
     */
    private static final String PREF_SAVE_AS_NEW = "cherryPickingSave.saveAsNewList"; // NOI18N
    private static final String PREF_OPERATION = "cherryPickingSave.operation"; // NOI18N
    private static final String PREF_CLEAR = "cherryPickingSave.clearCherryPickingList"; // NOI18N

    private final TemporaryList cherryPickingList;
    private final JButton approveButton;

    public CherryPickingSavePanel(TemporaryList cherryPickingList, JButton approveButton) {
        this.cherryPickingList = cherryPickingList;
        // Assigned before initComponents, because fieldChanged and updateState, reachable from
        // listeners registered there, both use it.
        this.approveButton = approveButton;
        initComponents();
        // fieldCB's action listener is already registered at this point, so any selection this
        // setup makes runs fieldChanged.
        SaveAsListPanel.initFieldsSelectorCBForField(fieldCB, cherryPickingList.getEntity().getIdField(), null);
        // A model built from the enum values starts with ADD selected.
        operationCB.setModel(new DefaultComboBoxModel<>(ModifyListOperation.values()));
        existingListsList.setCellRenderer(new DFObjectListCellRenderer());
        newListNameTF.setText(IJCCoreUtils.generateNewListName());
        // Selecting the whole generated name lets the first keystroke replace it.
        newListNameTF.selectAll();

        // Restores the last choices, with a new list as the target on first use; setSelected fires
        // no action event, so the enabled states are set by the fieldChanged call at the end.
        Preferences prefs = getPreferences();
        (prefs.getBoolean(PREF_SAVE_AS_NEW, true) ? newListRB : existingListsRB).setSelected(true);
        // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException,
        // and ADD is used instead; when nothing is stored, the default also gives ADD.
        try {
            operationCB.setSelectedItem(ModifyListOperation.valueOf(prefs.get(PREF_OPERATION, ModifyListOperation.ADD.name())));
        } catch (IllegalArgumentException ex) {
            operationCB.setSelectedItem(ModifyListOperation.ADD);
        }
        clearCB.setSelected(prefs.getBoolean(PREF_CLEAR, false));

        // Called explicitly because the restored selections fire no listener that would rebuild
        // the candidate lists and the approve state.
        fieldChanged();
    }

    /**
     * Label warning that the selected field is calculated, so the saved values may no longer match
     * the rows later. Hidden until the owner shows it.
     */
    static JLabel createCalculatedFieldWarningLabel() {
        // Loaded from the module's resource path; the method is static and package-visible, and
        // initComponents uses it to build this panel's own warning label.
        JLabel label = new JLabel(ImageUtilities.loadImageIcon("com/im/ijc/core/resources/calc_field_warning.png", false)); // NOI18N
        label.setToolTipText(NbBundle.getMessage(CherryPickingSavePanel.class, "TOOLTIP_CalculatedFieldWarning")); // NOI18N
        label.setVisible(false);
        return label;
    }

    public DFField getSelectedField() {
        // fieldCB is an untyped combo; every item must be a DFField, or the cast throws
        // ClassCastException.
        return (DFField) fieldCB.getSelectedItem();
    }

    public boolean isSaveAsNewList() {
        return newListRB.isSelected();
    }

    public String getNewListName() {
        return newListNameTF.getText().trim();
    }

    public List<DFList> getSelectedExistingLists() {
        // The selected lists in increasing row order; empty when nothing is selected.
        return existingListsList.getSelectedValuesList();
    }

    public ModifyListOperation getModifyListOperation() {
        return (ModifyListOperation) operationCB.getSelectedItem();
    }

    public boolean isClearCherryPickingList() {
        return clearCB.isSelected();
    }

    /**
     * Stores the choices so that the next save offers them again.
     */
    public void rememberSettings() {
        // The operation is stored even when a new list is chosen, so the last operation used is
        // offered again next time.
        Preferences prefs = getPreferences();
        prefs.putBoolean(PREF_SAVE_AS_NEW, isSaveAsNewList());
        prefs.put(PREF_OPERATION, getModifyListOperation().name());
        prefs.putBoolean(PREF_CLEAR, isClearCherryPickingList());
    }

    private static Preferences getPreferences() {
        // NbPreferences gives one preferences node per module, so every instance of this dialog
        // shares these settings.
        return NbPreferences.forModule(CherryPickingSavePanel.class);
    }

    /**
     * Existing lists are offered only for the selected field, since the saved values are values
     * of that field.
     */
    private void fieldChanged() {
        DFField field = getSelectedField();
        // A new model on every field change also drops the previous selection, so in
        // existing-lists mode the approve button goes off until the user picks lists again.
        DefaultListModel<DFList> model = new DefaultListModel<>();
        if (field != null) {
            for (DFList list : cherryPickingList.getEntity().getLists().getItems()) {
                // Example: with list L1 on the id field and L2 on another field, choosing the id
                // field offers only L1; a list with no field never matches.
                if (field.equals(list.getField())) {
                    model.addElement(list);
                }
            }
        }
        existingListsList.setModel(model);
        // The warning icon shows only when a field is chosen and DFFields reports it as
        // calculated.
        calculatedFieldWarningLabel.setVisible(field != null && DFFields.isCalculated(field));
        updateState();
    }

    private void updateState() {
        boolean newList = newListRB.isSelected();
        // The name field is enabled for a new list, and the list, operation label and combo for
        // existing lists; the clear check box stays enabled in both modes.
        newListNameTF.setEnabled(newList);
        existingListsList.setEnabled(!newList);
        operationCB.setEnabled(!newList);
        operationL.setEnabled(!newList);
        // Complete means a chosen field plus, for a new list, a name that is not blank after
        // trimming, or, for existing lists, at least one selected list; for example,
        // existing-lists mode with no list selected stays disabled.
        boolean valid = getSelectedField() != null
                && (newList ? !getNewListName().isEmpty() : !existingListsList.isSelectionEmpty());
        approveButton.setEnabled(valid);
    }

    private void initComponents() {
        buttonGroup = new ButtonGroup();
        fieldL = new JLabel();
        // A raw JComboBox; its items come from SaveAsListPanel in the constructor.
        fieldCB = new JComboBox();
        calculatedFieldWarningLabel = createCalculatedFieldWarningLabel();
        targetPanel = new JPanel();
        newListRB = new JRadioButton();
        newListNameTF = new JTextField();
        existingListsRB = new JRadioButton();
        jScrollPane1 = new JScrollPane();
        existingListsList = new JList<>();
        operationL = new JLabel();
        operationCB = new JComboBox<>();
        clearCB = new JCheckBox();

        fieldL.setLabelFor(fieldCB);
        Mnemonics.setLocalizedText(fieldL, NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.fieldL.text")); // NOI18N
        // A field change rebuilds the candidate lists instead of only re-checking completeness.
        fieldCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fieldChanged();
            }
        });

        targetPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.targetPanel.border"))); // NOI18N

        // Both radio buttons re-check completeness and switch which inputs are enabled.
        ActionListener targetListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updateState();
            }
        };
        buttonGroup.add(newListRB);
        Mnemonics.setLocalizedText(newListRB, NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.newListRB.text")); // NOI18N
        newListRB.addActionListener(targetListener);
        buttonGroup.add(existingListsRB);
        Mnemonics.setLocalizedText(existingListsRB, NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.existingListsRB.text")); // NOI18N
        existingListsRB.addActionListener(targetListener);

        // Every edit of the name, typed or pasted, re-checks completeness.
        newListNameTF.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateState();
            }
        });

        // Allows several lists to be selected, so getSelectedExistingLists can return more than
        // one.
        existingListsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Five rows set the preferred height of the scroll pane's view.
        existingListsList.setVisibleRowCount(5);
        // Selection changes re-check completeness.
        existingListsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateState();
            }
        });
        jScrollPane1.setViewportView(existingListsList);

        operationL.setLabelFor(operationCB);
        Mnemonics.setLocalizedText(operationL, NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.operationL.text")); // NOI18N

        Mnemonics.setLocalizedText(clearCB, NbBundle.getMessage(CherryPickingSavePanel.class, "CherryPickingSavePanel.clearCB.text")); // NOI18N

        GroupLayout targetLayout = new GroupLayout(targetPanel);
        targetPanel.setLayout(targetLayout);
        // Horizontally, the radio buttons sit at the left edge and the list and operation row are
        // indented 21 pixels under the existing-lists button; the name field (preferred 220) and
        // scroll pane (preferred 300) take extra width.
        targetLayout.setHorizontalGroup(
            targetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(targetLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(targetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(targetLayout.createSequentialGroup()
                        .addComponent(newListRB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(newListNameTF, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                    .addComponent(existingListsRB)
                    .addGroup(targetLayout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(targetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addGroup(targetLayout.createSequentialGroup()
                                .addComponent(operationL)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(operationCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );
        // Vertically: the new-list row, an unrelated gap, the existing-lists button, then the
        // scroll pane, which starts at 100 pixels and takes extra height, then the operation row.
        targetLayout.setVerticalGroup(
            targetLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(targetLayout.createSequentialGroup()
                .addGroup(targetLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newListRB)
                    .addComponent(newListNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(existingListsRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(targetLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(operationL)
                    .addComponent(operationCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The field row has the warning icon after the combo, with the target panel below it and
        // the clear box last; the combo (minimum 0, preferred 260) and the target panel take extra
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(fieldL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fieldCB, 0, 260, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(calculatedFieldWarningLabel))
                    .addComponent(targetPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(clearCB))
                .addContainerGap())
        );
        // The target panel, between the field row and the clear check box, takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fieldL)
                    .addComponent(fieldCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(calculatedFieldWarningLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(targetPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clearCB)
                .addContainerGap())
        );
    }

    private ButtonGroup buttonGroup;
    private JLabel calculatedFieldWarningLabel;
    private JCheckBox clearCB;
    private JList<DFList> existingListsList;
    private JRadioButton existingListsRB;
    /**
     * A raw type, hence the cast in getSelectedField.
     */
    private JComboBox fieldCB;
    private JLabel fieldL;
    private JScrollPane jScrollPane1;
    private JTextField newListNameTF;
    private JRadioButton newListRB;
    private JComboBox<ModifyListOperation> operationCB;
    private JLabel operationL;
    private JPanel targetPanel;
}
