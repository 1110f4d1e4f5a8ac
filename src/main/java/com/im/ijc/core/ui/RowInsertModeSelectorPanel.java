/*
 * Offers two ways to insert a row, chosen by radio buttons: a new row, with Load and Clear buttons
 * that run callbacks the owner supplies, or linking an existing row by an ID typed in a field and
 * fetched through listeners the owner adds. updateState derives the enabled states from the
 * selected mode, the owner's load permission and whether a load callback is set, and it is rerun
 * whenever one of these changes. Clear is enabled only after a load and is disabled again after
 * clearing or when the mode switches to linking. The owner reports the outcome of a fetch through
 * setFetchMessage.
 */
package com.im.ijc.core.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Top part of the insert row dialog. It tells which row is inserted (and to which parent row it
 * is linked) and lets the user choose between entering a new row and linking an existing row,
 * which is fetched by its ID. In the new row mode the values of the selected row can be loaded
 * into the editor and cleared again.
 */
public class RowInsertModeSelectorPanel extends JPanel {

    /** What the insert button does. */
    public enum Mode {
        /** Link an existing row, fetched by its ID, to the parent row. */
        SELECT_ROW,
        /** Insert a new row. */
        NEW_ROW
    }

    /** Kind of the message shown below the fetch field. */
    public enum MessageKind {
        ERROR,
        MESSAGE
    }

    /**
     * Run by the Load button; while it is null, Load stays disabled.
     */
    private Runnable loadMethod;
    /**
     * Run by the Clear button; while it is null, a load does not enable Clear.
     */
    private Runnable clearMethod;
    /**
     * Set through enableLoad; together with the mode and loadMethod, it decides whether Load is
     * enabled.
     */
    private boolean loadEnabled;

    public RowInsertModeSelectorPanel() {
        // The components must exist before the selection and updateState below use them.
        initComponents();
        newRowRB.setSelected(true);
        // setSelected fires no action event, so the enabled states are set here explicitly.
        updateState();
    }

    public Mode getMode() {
        // Read from the radio buttons each time rather than stored, so it always matches what is
        // shown.
        return selectRowRB.isSelected() ? Mode.SELECT_ROW : Mode.NEW_ROW;
    }

    /**
     * @return the ID typed by the user for the row to link
     */
    public String getObjectToFetch() {
        // Surrounding spaces are dropped; an empty field gives an empty string.
        return idTF.getText().trim();
    }

    public void setFetchMessage(String message, MessageKind kind) {
        fetchMessageL.setText(message);
        // Errors are red, and any other kind uses the look and feel's label colour, so a later
        // plain message undoes an earlier error's red.
        fetchMessageL.setForeground(kind == MessageKind.ERROR ? Color.RED : UIManager.getColor("Label.foreground")); // NOI18N
    }

    /**
     * The listener is called when the user asks to fetch the row with the typed ID.
     */
    public void addFetchActionListener(ActionListener l) {
        // The same listener hears both the button and Enter in the field, since JTextField fires
        // its action on Enter.
        fetchButton.addActionListener(l);
        idTF.addActionListener(l);
    }

    /**
     * The listener is called when the user switches the mode.
     */
    public void addModeActionListener(ActionListener l) {
        // These run in addition to the panel's own mode listener, which refreshes the enabled
        // states.
        newRowRB.addActionListener(l);
        selectRowRB.addActionListener(l);
    }

    /**
     * Linking an existing row makes sense only for relationships where the row may be shared.
     */
    public void enableSelectExisting(boolean enable) {
        // When linking is turned off while it is selected, the mode falls back to new row first,
        // so the selected radio is never a disabled one.
        if (!enable && selectRowRB.isSelected()) {
            newRowRB.setSelected(true);
        }
        selectRowRB.setEnabled(enable);
        // Changes made by setSelected fire no action event, so the dependent controls are
        // refreshed here.
        updateState();
    }

