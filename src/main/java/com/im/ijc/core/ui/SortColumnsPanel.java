/*
 * Lets the user pick, order and set the direction of sort columns for the fields of one data tree
 * vertex, then turns that choice back into a SortDirective. Sortable fields start in the left
 * list. The add buttons move them, wrapped as SortHolder entries that carry a direction, into the
 * right list, and removing puts them back at their old relative position, using allSortableFields
 * as the reference order. Each button and selection handler changes the two list models and then
 * calls updateAfterSelect, which recomputes which controls are enabled and whether the
 * calculated-field error shows. getData reads the right list top to bottom into the directive.
 */
package com.im.ijc.core.ui;

import com.chemaxon.df.ui.util.FieldFullNameRenderer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;

/**
 * Panel to choose the sort columns and their directions.
 */
public final class SortColumnsPanel extends JPanel {

    /**
     * Builds the widgets first, because the renderers, selection modes and models below are set on
     * lists that initComponents creates; setData fills the models from the vertex's fields and
     * current sort, so it must come last.
     */
    public SortColumnsPanel(final DFResultSet.VertexState vertexState) {
        initComponents();
        // Both renderers take the vertex, so the two lists name fields the same way; the sorts
        // list needs its own renderer because its entries are SortHolder objects, not fields.
        columnList.setCellRenderer(new FieldFullNameRenderer(vertexState.getVertex()));
        sortsList.setCellRenderer(new SortHolderRenderer(vertexState.getVertex()));
        columnList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        sortsList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The panel owns these models, and every later add, remove and swap goes through them
        // rather than through the JLists.
        columnsListModel = new DefaultListModel();
        columnList.setModel(columnsListModel);
        sortsListModel = new DefaultListModel();
        sortsList.setModel(sortsListModel);
        allSortableFields = Collections.emptyList();
        setData(vertexState);
    }

    /**
     * Rebuilds both lists from scratch. The left list gets every sortable field in the order
     * DFFields returns them, minus those already in the vertex's sort. The right list gets one
     * SortHolder per existing sort item, in the sort's order. A sort field that was never in the
     * left list is still added on the right, and removeElement on the left then finds nothing.
     */
    private void setData(final DFResultSet.VertexState vertexState) {
        List<? extends DFField> allFields = DFFields.forVertex(vertexState.getVertex(), true);
        // Keeps the full sortable order, including fields that are currently sorted, so
        // determineCorrectIndex can later work out where a removed field belongs.
        allSortableFields = new ArrayList();
        columnsListModel.removeAllElements();
        for (DFField f : allFields) {
            if (f.isSortable()) {
                columnsListModel.addElement(f);
                allSortableFields.add(f);
            }
        }
        sortsListModel.removeAllElements();
        List<SortDirective.Item> sortItems = vertexState.getSort().getSorts();
        for (SortDirective.Item item : sortItems) {
            sortsListModel.addElement(new SortHolder(item.getField(), item.isAscending()));
            columnsListModel.removeElement(item.getField());
        }
        // Makes the controls match the freshly loaded lists; with nothing selected yet, only
        // remove-all can be enabled, and only when a sort exists.
        updateAfterSelect();
    }

    /**
     * Entries are read top to bottom, so the right list order is the field order of the returned
     * directive. Direction changes from the radio buttons are already stored in each SortHolder,
     * so no extra sync step is needed.
     */
    public SortDirective getData() {
        // An empty right list yields the shared EMPTY directive instead of one built from
        // zero-length arrays.
        if (sortsListModel.isEmpty()) {
            return SortDirective.EMPTY;
        }

        // Build order by items                
        int size = sortsListModel.getSize();
        // Parallel arrays: fields[i] and ascendings[i] describe the same entry, so entries "B
        // (DESC)" then "A (ASC)" become {B, A} and {false, true}.
        DFField[] fields = new DFField[size];
        boolean[] ascendings = new boolean[size];

        for (int i = 0; i < size; i++) {
            SortHolder sortHolder = (SortHolder) sortsListModel.getElementAt(i);
            fields[i] = sortHolder.field;
            ascendings[i] = sortHolder.ascending;
        }
        return SortDirective.create(fields, ascendings);
    }

