/*
 * Edits the lists-management settings in a Swing panel: three positive-integer limits, a list
 * name, an over-limit policy for lists, two query filters, and a highlight color with an on/off
 * switch. load copies values from ListsManagementSettings into the widgets. store writes them
 * back, but only while the cached valid flag is true. Every text edit runs updateValid, which
 * parses the three numeric fields, shows the first error in a red label, refreshes valid and then
 * notifies the controller. Toggles and combo changes notify the controller directly, so any query
 * the controller makes during that call sees the current state.
 */
package com.im.ijc.core.options;

import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

/**
 * Package-private and final; it calls its controller back through changed() whenever an edited
 * value or the validity may have changed.
 */
final class ListsManagementPanel extends JPanel {

    /**
     * Ten choices offered by the highlight color combo, in display order. load can only select a
     * stored color that equals one of these, because a non-editable JComboBox ignores
     * setSelectedItem for values absent from its model.
     */
    public final static Color COLORS[] = {
        Color.black, Color.gray, Color.lightGray, Color.white,
        Color.blue, Color.green, Color.yellow, Color.orange,
        Color.red, Color.magenta
    };

    /**
     * Receives changed() after every validation pass and every toggle, radio-button or combo
     * change.
     */
    private final ListsManagementOptionsPanelController controller;
    /**
     * Result of the last updateValid. It is false from construction until the first load or text
     * edit, so a store before then writes nothing.
     */
    private boolean valid;

