/*
 * Provides a form for creating or editing a list: a name, a choice of permanent list (with an
 * associated field from a combo) or temporary list, and the values typed as free text. Document
 * listeners on the name and values panes call `updateValid`, which shows an error or a blank in
 * the status label and enables or disables the caller's approve button. A value flagged by
 * `showIncorrectValue` is reported ahead of the name check until the values text is edited.
 * `valuesModified` becomes true on edits and sorts and is cleared by `setValues`. Name checks go
 * through the optional `nto` when it is set, otherwise only blank names are refused.
 */
package com.im.ijc.core.lists.edit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataComparator;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.lists.actions.SaveAsListPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.openide.util.NbBundle;

class ListEditPanel extends JPanel {

  private final DFField field;
  private JButton approveButton;
  /**
   * Default name of this list
   */
  private String listName;
  /**
   * When set, checks new names and receives the chosen field for permanent lists; when null, only
   * the empty-name rule applies.
   */
  private DFNewTypeWellKnownOptions.NewList nto;
  /**
   * Holds a value reported as wrong by the caller. Its message wins over name validation until any
   * edit of the values text clears it.
   */
  private String incorrectValue;
  private boolean valuesModified;
  private JComboBox associatedFieldCB;
  private JButton btnSortAsc;
  private JButton btnSortDesc;
  private JLabel listNameL;
  private JTextField listNameTF;
  private ButtonGroup listTypeButtonGroup;
  private JRadioButton permanentListCB;
  private JLabel statusLabel;
  private JRadioButton temporaryListCB;
  private JPanel typePanel;
  private JLabel valuesLabel;
  private JScrollPane valuesSP;
  private JTextPane valuesTextPane;

  /** Creates new form ListEditPanel */
  public ListEditPanel(JButton approveButton, String listName, DFField field) {
    // A null field fails here, before any component is built, since sorting needs its convertor.
    this.field = Preconditions.checkNotNull(field, "field");
    initComponents();
    // The approve button is assigned before `init` attaches the listeners that call `updateValid`,
    // which enables or disables it.
    this.approveButton = approveButton;
    this.listName = listName;
    setListName(listName);
    SaveAsListPanel.initFieldsSelectorCBForField(associatedFieldCB, field, null);
    init();
  }

  private void init() {
    incorrectValue = null;
    // This clears the values pane and resets `valuesModified` before the values listener exists,
    // so the form starts unmodified.
    setValues(Collections.EMPTY_LIST);
    listNameTF.getDocument().addDocumentListener(new DocumentAdapter() {

      @Override
      public void change(DocumentEvent e) {
        updateValid();
      }
    });
    listNameTF.requestFocus();
    valuesTextPane.getDocument().addDocumentListener(new DocumentAdapter() {

      @Override
      public void change(DocumentEvent e) {
        // Any edit clears the flagged value so the status can fall back to name validation.
        incorrectValue = null;
        valuesModified = true;
        updateValid();
      }
    });
  }

  public DFField getField() {
    // Returns the combo's current selection, which can differ from the field given to the
    // constructor.
    return (DFField) associatedFieldCB.getSelectedItem();
  }

  public void setNTO(DFNewTypeWellKnownOptions.NewList nto) {
    this.nto = nto;
  }

  JTextPane getTextPane() {
    return valuesTextPane;
  }

  public boolean isValuesModified() {
    return valuesModified;
  }

  public void setTypePanelVisible(boolean flag) {
    typePanel.setVisible(flag);
  }

  public void setPermList(boolean permList) {
    // Selecting a radio button only fires the item listener if its state changes, so
    // `fieldSelectionChanged` is also called directly to refresh the combo and status.
    final JRadioButton rb = permList ? permanentListCB : temporaryListCB;
    rb.setSelected(true);
    fieldSelectionChanged();
  }

  public boolean isPermList() {
    return permanentListCB.isSelected();
  }

  public String getListName() {
    return listNameTF.getText();
  }

  public void setListName(String listName) {
    listNameTF.setText(listName);
  }

  public void setListNameEditable(boolean editable) {
    listNameTF.setEditable(editable);
    if (!editable) {
      valuesTextPane.requestFocus();
    }
  }

