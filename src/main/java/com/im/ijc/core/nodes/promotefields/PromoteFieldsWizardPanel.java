/*
 * Wizard step that shows a waiting label until setNewDFItem supplies the entity, then replaces it
 * with a PromoteFieldsPanel built from the entity's DBEntityCapability table infos and any
 * preselected columns. Each table model change runs updateStatus, which recomputes validity,
 * publishes the wizard error message and notifies change listeners. Promotion itself happens only
 * in validate, through the panel's generate. getComponent must run before setNewDFItem because
 * updatePanel adds to panel, and setSelectedColumns affects only panels built after it.
 */
package com.im.ijc.core.nodes.promotefields;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardExtraPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel used to customize the promotion process of the producer's columns.
 * The producer is a DFEntity.
 */


public final class PromoteFieldsWizardPanel implements WizardDescriptor.ValidatingPanel<WizardDescriptor>, NewDFItemWizardExtraPanel<DFEntity> {

   /**
    * When still null, updateStatus computes validity but publishes no error message.
    */
   private WizardDescriptor wizardDescriptor = null;

   private JPanel panel;
   private DFEntity entity;
   private JLabel waitingLabel;
   private PromoteFieldsPanel promoteFieldsPanel;
   /**
    * Stays false until the first updateStatus, so the step is invalid while the waiting label
    * shows.
    */
   private boolean valid = false;
   /**
    * Null means no preselection; read only when updatePanel builds a new PromoteFieldsPanel.
    */
   private Set<DBColInfo> selected  = null;
   
   private final ChangeSupport CS = new ChangeSupport(this);

   // Get the visual component for the panel. The component is created lazily,
   // showing a waiting label until the entity is set.
   @Override
   public Component getComponent() {
      // Created once; later calls return the same container, whose contents updatePanel replaces.
      if (panel == null) {
         panel = new JPanel(new GridBagLayout());
         panel.setName(NbBundle.getMessage(PromoteFieldsWizardPanel.class, "PromoteFieldsWizardPanel.lblPromoting_fields")); // NOI18N

         final GridBagConstraints constraints = new GridBagConstraints();
         constraints.fill = GridBagConstraints.BOTH;

         // Set waiting label

         waitingLabel = new JLabel(NbBundle.getMessage(PromoteFieldsWizardPanel.class, "PromoteFieldsWizardPanel.Waiting"));
         panel.add(waitingLabel, constraints);
      }

      return panel;
   }

   /**
    * Each call with an entity discards the current contents and builds a fresh PromoteFieldsPanel,
    * dropping any earlier edits.
    */
   private void updatePanel() {
      final GridBagConstraints con = new GridBagConstraints();

      // Panel promo fields
      con.fill = GridBagConstraints.BOTH;
      // Non-zero weights let the single cell take the extra space, so the table grows with the
      // wizard.
      con.weightx = 0.1;
      con.weighty = 0.1;
      con.gridheight = 1;
      con.gridwidth = 1;

      if (entity != null) {

         // Set promote fields panel
         panel.removeAll();
         // The result is used without a null check, so the entity must offer DBEntityCapability.
         final DBEntityCapability entCap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
         promoteFieldsPanel = new PromoteFieldsPanel( entity, entCap.getTableInfos() , selected);
         panel.add(promoteFieldsPanel, con);

         panel.revalidate();
         panel.repaint();
         // Runs once before the listener exists, so validity reflects the initial selection
         // without waiting for an edit.
         updateStatus();

         promoteFieldsPanel.getColumnTableModel().addTableModelListener(new TableModelListener() {

           @Override
            public void tableChanged(TableModelEvent e) {
               updateStatus();
            }
         });
      }
   }

   /**
    * Updates the validity and the wizard error message by analyzing the
    * columns included in the table.
    */
   private void updateStatus() {
      if (promoteFieldsPanel != null) {
         ColumnTableModel tableModel = promoteFieldsPanel.getColumnTableModel();

         Set<String> fieldNames = new HashSet<String>(tableModel.getColumnCount());
         String errorMessage = null;

         // Stops at the first failing included row, and a row's own status wins over the duplicate
         // check; for example, two included rows both named X with no status fail at the second
         // with the existingField message for X.
         for (int i = 0; i < tableModel.getRowCount(); i++) {
            ColumnTableModel.Column column = tableModel.getColumn(i);

            if (column.isIncluded()) {
               if (column.getStatus() != null) {
                  errorMessage = column.getStatus();

                  break;
               } else if (!fieldNames.add(column.getFieldName())) {
                  errorMessage = NbBundle.getMessage(PromoteFieldsWizardPanel.class, "PromoteFieldsWizard.existingField", column.getFieldName()); // NOI18N

                  break;
               }
            }
         }

         if (wizardDescriptor != null) {
            // Putting null clears any earlier message once the table becomes valid.
            wizardDescriptor.putProperty("WizardPanel_errorMessage", errorMessage); // NOI18N
         }

         valid = (errorMessage == null);
         // Fires on every recompute, even when validity has not changed.
         CS.fireChange();
      }
   }

   @Override
   public HelpCtx getHelp() {
      // Show no Help button for this panel:
      return HelpCtx.DEFAULT_HELP;
   }

   @Override
   public void readSettings(final WizardDescriptor settings) {
   }

   @Override
   public void storeSettings(final WizardDescriptor settings) {
      //nothing
   }

   @Override
   public boolean isValid() {
      return valid;
   }

   @Override
   public void validate() throws WizardValidationException {
      // Does not consult valid; a null panel means no entity arrived, and then nothing is
      // promoted.
      if (promoteFieldsPanel != null) {
         promoteFieldsPanel.generate();
      }
   }

   @Override
   public final void addChangeListener(ChangeListener l) {
      CS.addChangeListener(l);
   }

   @Override
   public final void removeChangeListener(ChangeListener l) {
      CS.removeChangeListener(l);
   }
  
  public PromoteFieldsWizardPanel()
  {
  }

   @Override
   public void setWizardDescriptor(final WizardDescriptor wizardDescriptor) {
      this.wizardDescriptor = wizardDescriptor;
   }

   @Override
   public void setNewDFItem(DFEntity entity) {
      // Rebuilds the panel from the new entity and the current selected set.
      this.entity = entity;
      updatePanel();
   }

   public void setSelectedColumns(final Set<DBColInfo> selected) {
      this.selected = selected;
  }
}