    /**
     * Updates everything: enables/disables components according to the current
     * selection, etc...
     */
    private void updateAfterSelect() {
        // Adding needs at least one selected column; the calculated-field check below may clear
        // both add buttons again.
        boolean addEnabled = columnList.getSelectedIndices().length > 0;
        // True as soon as any sort entry exists, not only when there are several.
        boolean multiSort = sortsList.getModel().getSize() > 0;
        Object[] selected = columnList.getSelectedValues();
        addAscButton.setEnabled(addEnabled);
        addDescButton.setEnabled(addEnabled);
        // Cleared on every update so the message disappears once the blocking selection or sort is
        // gone.
        errorLabel.setText("");
        for (Object o : selected) {
            // A calculated field may only be the sole sort column. Adding is blocked when a sort
            // already exists or several columns are selected, and either a selected column or the
            // first sort entry is calculated.
            // With nothing selected the loop does not run and no error is shown.
            if ((multiSort || selected.length > 1) && (DFFields.isCalculated((DFField) o) || multiSort && DFFields.isCalculated(((SortHolder) sortsList.getModel().getElementAt(0)).field))) {
                //calculated field combined with another sort column
                addAscButton.setEnabled(false);
                addDescButton.setEnabled(false);
                errorLabel.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_CTFMultipleSortError"));
                // One offending column is enough, so the loop stops at the first hit. Example: the
                // sorts hold only a plain field A and the user selects a calculated field C;
                // multiSort is true and C is calculated, so both add buttons are disabled and the
                // message shows.
                break;
            }
        }

        // The direction radio buttons and the move buttons act on a single entry, so they are
        // enabled only when exactly one sort entry is selected.
        int sortedCount = sortsList.getSelectedIndices().length;
        boolean enabled = (sortedCount == 1);
        ascRB.setEnabled(enabled);
        descRB.setEnabled(enabled);
        // Mirrors the selected entry's direction into the radio pair. Selecting a button here
        // fires ascRB's item listener, which writes the same value back to the entry, so this sync
        // never changes the stored direction.
        if (enabled) {
            SortHolder sort = (SortHolder) sortsList.getSelectedValue();
            if (sort.ascending) {
                ascRB.setSelected(true);
            } else {
                descRB.setSelected(true);
            }
        }

        // Removal works on any number of selected entries, unlike moving.
        removeButton.setEnabled(sortedCount > 0);
        // Move down needs a single selection that is not the last entry: with three entries and
        // index 2 selected, 2 < 2 is false and the button is disabled.
        moveDownButton.setEnabled(enabled && sortsList.getSelectedIndex() < sortsList.getModel().getSize() - 1);
        // Move up needs a single selection below the first entry, so index 0 keeps it disabled.
        moveUpButton.setEnabled(enabled && sortsList.getSelectedIndex() > 0);
        removeAllButton.setEnabled(sortsList.getModel().getSize() > 0);
    }

    /**
     * One right-list entry: a field plus its direction, with ascending changed in place by the
     * radio buttons. No equals is defined, so DefaultListModel.removeElement matches entries by
     * identity; removeFromSort relies on this when it passes the very instance taken from the
     * list.
     */
    private static final class SortHolder {

        private SortHolder(DFField field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }
        private DFField field;
        private boolean ascending;
    }

    /**
     * Renders a SortHolder by letting the field renderer draw its field, then appending the
     * direction suffix to the label text.
     */
    private static final class SortHolderRenderer extends FieldFullNameRenderer {

        private SortHolderRenderer(DFDataTree.Vertex vertex) {
            super(vertex);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            DFField field = ((SortHolder) value).field;
            boolean ascending = ((SortHolder) value).ascending;
            // The superclass gets the field rather than the holder, so the entry renders like the
            // left list; the cast assumes its component is a JLabel.
            JLabel retValue = (JLabel) super.getListCellRendererComponent(list, field, index, isSelected, cellHasFocus);
            String text = retValue.getText() + (ascending ? " (ASC)" : " (DESC)");
            retValue.setText(text);
            return retValue;
        }
    }

    /**
     * Moves each selected left field to the end of the sorts list, all with the same direction,
     * keeping the selection's top-to-bottom order. Selecting A and C and pressing the descending
     * button appends "A (DESC)" then "C (DESC)". Refreshing the enabled states is left to the
     * caller.
     */
    private void addToSort(boolean ascending) {
        // The selection is copied to an array before the loop, so removing elements from the left
        // model inside the loop does not disturb the iteration.
        Object[] selected = columnList.getSelectedValues();
        for (Object o : selected) {
            SortHolder h = new SortHolder((DFField) o, ascending);
            columnsListModel.removeElement(o);
            sortsListModel.addElement(h);
        }
    }

    /**
     * Takes one entry off the right list and puts its field back into the left list where it sat
     * among the sortable fields. An index of -1 means the field is not in allSortableFields, and
     * it is then appended at the end.
     */
    private void removeFromSort(SortHolder h) {
        sortsListModel.removeElement(h);
        int index = determineCorrectIndex(h);
        if (index > -1) {
            columnsListModel.add(index, h.field);
        } else {
            columnsListModel.addElement(h.field);
        }
    }

