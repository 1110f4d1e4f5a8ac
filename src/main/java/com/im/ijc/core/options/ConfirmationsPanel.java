/*
 * A Swing page for confirmation preferences, in which four check boxes and one combo box mirror
 * values held in ConfirmationsSettings. The constructor builds and lays out the widgets, then
 * gives the combo every DecisionOnShowAll constant. load() copies the stored values into the
 * widgets and store() writes the widget states back. Nothing is kept between those calls, so
 * store() overwrites any value changed elsewhere since load().
 */
package com.im.ijc.core.options;

import com.im.ijc.core.api.options.ConfirmationsSettings;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

final class ConfirmationsPanel extends JPanel {

    private final ConfirmationsOptionsPanelController controller;

    /**
     * Order matters: initComponents creates the combo box that initComboBoxes configures, so
     * calling them the other way round throws NullPointerException.
     */
    ConfirmationsPanel(ConfirmationsOptionsPanelController controller) {
        this.controller = controller;
        initComponents();
        initComboBoxes();
    }

    /**
     * The model lists the enum constants in declaration order, and the renderer shows each
     * constant's getDisplayName() instead of its toString().
     */
    private void initComboBoxes() {
        rememberDecisionOnShowAllCombo.setModel(new DefaultComboBoxModel<ConfirmationsSettings.DecisionOnShowAll>(ConfirmationsSettings.DecisionOnShowAll.values()));
        rememberDecisionOnShowAllCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Both checks guard the cast. When value is null, as with an empty selection, the
                // text stays as the superclass left it.
                if (comp instanceof JLabel) {
                    if (value instanceof ConfirmationsSettings.DecisionOnShowAll) {
                        JLabel lab = (JLabel) comp;
                        ConfirmationsSettings.DecisionOnShowAll decision = (ConfirmationsSettings.DecisionOnShowAll)value;
                        lab.setText(decision.getDisplayName());
                    }
                }
                return comp;
            }
        });
    }

    /**
     * Mnemonics.setLocalizedText takes the mnemonic from the bundle text, so each label's access
     * key is set by its resource entry.
     */
    private void initComponents() {
        neverAskForViewSaveAs = new JCheckBox();
        neverWarnOnAutoBind = new JCheckBox();
        rememberDecisionOnShowAllLabel = new JLabel();
        showAllIcon = new JLabel();
        rememberDecisionOnShowAllCombo = new JComboBox<ConfirmationsSettings.DecisionOnShowAll>();
        neverAskWhenMakingItemPermanent = new JCheckBox();
        removeAlsoDBArtefacts = new JCheckBox();

        setMaximumSize(new java.awt.Dimension(767, 767));

        Mnemonics.setLocalizedText(neverAskForViewSaveAs, NbBundle.getMessage(ConfirmationsPanel.class, "LBL_IgnoreChangesInInReadOnlyForms")); // NOI18N
        // A check box that is not opaque lets the panel's background show through.
        neverAskForViewSaveAs.setOpaque(false);

        Mnemonics.setLocalizedText(neverWarnOnAutoBind, NbBundle.getMessage(ConfirmationsPanel.class, "LBL_IgnoreAutoBindWarnings")); // NOI18N
        neverWarnOnAutoBind.setOpaque(false);

        Mnemonics.setLocalizedText(rememberDecisionOnShowAllLabel, NbBundle.getMessage(ConfirmationsPanel.class, "LBL_ClearWorkingQuery")); // NOI18N

        // The image must be on the class path at this absolute path. Otherwise getResource returns
        // null and the ImageIcon constructor fails, so the panel cannot be built.
        showAllIcon.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/actions/showAllDataQuery.png"))); // NOI18N

        Mnemonics.setLocalizedText(neverAskWhenMakingItemPermanent, NbBundle.getMessage(ConfirmationsPanel.class, "LBL_AskForNameWhenMakingPermanent")); // NOI18N
        neverAskWhenMakingItemPermanent.setOpaque(false);

        Mnemonics.setLocalizedText(removeAlsoDBArtefacts, NbBundle.getMessage(ConfirmationsPanel.class, "LBL_RemoveAlsoDBArtefacts")); // NOI18N
        removeAlsoDBArtefacts.setOpaque(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All rows share one left-aligned column. The third row puts the label, icon and combo
        // side by side, with the combo fixed at 149 pixels, and the trailing gap absorbs any extra
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(neverAskForViewSaveAs)
                    .addComponent(neverWarnOnAutoBind)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rememberDecisionOnShowAllLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(showAllIcon)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rememberDecisionOnShowAllCombo, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE))
                    .addComponent(neverAskWhenMakingItemPermanent)
                    .addComponent(removeAlsoDBArtefacts))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The rows are stacked top to bottom. Label and icon line up on their bottom edge in
        // parallel with the combo at its preferred height, and a fixed 7-pixel gap follows that
        // row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(neverAskForViewSaveAs)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(neverWarnOnAutoBind)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(rememberDecisionOnShowAllLabel)
                        .addComponent(showAllIcon))
                    .addComponent(rememberDecisionOnShowAllCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addComponent(neverAskWhenMakingItemPermanent)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeAlsoDBArtefacts)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    void load() {
        neverAskForViewSaveAs.setSelected(ConfirmationsSettings.getNeverAskViewSaveAs());
        rememberDecisionOnShowAllCombo.setSelectedItem(ConfirmationsSettings.getDecisionOnShowAll());
        neverWarnOnAutoBind.setSelected(ConfirmationsSettings.getNeverWarnOnWidgetAutoBind());
        neverAskWhenMakingItemPermanent.setSelected(ConfirmationsSettings.getNeverAskForItemNameWhenMakingPermanent());
        removeAlsoDBArtefacts.setSelected(ConfirmationsSettings.getRemoveAlsoDBArtefacts());
    }

    /**
     * The cast relies on the model holding only DecisionOnShowAll values. With no selection,
     * getSelectedItem returns null and null is passed to the setter.
     */
    void store() {
        ConfirmationsSettings.setNeverAskViewSaveAs(neverAskForViewSaveAs.isSelected());
        ConfirmationsSettings.setDecisionOnShowAll((ConfirmationsSettings.DecisionOnShowAll)rememberDecisionOnShowAllCombo.getSelectedItem());
        ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(neverWarnOnAutoBind.isSelected());
        ConfirmationsSettings.setNeverAskForItemNameWhenMakingPermanent(neverAskWhenMakingItemPermanent.isSelected());
        ConfirmationsSettings.setRemoveAlsoDBArtefacts(removeAlsoDBArtefacts.isSelected());
    }

    /**
     * Every combination of choices is accepted, so the page never blocks the user from applying.
     */
    boolean valid() {
        return true;
    }

    /**
     * Five of these widgets map one-to-one to a ConfirmationsSettings property in load and store;
     * the label and icon are display only.
     */
    private JCheckBox neverAskForViewSaveAs;

    private JCheckBox neverWarnOnAutoBind;

    private JComboBox rememberDecisionOnShowAllCombo;

    private JLabel rememberDecisionOnShowAllLabel;

    private JLabel showAllIcon;

    private JCheckBox neverAskWhenMakingItemPermanent;

    private JCheckBox removeAlsoDBArtefacts;

}
