/*
 * A Swing panel that lets the user move schema names between an "available" list and a "selected"
 * list. The constructor splits the given names between two list models. The add and remove buttons
 * move the highlighted entries between those models and fire PROP_MODIFIED. getSelectedDbSchemas
 * reads the selected model back. setNotificationLineSupport must be called on its own to install
 * the listener that blocks removing names in usedSchemas and shows a message on the supplied
 * notification line.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.ui.UIUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.NotificationLineSupport;
import org.openide.util.NbBundle;

public class SelectDbSchemasPanel extends JPanel 
{
   /**
    * Fired with old value false and new value true whenever the add or remove button actually
    * moved at least one entry; listeners learn only that something changed, not which names moved.
    */
   public static final String PROP_MODIFIED = "PROP_MODIFIED";
   /**
    * Backs the left-hand list; a name moved by a button is removed from one model before it is
    * added to the other, so a move never leaves it in both.
    */
   private final DefaultListModel availableModel;
   private final DefaultListModel selectedModel;
   /**
    * Names that must stay selected; only the listener installed by setNotificationLineSupport
    * reads this set, and it is held by reference as passed in.
    */
   private final Set<String> usedSchemas ;
   
   /** Creates new form SelectDbSchemas */
   public SelectDbSchemasPanel(List<String> allSchemas, List<String> oldSchemas, Set<String> usedSchemas, boolean locked) 
   {
      // Must run first because it creates the lists and buttons that the following lines enable
      // and give models.
      initComponents();
      // When locked, both buttons and both lists are disabled, so the user can only view the
      // current split.
      UIUtilities.setEnabled(!locked, new JComponent[] {addButton, removeButton, availableList, selectedList});
      availableModel = new DefaultListModel();
      availableList.setModel(availableModel);
      selectedModel = new DefaultListModel();
      selectedList.setModel(selectedModel);
      this.usedSchemas = usedSchemas;
      // Keeps allSchemas order in both lists: for allSchemas [A, B, C] and oldSchemas [B],
      // selected shows [B] and available shows [A, C]; names in oldSchemas that are missing from
      // allSchemas are dropped.
      for (String dbSchemaName : allSchemas)
         if (oldSchemas.contains(dbSchemaName))
            selectedModel.addElement(dbSchemaName);
         else
            availableModel.addElement(dbSchemaName);
   }
   
   /**
    * Until this is called the remove button is never disabled for used schemas; each call adds
    * another listener, so it should be called once.
    */
   public void setNotificationLineSupport(final NotificationLineSupport notifySupport)
   {
      selectedList.addListSelectionListener(new ListSelectionListener()
      {
         @Override public void valueChanged(ListSelectionEvent e)
         {
            // Skips the intermediate events sent while a mouse drag is still changing the
            // selection and reacts only to the final selection.
            if (!e.getValueIsAdjusting())
            {                           
               // The first highlighted name found in usedSchemas disables Remove, shows the
               // warning and returns before the re-enable below; for a selection [X, Y] where only
               // Y is used, Remove is disabled.
               for (Object object : selectedList.getSelectedValues())
               {
                  String selected = (String) object;
                  if (usedSchemas.contains(selected))
                  {                 
                     removeButton.setEnabled(false);
                     notifySupport.setInformationMessage(NbBundle.getMessage(SelectDbSchemasPanel.class, "WARNING_CANNOT_REMOVE"));
                     return;
                  }                    
               }
               // Also reached for an empty selection, so Remove is enabled then; pressing it does
               // nothing because the remove handler fires only when values were selected.
               removeButton.setEnabled(true);
               notifySupport.clearMessages();
            }
         }
      });
   }

   /**
    * Copies the names in their current display order into a new list, so changes the caller makes
    * to the result do not affect the panel.
    */
   public List<String> getSelectedDbSchemas() 
   {
      List<String> result = new ArrayList<String>();
      int size = selectedModel.getSize();
      for (int i = 0; i < size; i++)
         result.add((String)selectedModel.getElementAt(i));
      return result;
   }
   
   /** This method is called from within the constructor to
    * initialize the form.
    */
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      jScrollPane1 = new JScrollPane();
      availableList = new JList();
      jScrollPane2 = new JScrollPane();
      selectedList = new JList();
      addButton = new JButton();
      removeButton = new JButton();
      jLabel1 = new JLabel();
      jLabel2 = new JLabel();
      jLabel3 = new JLabel();
      jSeparator1 = new JSeparator();

      jScrollPane1.setViewportView(availableList);

      jScrollPane2.setViewportView(selectedList);

      addButton.setText(NbBundle.getMessage(SelectDbSchemasPanel.class, "SelectDbSchemasPanel.addButton.text")); // NOI18N
      addButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            addButtonActionPerformed(evt);
         }
      });

      removeButton.setText(NbBundle.getMessage(SelectDbSchemasPanel.class, "SelectDbSchemasPanel.removeButton.text")); // NOI18N
      removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            removeButtonActionPerformed(evt);
         }
      });

      jLabel1.setText(NbBundle.getMessage(SelectDbSchemasPanel.class, "SelectDbSchemasPanel.jLabel1.text")); // NOI18N

      jLabel2.setText(NbBundle.getMessage(SelectDbSchemasPanel.class, "SelectDbSchemasPanel.jLabel2.text")); // NOI18N

      jLabel3.setText(NbBundle.getMessage(SelectDbSchemasPanel.class, "SelectDbSchemasPanel.jLabel3.text")); // NOI18N

      // Lays out the available list with the two buttons to its right, then the selected list, all
      // under a heading label and separator; both lists stretch when the panel grows.
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(jLabel3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
               .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                           .addComponent(removeButton)
                           .addComponent(addButton)))
                     .addComponent(jLabel1))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(jLabel2)
                     .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE))))
            .addContainerGap())
      );

      // Gives the add and remove buttons the same width, so their differing texts do not make the
      // column uneven.
      layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, removeButton});

      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(jLabel1)
               .addComponent(jLabel2))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE)
               .addGroup(layout.createSequentialGroup()
                  .addComponent(addButton)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(removeButton))
               .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE))
            .addContainerGap())
      );
   }// </editor-fold>//GEN-END:initComponents

   /**
    * Appends every highlighted available name to the end of the selected list; with nothing
    * highlighted no event fires, and false-to-true values keep PropertyChangeSupport from
    * suppressing the event as "unchanged".
    */
   private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
      Object[] selectedValues = availableList.getSelectedValues();
      for (Object object : selectedValues)
      {
         availableModel.removeElement(object);
         selectedModel.addElement(object);
      }
      if (selectedValues.length > 0)
         firePropertyChange(PROP_MODIFIED, false, true);
   }//GEN-LAST:event_addButtonActionPerformed

   /**
    * Mirrors the add handler: removed names are appended to the end of the available list rather
    * than put back in their starting position.
    */
   private void removeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
      Object[] selectedValues = selectedList.getSelectedValues();
      for (Object object : selectedValues)
      {
         selectedModel.removeElement(object);
         availableModel.addElement(object);
      }
      if (selectedValues.length > 0)
         firePropertyChange(PROP_MODIFIED, false, true);
   }//GEN-LAST:event_removeButtonActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JButton addButton;
   private JList availableList;
   private JLabel jLabel1;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JScrollPane jScrollPane1;
   private JScrollPane jScrollPane2;
   private JSeparator jSeparator1;
   private JButton removeButton;
   private JList selectedList;
   // End of variables declaration//GEN-END:variables
}