    /**
     * Turns a field's position in the full sortable order into its position in the left list,
     * which lacks the fields still sorted, by subtracting one for each earlier field still on the
     * right. Example: with sortable order A, B, C, D, B and C sorted, and C being removed,
     * origIndex is 2 and B is still sorted, so the result is 1 and the left list A, D becomes A,
     * C, D. A field missing from allSortableFields gives -1, and the loop does not run.
     */
    private int determineCorrectIndex(SortHolder h) {
        int origIndex = allSortableFields.indexOf(h.field);
        int actIndex = origIndex;
        for (int i = 0; i < origIndex; i++) {
            DFField field = allSortableFields.get(i);
            if (sortsContainsField(field)) {
                actIndex--;
            }
        }
        return actIndex;
    }

    /**
     * Linear scan of the right list comparing fields with equals; determineCorrectIndex calls it
     * once per earlier field, so the cost of a removal grows with both list sizes.
     */
    private boolean sortsContainsField(DFField field) {
        for (Object sortHolder : Collections.list(sortsListModel.elements())) {
            if (field.equals(((SortHolder) sortHolder).field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps two right-list entries and moves the selection to index2 so the moved entry stays
     * selected; callers depend on the move buttons' enabled state to keep both indexes inside the
     * list.
     */
    private void switchElements(int index1, int index2) {
        Object tmp = sortsListModel.getElementAt(index1);
        sortsListModel.setElementAt(sortsListModel.getElementAt(index2), index1);
        sortsListModel.setElementAt(tmp, index2);
        // Changing the selection fires sortsList's selection listener, which itself calls
        // updateAfterSelect.
        sortsList.setSelectedIndex(index2);
    }
    /**
     * Every sortable field of the vertex in DFFields order, whether sorted or not; setData
     * replaces it.
     */
    private List<DFField> allSortableFields;
    /**
     * Holds the DFField objects not yet in the sort.
     */
    private final DefaultListModel columnsListModel;
    /**
     * Holds the SortHolder objects in sort order.
     */
    private final DefaultListModel sortsListModel;

    /**
     * Creates the widgets, wires each event to a handler method below and lays out the panel with
     * GroupLayout; the constructor sets the models afterwards.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        columnsL = new JLabel();
        columnsScroll = new JScrollPane();
        columnList = new JList<DFField>();
        addAscButton = new JButton();
        addDescButton = new JButton();
        jSeparator1 = new JSeparator();
        removeButton = new JButton();
        removeAllButton = new JButton();
        sortsL = new JLabel();
        sortsScroll = new JScrollPane();
        sortsList = new JList<SortHolder>();
        radioButtonsPanel = new JPanel();
        ascRB = new JRadioButton();
        descRB = new JRadioButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        jSeparator2 = new JSeparator();
        errorLabel = new JLabel();

        columnsL.setHorizontalAlignment(SwingConstants.LEFT);
        columnsL.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_tableColumns")); // NOI18N

        columnList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                columnListValueChanged(evt);
            }
        });
        columnsScroll.setViewportView(columnList);

        addAscButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_addAsc")); // NOI18N
        addAscButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addAscButtonActionPerformed(evt);
            }
        });

        addDescButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_addDesc")); // NOI18N
        addDescButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addDescButtonActionPerformed(evt);
            }
        });

        removeButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_remove")); // NOI18N
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        removeAllButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_removeAll")); // NOI18N
        removeAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeAllButtonActionPerformed(evt);
            }
        });

        sortsL.setHorizontalAlignment(SwingConstants.LEFT);
        sortsL.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_sortedBy")); // NOI18N

        sortsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                sortsListValueChanged(evt);
            }
        });
        sortsScroll.setViewportView(sortsList);

        radioButtonsPanel.setBorder(BorderFactory.createEtchedBorder());

        buttonGroup1.add(ascRB);
        ascRB.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_ascending")); // NOI18N
        ascRB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Both radio buttons start disabled; updateAfterSelect enables them only for a single
        // selected entry.
        ascRB.setEnabled(false);
        // Only ascRB has a listener. Both buttons share buttonGroup1, so choosing descRB deselects
        // ascRB and fires this listener too, and one handler covers both directions.
        ascRB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                ascRBItemStateChanged(evt);
            }
        });

        buttonGroup1.add(descRB);
        descRB.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_descending")); // NOI18N
        descRB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        descRB.setEnabled(false);

        GroupLayout radioButtonsPanelLayout = new GroupLayout(radioButtonsPanel);
        radioButtonsPanel.setLayout(radioButtonsPanelLayout);
        radioButtonsPanelLayout.setHorizontalGroup(radioButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(radioButtonsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(radioButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ascRB, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                    .addComponent(descRB, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE))
                .addContainerGap())
        );
        radioButtonsPanelLayout.setVerticalGroup(radioButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(radioButtonsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ascRB, GroupLayout.DEFAULT_SIZE, 17, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(descRB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        moveUpButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_moveUp")); // NOI18N
        moveUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                moveUpButtonActionPerformed(evt);
            }
        });

        moveDownButton.setText(NbBundle.getMessage(SortColumnsPanel.class, "LBL_moveDown")); // NOI18N
        moveDownButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                moveDownButtonActionPerformed(evt);
            }
        });

        // Red text for the calculated-field message that updateAfterSelect sets or clears.
        errorLabel.setForeground(Color.red);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator2)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(columnsScroll, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(removeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(removeAllButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jSeparator1)
                                    .addComponent(addDescButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(addAscButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                            .addComponent(columnsL))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(sortsScroll, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(moveUpButton, GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)
                                    .addComponent(radioButtonsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(moveDownButton, GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)))
                            .addComponent(sortsL)))
                    .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sortsL, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                    .addComponent(columnsL))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(32, 32, 32)
                        .addComponent(addDescButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 144, Short.MAX_VALUE)
                        .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(radioButtonsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(moveUpButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(moveDownButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                    .addComponent(sortsScroll, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                    .addComponent(addAscButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(columnsScroll, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * Writes the radio state to the selected entries. It fires when ascRB is selected and when it
     * is deselected, so isSelected() gives the new direction either way. The repaint redraws the
     * ASC or DESC suffix, since the model itself reports no change.
     */
    private void ascRBItemStateChanged(ItemEvent evt) {
        boolean newStatus = ascRB.isSelected();
        for (Object o : sortsList.getSelectedValues()) {
            ((SortHolder) o).ascending = newStatus;
        }
        sortsList.repaint();
    }

    /**
     * Relies on the button being enabled only for a single selection that is not last, so index +
     * 1 is a valid position.
     */
    private void moveDownButtonActionPerformed(ActionEvent evt) {
        int index = sortsList.getSelectedIndex();
        switchElements(index, index + 1);
        updateAfterSelect();
    }

    /**
     * Enabled only for a single selection above index 0, so index - 1 stays in range.
     */
    private void moveUpButtonActionPerformed(ActionEvent evt) {
        int index = sortsList.getSelectedIndex();
        switchElements(index, index - 1);
        updateAfterSelect();
    }

    /**
     * Takes the first entry each time, so each field goes back while the entries after it are
     * still on the right, and determineCorrectIndex counts those that come earlier in sortable
     * order.
     */
    private void removeAllButtonActionPerformed(ActionEvent evt) {
        while (sortsListModel.getSize() > 0) {
            removeFromSort((SortHolder) sortsListModel.getElementAt(0));
        }
        updateAfterSelect();
    }

    /**
     * The selected values are copied before the loop, so each removal leaves the iteration intact.
     */
    private void removeButtonActionPerformed(ActionEvent evt) {
        for (Object o : sortsList.getSelectedValues()) {
            removeFromSort((SortHolder) o);
        }
        updateAfterSelect();
    }

    /**
     * Adds with descending direction, then refreshes; the add buttons are disabled when nothing is
     * selected or the calculated-field rule blocks adding.
     */
    private void addDescButtonActionPerformed(ActionEvent evt) {
        addToSort(false);
        updateAfterSelect();
    }

    private void addAscButtonActionPerformed(ActionEvent evt) {
        addToSort(true);
        updateAfterSelect();
    }

    /**
     * Any selection change in the sorts list only refreshes the enabled states and the error
     * message.
     */
    private void sortsListValueChanged(ListSelectionEvent evt) {
        updateAfterSelect();
    }

    /**
     * Column selection matters because the calculated-field check looks at every selected column.
     */
    private void columnListValueChanged(ListSelectionEvent evt) {
        updateAfterSelect();
    }
    private ButtonGroup buttonGroup1;
    private JButton addAscButton;
    private JButton addDescButton;
    private JRadioButton ascRB;
    /**
     * A raw JList; the casts elsewhere rely on columnList holding DFField and sortsList holding
     * SortHolder.
     */
    private JList columnList;
    private JLabel columnsL;
    private JScrollPane columnsScroll;
    private JRadioButton descRB;
    private JLabel errorLabel;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JPanel radioButtonsPanel;
    private JButton removeAllButton;
    private JButton removeButton;
    private JLabel sortsL;
    private JList sortsList;
    private JScrollPane sortsScroll;
}
