/*
 * Builds the list-operation dialog body from a fixed copy of the operand lists: one exclusive
 * toggle button for each operation that accepts that many operands, an HTML label naming the
 * operands A, B, C and so on, and three exclusive output choices. Every control that affects
 * whether the choice is complete (toggles, radio buttons, result combo, name field) calls
 * updateState. updateState enables or disables the inputs and the caller's approve button. The
 * caller reads the outcome through the public getters.
 */
package com.im.ijc.core.lists;

import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFListOperationType;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.lists.actions.AbstractListsOperationAction;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.awt.Mnemonics;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Body of the list operations dialog: the operation (every operation valid for the number of
 * selected lists, the chosen one preselected), the lists it works on, and where the result goes:
 * into one of those lists, or into a new temporary or permanent list. The approve button is
 * enabled only while the choice is complete.
 */
public final class ListsOperationsPanel extends JPanel {

    /**
     * Letters that label operands by position; from the seventh operand on, its 1-based position
     * number is used instead.
     */
    private static final String[] OPERAND_NAMES = {"A", "B", "C", "D", "E", "F"}; // NOI18N

    /**
     * An unmodifiable copy, so later changes to the list passed in change neither the operand
     * labels nor the result combo.
     */
    private final List<Object> arguments;
    private final JButton approveButton;
    /**
     * Holds only the operations valid for the operand count; an EnumMap iterates in the enum's
     * declaration order.
     */
    private final Map<DFListOperationType, AbstractButton> operationButtons = new EnumMap<>(DFListOperationType.class);

    /**
     * @param args the lists the operation works on, each a {@link DFList} or a {@link TemporaryList}
     * @param operation operation to preselect
     * @param approveButton button that starts the operation
     */
    public ListsOperationsPanel(List<?> args, DFListOperationType operation, JButton approveButton) {
        this.arguments = Collections.unmodifiableList(new ArrayList<Object>(args));
        // Assigned before initComponents because the listeners registered there call updateState,
        // which enables this button, and setting the default list name below already fires the
        // document listener.
        this.approveButton = approveButton;
        initComponents();

        // The group makes the operation toggles exclusive but allows none to be selected; that
        // happens when the preselected operation is not valid for this many lists, and it leaves
        // the approve button disabled.
        ButtonGroup operationGroup = new ButtonGroup();
        ActionListener stateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        };
        for (DFListOperationType op : DFListOperationType.values()) {
            // Operations that do not accept arguments.size() operands get no button, so
            // getSelectedOperation can never return them.
            if (!op.isValid(arguments.size())) {
                continue;
            }
            // The 48-pixel icon is loaded from the resource path AbstractListsOperationAction
            // gives for the operation, and the name is centred under it.
            JToggleButton b = new JToggleButton(AbstractListsOperationAction.getDisplayName(op),
                    ImageUtilities.loadImageIcon(AbstractListsOperationAction.getIconResource(op, 48), false));
            b.setVerticalTextPosition(SwingConstants.BOTTOM);
            b.setHorizontalTextPosition(SwingConstants.CENTER);
            // At most one button matches, so at most one starts selected; setSelected fires no
            // action event, which is why updateState is called explicitly at the end.
            b.setSelected(op == operation);
            b.addActionListener(stateListener);
            operationGroup.add(b);
            operationsPanel.add(b);
            operationButtons.put(op, b);
        }