  /**
   * Writes one value per line using `toString`, each followed by a newline; for example, [3, 1]
   * becomes "3\n1\n". Since `setText` fires the values listener, the flag is reset afterwards.
   */
  public void setValues(List ids) {
    final StringBuilder buf = new StringBuilder();
    for (Object id : ids) {
      buf.append(id.toString());
      buf.append("\n");
    }
    valuesTextPane.setText(buf.toString());
    valuesModified = false;
  }

  /**
   * Commas are treated as line breaks, each piece is trimmed and blanks are dropped. For example,
   * "a, b\n\n c" gives [a, b, c], so a value cannot contain a comma.
   */
  public List<String> getValues() {
    final String vals = getDoc().replaceAll(",", "\n");
    final String[] values = vals.split("\n");
    final List<String> result = new ArrayList<String>();
    for (String value : values) {
      value = value.trim();
      if (value.length() > 0) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Converts the text values to the field's type, then sorts them. It uses the convertor's
   * comparator when it has one, otherwise natural order; descending reverses either.
   */
  private void sort(boolean asc) {
    final List correctTypes = DIFUtilities.convertValuesToCorrectType(field, getValues(), getListName());
    final DFDataConvertor convertor = field.getConvertor();
    if (convertor instanceof DFDataComparator) {
      final Comparator comparator = ((DFDataComparator) convertor).getComparator();
      Collections.sort(correctTypes, asc ? comparator : Ordering.from(comparator).reverse());
    }
    else {
      Collections.sort(correctTypes, asc ? Ordering.natural() : Collections.reverseOrder());
    }
    setValues(correctTypes);
    // `setValues` cleared the flag, but a sort changes the list, so it is set again before the
    // status is refreshed.
    valuesModified = true;
    updateValid();
  }

  /**
   * Reads the full document text. On `BadLocationException` it returns an empty string, which
   * `getValues` turns into no values.
   */
  private String getDoc() {
    try {
      return valuesTextPane.getDocument().getText(0, valuesTextPane.getDocument().getLength());
    }
    catch (BadLocationException ex) {
      return "";
    }
  }

  /**
   * Flags the value and selects its first occurrence in the text, with the caret at its end. If
   * the text is not found, nothing is selected but the error is still shown.
   */
  public void showIncorrectValue(String value) {
    incorrectValue = value;
    final String text = getDoc();
    final int index = text.indexOf(value);
    if (index != -1) {
      final int lastIndex = index + value.length();
      valuesTextPane.setCaretPosition(lastIndex);
      valuesTextPane.select(index, lastIndex);
      valuesTextPane.requestFocus();
    }

    updateValid();
  }

  /**
   * With `nto`, keeping the original name (compared after trimming) is accepted without asking
   * `nto`. Otherwise `nto` receives the untrimmed text and its error message is returned. A null
   * result means valid.
   */
  private String validateName() {
    if (nto != null) {
      if (listName != null && listName.equals(listNameTF.getText().trim())) {
        return null;
      }
      else {
        nto.setNewDFItemName(listNameTF.getText());
        return nto.getErrorMessage();
      }
    }
    else if (listNameTF.getText().trim().length() == 0) {
      return NbBundle.getMessage(ListEditPanel.class, "MSG_EmptyNameNotAllowed");
    }

    return null;
  }

  private void updateValid() {
    // A flagged value takes precedence over the name check, so a name error stays hidden until the
    // values are edited.
    String msg = incorrectValue != null ? NbBundle.getMessage(ListEditPanel.class, "MSG_ValuesIncorrect", incorrectValue) : validateName();
    final boolean valid = msg == null;
    if (msg == null) {
      // A single space is shown when valid, instead of an empty label.
      msg = " ";
    }

    statusLabel.setForeground(valid ? Color.BLACK : Color.RED);
    statusLabel.setText(msg);
    approveButton.setEnabled(valid);
  }

  private void fieldSelectionChanged() {
    // For a permanent list the combo is enabled and its selection is passed to `nto`. For a
    // temporary list the combo is reset and disabled.
    final boolean permList = permanentListCB.isSelected();
    if (!permList) associatedFieldCB.setSelectedIndex(0); // a temporary list holds values of the ID field, the first item
    associatedFieldCB.setEnabled(permList);
    if (permList && nto != null) {
      nto.setField((DFField) associatedFieldCB.getSelectedItem());
    }
    updateValid();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    listTypeButtonGroup = new ButtonGroup();
    listNameL = new JLabel();
    listNameTF = new JTextField();
    typePanel = new JPanel();
    permanentListCB = new JRadioButton();
    temporaryListCB = new JRadioButton();
    associatedFieldCB = new JComboBox<>();
    valuesLabel = new JLabel();
    valuesSP = new JScrollPane();
    valuesTextPane = new JTextPane();
    statusLabel = new JLabel();
    btnSortAsc = new JButton();
    btnSortDesc = new JButton();

    listNameL.setText(NbBundle.getMessage(ListEditPanel.class, "LBL_ListName")); // NOI18N
    listNameL.setMaximumSize(new Dimension(500, 14));

    typePanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(ListEditPanel.class, "LBL_ListType"))); // NOI18N

    listTypeButtonGroup.add(permanentListCB);
    // The permanent button is selected before its item listener is attached below, so building the
    // form fires no `fieldSelectionChanged`.
    permanentListCB.setSelected(true);
    permanentListCB.setText(NbBundle.getMessage(ListEditPanel.class, "LBL_PermanentList")); // NOI18N
    permanentListCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        permanentListCBItemStateChanged(evt);
      }
    });

    listTypeButtonGroup.add(temporaryListCB);
    temporaryListCB.setText(NbBundle.getMessage(ListEditPanel.class, "LBL_TemporaryList")); // NOI18N

    GroupLayout typePanelLayout = new GroupLayout(typePanel);
    typePanel.setLayout(typePanelLayout);
    typePanelLayout.setHorizontalGroup(
        typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(typePanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(typePanelLayout.createSequentialGroup()
                    .addComponent(permanentListCB)
                    .addGap(6, 6, 6)
                    .addComponent(associatedFieldCB, 0, 184, Short.MAX_VALUE))
                .addComponent(temporaryListCB))
            .addContainerGap())
    );
    typePanelLayout.setVerticalGroup(
        typePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(typePanelLayout.createSequentialGroup()
            .addGroup(typePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(permanentListCB)
                .addComponent(associatedFieldCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(temporaryListCB))
    );

    valuesLabel.setText(NbBundle.getMessage(ListEditPanel.class, "LBL_ValuesLabel")); // NOI18N

    valuesSP.setViewportView(valuesTextPane);

    statusLabel.setText(NbBundle.getMessage(ListEditPanel.class, "LBL_StatusLabel")); // NOI18N

    // The sort icons are loaded from the classpath relative to the root.
    btnSortAsc.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/actions/sortasc24.png"))); // NOI18N
    btnSortAsc.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnSortAscActionPerformed(evt);
      }
    });

    btnSortDesc.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/actions/sortdesc24.png"))); // NOI18N
    btnSortDesc.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnSortDescActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(listNameL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(listNameTF, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addComponent(typePanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(valuesLabel)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(valuesSP, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(btnSortAsc)
                        .addComponent(btnSortDesc))))
            .addContainerGap())
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(listNameL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(listNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(typePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(valuesLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(btnSortAsc)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnSortDesc))
                .addComponent(valuesSP, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(statusLabel)
            .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents

  private void permanentListCBItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_permanentListCBItemStateChanged
    // Both the permanent button becoming selected and becoming deselected trigger an update.
    fieldSelectionChanged();
  }//GEN-LAST:event_permanentListCBItemStateChanged

  private void btnSortAscActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSortAscActionPerformed
    // Sorts ascending, replaces the text and marks the values modified.
    sort(true);
  }//GEN-LAST:event_btnSortAscActionPerformed

  private void btnSortDescActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSortDescActionPerformed
    // Sorts descending, replaces the text and marks the values modified.
    sort(false);
  }//GEN-LAST:event_btnSortDescActionPerformed
}
