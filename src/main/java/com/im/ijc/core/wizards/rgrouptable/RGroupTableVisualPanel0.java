/*
 * Collects the basic settings for an R-group table: the target schema, entity, data tree name and
 * description through an embedded NewEntitySelectorPanel, whether all rows or only selected rows
 * are included, a format string, and whether R-group IDs are generated. The constructor sends both
 * the selector's "validData" property changes and every edit of the format field to one
 * ChangeSupport, so anyone registered through addChangeListener can re-query validity. The panel
 * is either a wizard step whose getters are copied into the wizard descriptor by
 * RGroupTableWizardPanel0.storeSettings, or a standalone modal dialog built by getFilledOptions.
 */
package com.im.ijc.core.wizards.rgrouptable;

import com.im.commons.ui.JLabelLink;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.ui.NewEntitySelectorPanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/** the core panel to input basic parameters for an R-Group Table */
public class RGroupTableVisualPanel0 extends JPanel {
  /**
   * Single change channel for this panel; listeners get this panel as the event source and are
   * expected to call isValidData or the getters again.
   */
  private ChangeSupport changeSupport = new ChangeSupport(this);
    private JRadioButton allRows;
    private Box.Filler filler2;
    private JLabelLink formatHelpL;
    private JCheckBox generateIDsCB;
    private JLabel includeLbl;
    private JLabel jLabel1;
    private NewEntitySelectorPanel newEntitySelectorPanel1;
    private JTextField rgFormatTF;
    private JRadioButton selectedRows;
    private ButtonGroup whichResultSetRows;
    private JPanel whichRowsPanel;
  /** Creates new form */
  public RGroupTableVisualPanel0() {
    initComponents();

    // The help link's target comes from the resource bundle, so changing where format help points
    // needs only a bundle edit.
    formatHelpL.setURL(NbBundle.getMessage(RGroupTableVisualPanel0.class, "FILE_FORMATS_HELP"));
    formatHelpL.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.formatHelpL.text"));
    // Listens only to the "validData" property, so other property changes of the selector do not
    // wake listeners.
    newEntitySelectorPanel1.addPropertyChangeListener("validData",
        new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                changeSupport.fireChange();
            }
        });
    // Added after initComponents, so setting the default format text there fires nothing; from
    // then on every insert or removal fires, which lets the wizard step re-run its format check on
    // each keystroke.
    rgFormatTF.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        public void change(DocumentEvent e) {
            changeSupport.fireChange();
        }
    });
  }

  public DFSchema getSchema() {
    return newEntitySelectorPanel1.getSchema();
  }

  public String getEntityName() {
    return newEntitySelectorPanel1.getEntityName();
  }

  public String getDataTreeName() {
    return newEntitySelectorPanel1.getDataTreeName();
  }

  public String getDescription() {
    return newEntitySelectorPanel1.getDescription();
    }

  public String getRgFormat() {
    return rgFormatTF.getText();
    }

  /**
   * Both radio buttons share one ButtonGroup and allRows starts selected, so exactly one of them
   * is selected; the assert checks this only when assertions are enabled.
   */
  public boolean isIncludeAllRows() {
    boolean includeAllRows = allRows.isSelected();
    assert (selectedRows.isSelected()!=includeAllRows);
    return includeAllRows;
  }

  public boolean isGenerateRGroupIDs() {
    return generateIDsCB.isSelected();
    }

    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
      }

      public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
      }

  /**
   * Only the entity selector's state counts here; the format text is not checked, which is why the
   * wizard step validates the format separately.
   */
  public boolean isValidData() {
    return newEntitySelectorPanel1.isValidData();
  }

  /**
   * Builds a fresh panel, seeds it with the schema, shows it in a modal dialog, and returns the
   * filled panel only when the execute button closed the dialog.
   */
  public static RGroupTableVisualPanel0 getFilledOptions(DFSchema initialSchema) {
    final RGroupTableVisualPanel0 p = new RGroupTableVisualPanel0();
    final JButton executeB = new JButton(NbBundle.getMessage(RGroupTableVisualPanel0.class, "CreateRGroupTableDialogPanel.executeButton.text"));
    p.setSchema(initialSchema);
    // Sets the starting state, because no change event arrives until the user edits something.
    executeB.setEnabled(p.isValidData());
    // Keeps the execute button enabled exactly while the panel reports valid data, re-checked on
    // every fired change.
    p.addChangeListener(new ChangeListener() {
        @Override public void stateChanged(ChangeEvent e) {
            executeB.setEnabled(p.isValidData());
        }
    });

    // Modal dialog offering the execute button and Cancel, with the execute button as the initial
    // value.
    DialogDescriptor dd = new DialogDescriptor(
      p,
      NbBundle.getMessage(RGroupTableVisualPanel0.class, "LBL_dialogTitle"),
      true,
      new Object[] {
        executeB,
        DialogDescriptor.CANCEL_OPTION},
      executeB,
      1,
      HelpCtx.DEFAULT_HELP,
      null);
  DialogDisplayer.getDefault().notify(dd);
  // Cancel or closing the window leaves a value other than executeB, so the caller gets null and
  // must treat it as cancelled.
  if (dd.getValue() != executeB)
      return null;

  return p;
  }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    whichResultSetRows = new ButtonGroup();
    newEntitySelectorPanel1 = new NewEntitySelectorPanel();
    whichRowsPanel = new JPanel();
    includeLbl = new JLabel();
    allRows = new JRadioButton();
    selectedRows = new JRadioButton();
    jLabel1 = new JLabel();
    rgFormatTF = new JTextField();
    formatHelpL = new JLabelLink();
    generateIDsCB = new JCheckBox();
    // Vertical spacer below the options: none at minimum, 30 px preferred, and never more than 60
    // px high.
    filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 30), new Dimension(32767, 60));

    setName(NbBundle.getMessage(RGroupTableVisualPanel0.class, "STEP_CREATE_DATA_TREE")); // NOI18N
    // Stacks the entity selector, the options panel and the filler from top to bottom.
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    add(newEntitySelectorPanel1);
    newEntitySelectorPanel1.getAccessibleContext().setAccessibleName(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.newEntitySelectorPanel1.AccessibleContext.accessibleName")); // NOI18N

    whichRowsPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    includeLbl.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.includeLbl.text")); // NOI18N

    // Grouping makes the two row choices exclusive; selecting allRows here gives the default that
    // isIncludeAllRows relies on.
    whichResultSetRows.add(allRows);
    allRows.setSelected(true);
    allRows.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.allRows.text")); // NOI18N
    allRows.setMargin(new Insets(2, -1, 2, 2));
    allRows.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        allRowsActionPerformed(evt);
      }
    });

    whichResultSetRows.add(selectedRows);
    selectedRows.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.selectedRows.text")); // NOI18N

    jLabel1.setLabelFor(rgFormatTF);
    jLabel1.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.jLabel1.text")); // NOI18N

    // The default format comes from the bundle, so the field starts filled and the wizard step
    // validates that default at once.
    rgFormatTF.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGROUP_DEFAULT_FORMAT")); // NOI18N
    rgFormatTF.setToolTipText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.rgFormatTF.toolTipText")); // NOI18N

    formatHelpL.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.formatHelpL.text")); // NOI18N
    formatHelpL.setToolTipText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.formatHelpL.toolTipText")); // NOI18N

    generateIDsCB.setText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.generateIDsCB.text")); // NOI18N
    generateIDsCB.setToolTipText(NbBundle.getMessage(RGroupTableVisualPanel0.class, "RGroupTableVisualPanel0.generateIDsCB.toolTipText")); // NOI18N
    generateIDsCB.setMargin(new Insets(2, -1, 2, 2));

    GroupLayout whichRowsPanelLayout = new GroupLayout(whichRowsPanel);
    whichRowsPanel.setLayout(whichRowsPanelLayout);
    // Horizontally there is a label column, a 31 px gap, then a column holding the growing format
    // field with a 132 px help link, the row-choice radios, and the ID checkbox.
    whichRowsPanelLayout.setHorizontalGroup(
      whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(whichRowsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(includeLbl)
          .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE))
        .addGap(31, 31, 31)
        .addGroup(whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(whichRowsPanelLayout.createSequentialGroup()
            .addGroup(whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(whichRowsPanelLayout.createSequentialGroup()
                .addComponent(rgFormatTF, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(formatHelpL, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE))
              .addGroup(whichRowsPanelLayout.createSequentialGroup()
                .addComponent(allRows, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(selectedRows)))
            .addContainerGap())
          .addGroup(whichRowsPanelLayout.createSequentialGroup()
            .addComponent(generateIDsCB)
            .addContainerGap())))
    );
    // Vertically there are three rows: the row-choice label with its radios, then the format
    // label, field and link on one baseline, then the ID checkbox, separated by 5, 2 and 10 px
    // gaps.
    whichRowsPanelLayout.setVerticalGroup(
      whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, whichRowsPanelLayout.createSequentialGroup()
        .addGap(5, 5, 5)
        .addGroup(whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(includeLbl)
          .addComponent(selectedRows)
          .addComponent(allRows))
        .addGap(2, 2, 2)
        .addGroup(whichRowsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(rgFormatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(formatHelpL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGap(10, 10, 10)
        .addComponent(generateIDsCB))
    );

    // Caps the height at the preferred height, so the vertical BoxLayout never stretches this panel beyond that.
    whichRowsPanel.setMaximumSize(new Dimension(32767, whichRowsPanel.getPreferredSize().height));
    add(whichRowsPanel);
    add(filler2);
  }// </editor-fold>

  private void allRowsActionPerformed(ActionEvent evt) {
  }

    /**
     * Called before display by getFilledOptions and by the wizard step's readSettings; the schema
     * is held by the entity selector, not by this panel.
     */
    public void setSchema(DFSchema schema) {
        newEntitySelectorPanel1.setSchema(schema);
    }
}