    /**
     * @param childEntity name of the entity the row is inserted into
     * @param peerEntity name of the parent entity, or null when the row has no parent row
     * @param peerField name of the parent field the row is linked by
     * @param peerID value of the parent field, may be null
     */
    public void setDetails(String childEntity, String peerEntity, String peerField, Comparable peerID) {
        // Without a peer entity only the child entity is named; otherwise the linked pattern gets
        // four arguments, and a null peer ID is shown as empty text.
        String text = peerEntity == null
                ? NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.details", childEntity) // NOI18N
                : NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.detailsLinked", // NOI18N
                        childEntity, peerEntity, peerField, peerID == null ? "" : String.valueOf(peerID));
        detailsL.setText(text);
    }

    /**
     * Loading is possible only when one row is selected.
     */
    public void enableLoad(boolean enable) {
        // Stored rather than applied directly, because Load also depends on the mode and on a load
        // callback.
        loadEnabled = enable;
        updateState();
    }

    /**
     * @param method loads the values of the selected row into the editor
     */
    public void setLoadMethod(Runnable method) {
        this.loadMethod = method;
        // Setting the callback can enable Load, so the state is refreshed.
        updateState();
    }

    /**
     * @param method puts back the values the editor had before loading
     */
    public void setClearMethod(Runnable method) {
        // No refresh is needed: only the Load handler enables Clear, and it checks this field at
        // that moment.
        this.clearMethod = method;
    }

    private void updateState() {
        boolean select = getMode() == Mode.SELECT_ROW;
        idL.setEnabled(select);
        idTF.setEnabled(select);
        fetchButton.setEnabled(select);
        // Load needs new row mode, the owner's permission and a callback: after setLoadMethod and
        // enableLoad(true) in new row mode, it is enabled.
        loadButton.setEnabled(!select && loadEnabled && loadMethod != null);
        // Clear is only ever disabled here; returning to new row mode does not enable it again,
        // because only a load does that.
        if (select) {
            clearButton.setEnabled(false);
        }
    }

    private void initComponents() {
        modeGroup = new ButtonGroup();
        detailsL = new JLabel();
        newRowRB = new JRadioButton();
        loadButton = new JButton();
        clearButton = new JButton();
        selectRowRB = new JRadioButton();
        idL = new JLabel();
        idTF = new JTextField();
        fetchButton = new JButton();
        // A single space keeps the label's height, so the layout does not jump when the first
        // message appears.
        fetchMessageL = new JLabel(" "); // NOI18N

        // Shared by both radio buttons, so any mode switch refreshes the enabled states.
        ActionListener modeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        };
        // The group makes the two radio buttons mutually exclusive.
        modeGroup.add(newRowRB);
        Mnemonics.setLocalizedText(newRowRB, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.newRowRB.text")); // NOI18N
        newRowRB.addActionListener(modeListener);
        modeGroup.add(selectRowRB);
        Mnemonics.setLocalizedText(selectRowRB, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.selectRowRB.text")); // NOI18N
        selectRowRB.addActionListener(modeListener);

        Mnemonics.setLocalizedText(loadButton, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.loadButton.text")); // NOI18N
        loadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Load is enabled only while loadMethod is non-null, so the callback exists here.
                loadMethod.run();
                // Clear becomes available after a load, provided a clear callback is set.
                clearButton.setEnabled(clearMethod != null);
            }
        });
        Mnemonics.setLocalizedText(clearButton, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.clearButton.text")); // NOI18N
        // Nothing has been loaded yet, so there is nothing to clear.
        clearButton.setEnabled(false);
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clear is enabled only after a load with clearMethod set, so the callback exists
                // here; disabling it afterwards stops a second run for the same load.
                clearMethod.run();
                clearButton.setEnabled(false);
            }
        });

        // Ties the label's mnemonic to the ID field.
        idL.setLabelFor(idTF);
        Mnemonics.setLocalizedText(idL, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.idL.text")); // NOI18N
        Mnemonics.setLocalizedText(fetchButton, NbBundle.getMessage(RowInsertModeSelectorPanel.class, "RowInsertModeSelectorPanel.fetchButton.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Rows from the top: details, new row with Load and Clear, link with the ID field and
        // Fetch, then the message; only the ID field stretches in width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(detailsL)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(newRowRB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(loadButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(clearButton))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(selectRowRB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(idL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(idTF, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fetchButton))
                    .addComponent(fetchMessageL))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(detailsL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newRowRB)
                    .addComponent(loadButton)
                    .addComponent(clearButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(selectRowRB)
                    .addComponent(idL)
                    .addComponent(idTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fetchButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fetchMessageL)
                .addContainerGap())
        );
    }

    /**
     * Created in initComponents and null until it has run.
     */
    private JButton clearButton;
    private JLabel detailsL;
    private JButton fetchButton;
    private JLabel fetchMessageL;
    private JLabel idL;
    private JTextField idTF;
    private JButton loadButton;
    private ButtonGroup modeGroup;
    private JRadioButton newRowRB;
    private JRadioButton selectRowRB;
}