        // Example: three lists named X, Y and Z give three bundle-formatted lines for A, B and C,
        // joined by <br> inside <html>, so the JLabel shows one operand per line.
        StringBuilder operands = new StringBuilder("<html>"); // NOI18N
        for (int i = 0; i < arguments.size(); i++) {
            operands.append(NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.operand",
                    i < OPERAND_NAMES.length ? OPERAND_NAMES[i] : String.valueOf(i + 1), getListName(arguments.get(i)))); // NOI18N
            operands.append("<br>"); // NOI18N
        }
        operandsLabel.setText(operands.append("</html>").toString()); // NOI18N

        // A DefaultComboBoxModel built from a non-empty array selects its first element, so the
        // first operand is the default target when the result is written into an existing list.
        existingListCB.setModel(new DefaultComboBoxModel<>(arguments.toArray()));
        existingListCB.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The combo holds the list objects themselves and the renderer only swaps in their
                // names, so getOutputToExistingList returns the object, not the text.
                return super.getListCellRendererComponent(list, value == null ? null : getListName(value), index, isSelected, cellHasFocus);
            }
        });
        // This fires the document listener, and so updateState, before any output radio button is
        // selected.
        newListNameTF.setText(IJCCoreUtils.generateNewListName());
        // A new temporary list is the default target; setSelected fires no action event, so the
        // final updateState call sets the initial enabled states.
        newTemporaryRB.setSelected(true);
        existingListRB.addActionListener(stateListener);
        newTemporaryRB.addActionListener(stateListener);
        newPermanentRB.addActionListener(stateListener);
        updateState();
    }

    private static String getListName(Object list) {
        // Every operand must be a DFList or a TemporaryList; any other object makes the cast throw
        // ClassCastException.
        return list instanceof DFList ? ((DFList) list).getName() : ((TemporaryList) list).getName();
    }

    /**
     * @return the lists the operation works on, in operand order
     */
    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * @return the chosen operation, or null if none is chosen
     */
    public DFListOperationType getSelectedOperation() {
        // Scans the buttons in enum order and returns the first selected one; the group keeps at
        // most one selected.
        for (Map.Entry<DFListOperationType, AbstractButton> e : operationButtons.entrySet()) {
            if (e.getValue().isSelected()) {
                return e.getKey();
            }
        }
        return null;
    }

    public boolean isOutputToExistingListSelected() {
        return existingListRB.isSelected();
    }

    /**
     * @return the list to overwrite with the result: a {@link DFList} or a {@link TemporaryList}
     */
    public Object getOutputToExistingList() {
        // Null only when there are no operands, because the model otherwise selects its first item
        // and the user cannot clear the selection.
        return existingListCB.getSelectedItem();
    }

    public boolean isOutputToNewListTemporary() {
        return newTemporaryRB.isSelected();
    }

    public String getOutputToNewListName() {
        // Trimmed, so a name made only of spaces counts as empty and keeps the approve button
        // disabled.
        return newListNameTF.getText().trim();
    }

    private void updateState() {
        // The combo can be used only for the existing-list target, and the name label and field
        // only for the two new-list targets.
        boolean existing = existingListRB.isSelected();
        existingListCB.setEnabled(existing);
        newListNameL.setEnabled(!existing);
        newListNameTF.setEnabled(!existing);
        // Approve needs a chosen operation and a complete target: for example, with an operation
        // chosen and a new temporary list as target, clearing the name field disables it, and
        // typing "  a " enables it again.
        approveButton.setEnabled(getSelectedOperation() != null
                && (existing ? existingListCB.getSelectedItem() != null : !getOutputToNewListName().isEmpty()));
    }

    private void initComponents() {
        // A leading FlowLayout places the toggle buttons in a row from the left edge.
        operationsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        operandsTitleL = new JLabel();
        operandsLabel = new JLabel();
        outputPanel = new JPanel();
        outputGroup = new ButtonGroup();
        existingListRB = new JRadioButton();
        existingListCB = new JComboBox<>();
        newTemporaryRB = new JRadioButton();
        newPermanentRB = new JRadioButton();
        newListNameL = new JLabel();
        newListNameTF = new JTextField();

        operationsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.operationsPanel.border"))); // NOI18N
        operandsTitleL.setText(NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.operandsTitleL.text")); // NOI18N
        outputPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.outputPanel.border"))); // NOI18N

        outputGroup.add(existingListRB);
        Mnemonics.setLocalizedText(existingListRB, NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.existingListRB.text")); // NOI18N
        outputGroup.add(newTemporaryRB);
        Mnemonics.setLocalizedText(newTemporaryRB, NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.newTemporaryRB.text")); // NOI18N
        outputGroup.add(newPermanentRB);
        Mnemonics.setLocalizedText(newPermanentRB, NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.newPermanentRB.text")); // NOI18N
        newListNameL.setLabelFor(newListNameTF);
        Mnemonics.setLocalizedText(newListNameL, NbBundle.getMessage(ListsOperationsPanel.class, "ListsOperationsPanel.newListNameL.text")); // NOI18N
        // All three document events re-check completeness, so typing, deleting or pasting in the
        // name field updates the approve button at once.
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
        // Changing the combo's selection re-checks completeness as well.
        existingListCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        });

        GroupLayout outputLayout = new GroupLayout(outputPanel);
        outputPanel.setLayout(outputLayout);
        // Horizontally, the four rows share one left edge; the combo (minimum 0, preferred 220)
        // and the name field (preferred 260) take extra width.
        outputLayout.setHorizontalGroup(
            outputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(outputLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(outputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(outputLayout.createSequentialGroup()
                        .addComponent(existingListRB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(existingListCB, 0, 220, Short.MAX_VALUE))
                    .addComponent(newTemporaryRB)
                    .addComponent(newPermanentRB)
                    .addGroup(outputLayout.createSequentialGroup()
                        .addComponent(newListNameL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(newListNameTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, there is no leading container gap and the rows are separated by related
        // gaps; the combo and name field keep their preferred height and align on the baseline
        // with their radio button or label.
        outputLayout.setVerticalGroup(
            outputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(outputLayout.createSequentialGroup()
                .addGroup(outputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(existingListRB)
                    .addComponent(existingListCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newTemporaryRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newPermanentRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(outputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newListNameL)
                    .addComponent(newListNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // One column: the operations panel starts at 420 pixels wide and, like the output panel,
        // grows with the dialog.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(operationsPanel, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addComponent(operandsTitleL)
                    .addComponent(operandsLabel)
                    .addComponent(outputPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Top to bottom: operations, an unrelated gap, the operand title and names, another
        // unrelated gap, then output; the trailing gap takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(operationsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(operandsTitleL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(operandsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(outputPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JComboBox<Object> existingListCB;
    private JRadioButton existingListRB;
    private JLabel newListNameL;
    private JTextField newListNameTF;
    private JRadioButton newPermanentRB;
    private JRadioButton newTemporaryRB;
    private JLabel operandsLabel;
    private JLabel operandsTitleL;
    private JPanel operationsPanel;
    /**
     * Makes the three output radio buttons exclusive; the constructor selects one, and the user
     * cannot then deselect all of them.
     */
    private ButtonGroup outputGroup;
    private JPanel outputPanel;
}