    /**
     * Order matters: initComponents must run first, because the listeners below are attached to
     * fields it creates and would otherwise hit null references.
     */
    ListsManagementPanel(ListsManagementOptionsPanelController _controller) {
        controller = _controller;
        initComponents();

        // One shared listener for all four text fields; each document event it reports reruns the
        // full validation rather than checking only the edited field.
        DocumentAdapter docAdapter = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateValid();
            }
        };

        maxTempListsCountTF.getDocument().addDocumentListener(docAdapter);
        maxRowsInListTF.getDocument().addDocumentListener(docAdapter);
        maxTempQueriesCountTF.getDocument().addDocumentListener(docAdapter);
        // updateValid does not check the name field, but routing it through the same listener
        // still ends in controller.changed(), so name edits mark the panel as modified.
        nameOfCurrentRsListTF.getDocument().addDocumentListener(docAdapter);

        // ItemListener fires on both deselection and selection. Switching the radio pair or
        // picking a new color therefore calls changed() twice, once for the item that lost
        // selection and once for the one that gained it.
        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                controller.changed();
            }
        };

        ignoreListsOverLimitRB.addItemListener(itemListener);
        cutListsOverLimitRB.addItemListener(itemListener);
        igoreQueriesWithNoRowsCB.addItemListener(itemListener);
        igoreQueriesWithAllRowsCB.addItemListener(itemListener);
        // The custom renderer draws each Color entry as a filled swatch instead of the Color's
        // toString text.
        highlightColorCombo.setRenderer(new ColorComboRenderer());
        highlightColorCombo.addItemListener(itemListener);
        enableHighlightCB.addItemListener(itemListener);
    }

    /**
     * Creates the form's components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The button group makes the two list-policy radio buttons mutually exclusive once both
        // are added to it.
        listsOverLimitPolicyRBG = new javax.swing.ButtonGroup();
        errMsgLBL = new javax.swing.JLabel();
        listsPanel = new javax.swing.JPanel();
        maxTempListsCountLabel = new javax.swing.JLabel();
        maxTempListsCountTF = new javax.swing.JTextField();
        maxRowsInListLabel = new javax.swing.JLabel();
        maxRowsInListTF = new javax.swing.JTextField();
        ignoreListsOverLimitRB = new javax.swing.JRadioButton();
        cutListsOverLimitRB = new javax.swing.JRadioButton();
        nameOfCurrentRsListLabel = new javax.swing.JLabel();
        nameOfCurrentRsListTF = new javax.swing.JTextField();
        queriesPanel = new javax.swing.JPanel();
        maxTempQueriesCountLabel = new javax.swing.JLabel();
        maxTempQueriesCountTF = new javax.swing.JTextField();
        igoreQueriesWithNoRowsCB = new javax.swing.JCheckBox();
        igoreQueriesWithAllRowsCB = new javax.swing.JCheckBox();
        changesNoteLabel = new javax.swing.JLabel();
        textSearchPanel = new javax.swing.JPanel();
        colorLabel = new javax.swing.JLabel();
        highlightColorCombo = new javax.swing.JComboBox<Color>();
        enableHighlightCB = new javax.swing.JCheckBox();

        // Sets the size the panel asks its container for, 300 by 338 pixels; the layout below
        // still lets sections stretch horizontally.
        setPreferredSize(new java.awt.Dimension(300, 338));

        errMsgLBL.setForeground(java.awt.Color.red);
        // Shows "." until the first updateValid, which replaces it with an error message or an
        // empty string; getErrorMessage returns "." until then.
        org.openide.awt.Mnemonics.setLocalizedText(errMsgLBL, ".");

        // Each of the three sections takes its titled border text from this class's resource
        // bundle.
        listsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "TITLE_BorderLists"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(maxTempListsCountLabel, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_NumerOfTemporaryLists")); // NOI18N
        maxTempListsCountLabel.setToolTipText(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_NumerOfTemporaryListsDescription")); // NOI18N

        maxTempListsCountTF.setColumns(10);

        org.openide.awt.Mnemonics.setLocalizedText(maxRowsInListLabel, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_MaxSizeOfList")); // NOI18N
        maxRowsInListLabel.setToolTipText(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "HINT_MaxSizeOfList")); // NOI18N

        maxRowsInListTF.setColumns(10);

        // The pair is the only choice between ignoring and cutting lists over the row limit,
        // stored as the single boolean ignoreListsOverLimit.
        listsOverLimitPolicyRBG.add(ignoreListsOverLimitRB);
        org.openide.awt.Mnemonics.setLocalizedText(ignoreListsOverLimitRB, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_IgnoreListsOverLimit")); // NOI18N

        listsOverLimitPolicyRBG.add(cutListsOverLimitRB);
        org.openide.awt.Mnemonics.setLocalizedText(cutListsOverLimitRB, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_CutListsOverLimit")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(nameOfCurrentRsListLabel, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_NameOfCurrentRsList")); // NOI18N
        nameOfCurrentRsListLabel.setToolTipText(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_NameOfCurrentRsListDescription")); // NOI18N

        nameOfCurrentRsListTF.setColumns(30);

        // Two columns: labels on the left, and the three text fields plus the two radio buttons in
        // a second leading column. The trailing gap of Short.MAX_VALUE absorbs extra width, so the
        // controls keep their preferred sizes.
        javax.swing.GroupLayout listsPanelLayout = new javax.swing.GroupLayout(listsPanel);
        listsPanel.setLayout(listsPanelLayout);
        listsPanelLayout.setHorizontalGroup(
            listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(listsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(maxTempListsCountLabel)
                    .addComponent(maxRowsInListLabel)
                    .addComponent(nameOfCurrentRsListLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(nameOfCurrentRsListTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxRowsInListTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxTempListsCountTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cutListsOverLimitRB)
                    .addComponent(ignoreListsOverLimitRB))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Each label sits on its text field's baseline, while unrelated gaps set the radio pair
        // apart from the fields above and the name row below.
        listsPanelLayout.setVerticalGroup(
            listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(listsPanelLayout.createSequentialGroup()
                .addGroup(listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxTempListsCountLabel)
                    .addComponent(maxTempListsCountTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxRowsInListLabel)
                    .addComponent(maxRowsInListTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ignoreListsOverLimitRB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cutListsOverLimitRB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(listsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameOfCurrentRsListLabel)
                    .addComponent(nameOfCurrentRsListTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        queriesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "TITLE_BorderQueries"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(maxTempQueriesCountLabel, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_RecentQueriesCount")); // NOI18N
        maxTempQueriesCountLabel.setToolTipText(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "HINT_recentQueriesCount")); // NOI18N

        maxTempQueriesCountTF.setColumns(10);

        org.openide.awt.Mnemonics.setLocalizedText(igoreQueriesWithNoRowsCB, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_IgoreQueriesWithNoRows")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(igoreQueriesWithAllRowsCB, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_IgoreQueriesWithAllRows")); // NOI18N

        javax.swing.GroupLayout queriesPanelLayout = new javax.swing.GroupLayout(queriesPanel);
        queriesPanel.setLayout(queriesPanelLayout);
        // The two checkboxes may grow to the full column width. The count field is followed by a
        // stretchy zero-minimum gap, so it stays at preferred width.
        queriesPanelLayout.setHorizontalGroup(
            queriesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(queriesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(maxTempQueriesCountLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(queriesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(igoreQueriesWithNoRowsCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(igoreQueriesWithAllRowsCB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(queriesPanelLayout.createSequentialGroup()
                        .addComponent(maxTempQueriesCountTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        queriesPanelLayout.setVerticalGroup(
            queriesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(queriesPanelLayout.createSequentialGroup()
                .addGroup(queriesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxTempQueriesCountLabel)
                    .addComponent(maxTempQueriesCountTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(igoreQueriesWithNoRowsCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(igoreQueriesWithAllRowsCB)
                .addContainerGap())
        );

        // Style 2 is Font.ITALIC, so the note appears in 11-point italic.
        changesNoteLabel.setFont(new java.awt.Font("Tahoma", 2, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(changesNoteLabel, org.openide.util.NbBundle.getBundle(ListsManagementPanel.class).getString("LBL_changesNoteLabel")); // NOI18N

        textSearchPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "TITLE_BoarderTextSearch"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(colorLabel, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_HighlightColor")); // NOI18N

        // The model is built over COLORS, so entry order matches the array.
        highlightColorCombo.setModel(new javax.swing.DefaultComboBoxModel<Color>(COLORS));

        org.openide.awt.Mnemonics.setLocalizedText(enableHighlightCB, org.openide.util.NbBundle.getMessage(ListsManagementPanel.class, "LBL_EnableQueryHighlighting")); // NOI18N

        javax.swing.GroupLayout textSearchPanelLayout = new javax.swing.GroupLayout(textSearchPanel);
        textSearchPanel.setLayout(textSearchPanelLayout);
        // The combo gets a fixed preferred width of 199 pixels, and the enable checkbox shares its
        // left edge beneath it.
        textSearchPanelLayout.setHorizontalGroup(
            textSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(textSearchPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(colorLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(textSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(enableHighlightCB)
                    .addComponent(highlightColorCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 199, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Centers the label vertically against the combo instead of using the baseline alignment
        // the other sections use.
        textSearchPanelLayout.setVerticalGroup(
            textSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(textSearchPanelLayout.createSequentialGroup()
                .addGroup(textSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(highlightColorCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(colorLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(enableHighlightCB)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The three sections span the full width; the error label also stretches, while the note
        // label keeps its preferred width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(listsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(queriesPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(errMsgLBL, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(changesNoteLabel)
                        .addGap(0, 0, Short.MAX_VALUE))))
            .addComponent(textSearchPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertical order is lists, queries, text search, the note and finally the error label;
        // each section takes its preferred height and spare height is left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(listsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(queriesPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textSearchPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(changesNoteLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(errMsgLBL)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Copies each stored setting into its widget. Every setText fires the document listener and
     * every selection change fires the item listener, so updateValid and controller.changed() may
     * run many times during one load.
     */
    void load() {
        maxTempListsCountTF.setText(Integer.toString(ListsManagementSettings.getMaxTempListCount()));
        maxRowsInListTF.setText(Integer.toString(ListsManagementSettings.getMaxListSize()));
        maxTempQueriesCountTF.setText(Integer.toString(ListsManagementSettings.getMaxTempQueriesCount()));
        // Selecting one radio button deselects the other through the group, so one setSelected
        // covers both.
        JRadioButton rb = ListsManagementSettings.getIgnoreListsOverLimit() ? ignoreListsOverLimitRB : cutListsOverLimitRB;
        rb.setSelected(true);
        igoreQueriesWithNoRowsCB.setSelected(ListsManagementSettings.getIgnoreQueriesReturningNoRows());
        igoreQueriesWithAllRowsCB.setSelected(ListsManagementSettings.getIgnoreQueriesReturningAllRows());
        // A color not equal to any COLORS entry leaves the previous selection in place.
        highlightColorCombo.setSelectedItem(ListsManagementSettings.getQueryHighlightColor());
        enableHighlightCB.setSelected(ListsManagementSettings.getQueryHighlighEnabled());
        nameOfCurrentRsListTF.setText(ListsManagementSettings.getCurrentRsListName());
        // A final explicit pass makes valid and the error label match the loaded values, even if
        // no field listener fired.
        updateValid();
    }

    /**
     * Writes the widgets back to ListsManagementSettings. When the data are invalid it returns
     * without writing or reporting anything, so callers can consult isDataValid or getErrorMessage
     * for feedback.
     */
    void store() {
        if (isDataValid()) {
            // Integer.parseInt cannot throw here, because valid is recomputed on every text change
            // and is true only when all three fields parsed to values of at least 1.
            ListsManagementSettings.setMaxTempListCount(Integer.parseInt(maxTempListsCountTF.getText()));
            ListsManagementSettings.setMaxListSize(Integer.parseInt(maxRowsInListTF.getText()));
            ListsManagementSettings.setMaxTempQueriesCount(Integer.parseInt(maxTempQueriesCountTF.getText()));
            ListsManagementSettings.setIgnoreListsOverLimit(ignoreListsOverLimitRB.isSelected());
            ListsManagementSettings.setIgnoreQueriesReturningNoRows(igoreQueriesWithNoRowsCB.isSelected());
            ListsManagementSettings.setIgnoreQueriesReturningAllRows(igoreQueriesWithAllRowsCB.isSelected());
            // The cast is needed because getSelectedItem returns Object; with no selection this
            // passes null.
            ListsManagementSettings.setQueryHighlightColor((Color) highlightColorCombo.getSelectedItem());
            ListsManagementSettings.setQueryHighlighEnabled(enableHighlightCB.isSelected());
            // The name is stored exactly as typed, with no trimming or empty check.
            ListsManagementSettings.setCurrentRsListName(nameOfCurrentRsListTF.getText());
        }
    }

    /**
     * Returns the cached flag without revalidating, so it reflects the text as of the last
     * updateValid call.
     */
    boolean isDataValid() {
        return valid;
    }

    /**
     * Checks the three limits in order (list count, list size, query count) and reports only the
     * first failure. For example, a list count of "0" with a list size of "abc" gives only the
     * list-count message, since 0 < 1 ends the chain; unparsable text counts as -1 and fails the
     * same test.
     */
    void updateValid() {
        int maxCount = getMaxTempListsCount();
        int maxSize = getMaxRowsInList();
        int queryCount = getMaxTempQueriesCount();
        String errMsg = null;
        if (maxCount < 1) {
            errMsg = NbBundle.getMessage(ListsManagementPanel.class, "MSG_invalidMaxTempListsCount");
        } else if (maxSize < 1) {
            errMsg = NbBundle.getMessage(ListsManagementPanel.class, "MSG_invalidMaxListSize");
        } else if (queryCount < 1) {
            errMsg = NbBundle.getMessage(ListsManagementPanel.class, "MSG_invalidMaxTempQueriesCount");
        }
        // The label and flag are updated before changed(), so the controller sees the new state
        // when notified.
        setErrorMessage(errMsg);
        valid = errMsg == null;
        controller.changed();
    }

    /**
     * A null message clears the label to an empty string rather than passing null to setText.
     */
    void setErrorMessage(String message) {
        errMsgLBL.setText(message == null ? "" : message);
    }

    /**
     * Returns the label's text: empty when valid, a bundle message when invalid, or "." before the
     * first validation.
     */
    String getErrorMessage() {
        return errMsgLBL.getText();
    }

    /**
     * Returns -1 for anything Integer.parseInt rejects, such as "", " 5" with a leading space,
     * "1.5" or "3000000000" beyond int range. Since -1 < 1, updateValid treats all of these as
     * invalid; negative input like "-4" parses but fails the same check.
     */
    int getMaxTempListsCount() {
        try {
            return Integer.parseInt(maxTempListsCountTF.getText());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Same -1 fallback as getMaxTempListsCount, for the row limit per list.
     */
    int getMaxRowsInList() {
        try {
            return Integer.parseInt(maxRowsInListTF.getText());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Same -1 fallback, for the recent-queries count.
     */
    int getMaxTempQueriesCount() {
        try {
            return Integer.parseInt(maxTempQueriesCountTF.getText());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * The fields below are created in initComponents and stay null until the constructor calls it.
     */
    private javax.swing.JLabel changesNoteLabel;
    private javax.swing.JLabel colorLabel;
    private javax.swing.JRadioButton cutListsOverLimitRB;
    private javax.swing.JCheckBox enableHighlightCB;
    private javax.swing.JLabel errMsgLBL;
    /**
     * Holds Color items only, painted as swatches by ColorComboRenderer.
     */
    private javax.swing.JComboBox<Color> highlightColorCombo;
    private javax.swing.JRadioButton ignoreListsOverLimitRB;
    private javax.swing.JCheckBox igoreQueriesWithAllRowsCB;
    private javax.swing.JCheckBox igoreQueriesWithNoRowsCB;
    private javax.swing.ButtonGroup listsOverLimitPolicyRBG;
    private javax.swing.JPanel listsPanel;
    private javax.swing.JLabel maxRowsInListLabel;
    private javax.swing.JTextField maxRowsInListTF;
    private javax.swing.JLabel maxTempListsCountLabel;
    private javax.swing.JTextField maxTempListsCountTF;
    private javax.swing.JLabel maxTempQueriesCountLabel;
    private javax.swing.JTextField maxTempQueriesCountTF;
    private javax.swing.JLabel nameOfCurrentRsListLabel;
    private javax.swing.JTextField nameOfCurrentRsListTF;
    private javax.swing.JPanel queriesPanel;
    private javax.swing.JPanel textSearchPanel;


    /**
     * One renderer instance paints every list row and the combo's closed display.
     * getListCellRendererComponent stores the value's color and returns itself, and paint then
     * fills the panel with that color.
     */
    private static class ColorComboRenderer extends JPanel implements ListCellRenderer {
        /**
         * The last color handed to the renderer. It is kept when the value is not a Color, such as
         * null, so such a cell repeats the previous swatch.
         */
        protected Color mc = Color.black;

        public ColorComboRenderer() {
            // A 2-pixel white margin around a 1-pixel black outline makes each swatch appear inset
            // with a frame, which keeps white and light colors visible.
            setBorder(new CompoundBorder(new MatteBorder(2, 2, 2, 2, Color.white),
                    new LineBorder(Color.black)));
        }

        /**
         * Selection and focus flags are ignored, so the highlighted row is drawn like the others.
         */
        public Component getListCellRendererComponent(JList list, Object obj, int row,
                boolean sel, boolean hasFocus) {
            if (obj instanceof Color) {
                mc = (Color) obj;
            }
            return this;
        }

        @Override
        public void paint(Graphics g) {
            // The background is set at paint time from mc, and super.paint then fills it because
            // isOpaque returns true.
            setBackground(mc);
            super.paint(g);
        }

        @Override
        public boolean isOpaque() {
            // Forces the background fill regardless of the look and feel's default opacity for
            // JPanel.
            return true;
        }
    }
}
