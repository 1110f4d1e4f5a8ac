/*
 * Builds a Swing panel that lists an entity's database columns in a table backed by
 * ColumnTableModel, where the user picks which columns to include, edits their new type, opens a
 * per-column customizer and sorts by clicking a header. initComponents creates the table with a
 * placeholder model and the two buttons, and the constructor then swaps in the ColumnTableModel
 * and installs the column widths, renderers, editor and header listener. Every later action
 * (select all, unselect all, customize, generate) casts the table model back to ColumnTableModel
 * and delegates to it, so the model must not be replaced after construction.
 */
package com.im.ijc.core.nodes.promotefields;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.openide.util.NbBundle;

/**
 * Panel allowing user to promote the desired columns from a db component. 
 * Producer is a DFEntity.
 */
public final class PromoteFieldsPanel extends JPanel {
   /**
    * Only used to build the ColumnTableModel; the panel reads nothing else from it.
    */
   private final DFEntity entity;
   private JTable fieldsTable;
   private JScrollPane jScrollPane1;
   private JButton selectAllButton;
   private JButton unselectAllButton;


   /**
    * Passes a null selection, leaving the initial include state to ColumnTableModel.
    */
   public PromoteFieldsPanel(final DFEntity ent, final DBTableInfo[] tableInfos)
   {
      this(ent, tableInfos, null);
   }

   public PromoteFieldsPanel(final DFEntity ent, final DBTableInfo[] tableInfos, final Set<DBColInfo> selected)
   {
      entity = ent;

      // Must run first because it creates fieldsTable; the setModel below then discards the
      // placeholder DefaultTableModel.
      initComponents();

      // Set the table model
      final ColumnTableModel ctm = new ColumnTableModel(entity, tableInfos, selected);
      fieldsTable.setModel(ctm);

      // Set the size of some columns
      TableColumnModel columnModel = fieldsTable.getColumnModel();
      // Columns are fetched by JTColumn ordinal, which works only because the model was just
      // installed and the view order still equals the model order.
      TableColumn column = columnModel.getColumn(ColumnTableModel.JTColumn.DB_FIELD_NAME.ordinal());
      column.setPreferredWidth(100);

      column = columnModel.getColumn(ColumnTableModel.JTColumn.DB_FIELD_TYPE.ordinal());
      column.setPreferredWidth(100);

      column = columnModel.getColumn(ColumnTableModel.JTColumn.FIELD_NAME.ordinal());
      column.setPreferredWidth(100);

      column = columnModel.getColumn(ColumnTableModel.JTColumn.NEW_TYPE.ordinal());
      // Only this column gets a custom editor, so new-type editing goes through NewTypeCellEditor
      // while the other columns use the model's editability and JTable defaults.
      column.setCellEditor(new NewTypeCellEditor());
      column.setCellRenderer(new NewTypeCellRenderer());
      column.setPreferredWidth(100);
      
      column = columnModel.getColumn(ColumnTableModel.JTColumn.INCLUDE.ordinal());
      column.setCellRenderer(new CheckBoxRenderer());
      column.setMinWidth(60);
      column.setMaxWidth(80);
      column.setPreferredWidth(60);

      // Min, max and preferred width are all 30 and resizing is off, so the button column never
      // changes width; the renderer only paints the button, and clicks are handled in
      // fieldsTableMouseClicked.
      column = columnModel.getColumn(ColumnTableModel.JTColumn.CUSTOMIZE.ordinal());
      column.setCellRenderer(new ButtonCellRenderer());
      column.setMinWidth(30);
      column.setMaxWidth(30);
      column.setPreferredWidth(30);
      column.setResizable(false);
      
      // set new row height
      fieldsTable.setRowHeight((int) (fieldsTable.getRowHeight() * 1.5));

      fieldsTable.getTableHeader().addMouseListener(new MouseAdapter() {

         @Override
         public void mouseClicked(final MouseEvent e) {
            // Only an unconsumed single click sorts; a double click arrives with a count of 2 and
            // is ignored.
            if ((e.isConsumed() == false) && (e.getClickCount() == 1)) {
               // Returns a view index, or -1 when the click lies beyond the last column; it is
               // converted to a model index before sorting because the user may have dragged
               // columns into a new order.
               final int columnIndexAtX = fieldsTable.getColumnModel().getColumnIndexAtX(e.getX());

               if (columnIndexAtX != -1) {
                  ((ColumnTableModel) fieldsTable.getModel()).changeSort(fieldsTable.convertColumnIndexToModel(columnIndexAtX));
               }
            }
         }
      });
   }
   
   /**
    * Asks the model to promote the included columns; the wizard panel calls this from its validate
    * step.
    */
   void generate() {
      getColumnTableModel().promoteColumns();
   }
   
   /**
    * Safe to cast only after construction, when the constructor has installed the
    * ColumnTableModel.
    */
   ColumnTableModel getColumnTableModel() {
      return ((ColumnTableModel) fieldsTable.getModel());
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   private void initComponents() {//GEN-BEGIN:initComponents
       jScrollPane1 = new JScrollPane();
       fieldsTable = new ToolTipJTable();
       selectAllButton = new JButton();
       unselectAllButton = new JButton();

       // Throwaway four-by-four model used only until the constructor installs the real one.
       fieldsTable.setModel(new DefaultTableModel(new Object[][] {
               {null, null, null, null},
               {null, null, null, null},
               {null, null, null, null},
               {null, null, null, null}
           },
           new String[] {
               "1", "2", "3", "4"
           }
       ));
       // Cell clicks are routed to fieldsTableMouseClicked; header clicks are handled by the
       // listener added in the constructor.
       fieldsTable.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent evt) {
               fieldsTableMouseClicked(evt);
           }
       });
       jScrollPane1.setViewportView(fieldsTable);

       selectAllButton.setText(NbBundle.getBundle(PromoteFieldsPanel.class).getString("PromoteFieldsPanel.selectAllButton.text")); // NOI18N
       selectAllButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               selectAllButtonActionPerformed(evt);
           }
       });

       unselectAllButton.setText(NbBundle.getBundle(PromoteFieldsPanel.class).getString("PromoteFieldsPanel.unselectAllButton.text")); // NOI18N
       unselectAllButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               unselectAllButtonActionPerformed(evt);
           }
       });

       GroupLayout layout = new GroupLayout(this);
       this.setLayout(layout);
       layout.setHorizontalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                   .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE)
                   .addGroup(layout.createSequentialGroup()
                       .addComponent(selectAllButton)
                       .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                       .addComponent(unselectAllButton)))
               .addContainerGap())
       );
       layout.setVerticalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                   .addComponent(selectAllButton)
                   .addComponent(unselectAllButton))
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
               .addContainerGap())
       );
   }//GEN-END:initComponents

    private void fieldsTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_fieldsTableMouseClicked
        // Relies on the selection the click just made rather than the mouse point; with no
        // selected column the -1 stays negative and does not match CUSTOMIZE.
        if (fieldsTable.convertColumnIndexToModel(fieldsTable.getSelectedColumn()) == ColumnTableModel.JTColumn.CUSTOMIZE.ordinal()) {
            int selectedRow = fieldsTable.getSelectedRow();
            if (selectedRow > -1) {
                // The view row is passed to the model unchanged; sorting happens inside the model
                // and no row sorter is set, so view rows match model rows.
                ColumnTableModel.Column column = getColumnTableModel().getColumn(selectedRow);
                column.showCustomizer();
            }
        }
    }//GEN-LAST:event_fieldsTableMouseClicked

    private void selectAllButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectAllButtonActionPerformed
        getColumnTableModel().selectAllColumns();
    }//GEN-LAST:event_selectAllButtonActionPerformed

    private void unselectAllButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_unselectAllButtonActionPerformed
        getColumnTableModel().unselectAllColumns();
    }//GEN-LAST:event_unselectAllButtonActionPerformed


   /**
    * One instance is reused for every INCLUDE cell, so each call must reset the alignment, state,
    * colours and border it sets.
    */
   private final class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                     final boolean hasFocus, final int row, final int column) {
         // Set centered
         setHorizontalAlignment(JCheckBox.CENTER);

         // Tests if cell is enabled
         boolean enable = table.isCellEditable(row, column);
         setEnabled(enable);

         // Initialise the checkbox
         setSelected(((Boolean) table.getValueAt(row, column)).booleanValue());

         // Makes sure it works with the selection
         if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
         } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
         }

         // Replaces the focus highlight a plain JCheckBox lacks, with a black line around the
         // focused cell and no border elsewhere.
         if (hasFocus) {
            setBorder(LineBorder.createBlackLineBorder());
         } else {
            setBorder(new EmptyBorder(0, 0, 0, 0));
         }

         return this;
      }
   }


   /**
    * JTable that takes each cell's tooltip from the model and shows the column name below the last
    * row.
    */
   private static final class ToolTipJTable extends JTable {

      @Override
      public String getToolTipText(final MouseEvent e) {
         final Point p = e.getPoint();

         final int rowIndex = rowAtPoint(p);
         final int colIndex = columnAtPoint(p);

         if ((rowIndex != -1) && (colIndex != -1)) {
            final ColumnTableModel ctm = (ColumnTableModel) getModel();

            // The view column is converted to a model index, while the row passes through
            // unchanged because sorting is done in the model.
            return ctm.getTooltipAt(rowIndex, convertColumnIndexToModel(colIndex));
         } else if (colIndex != -1) {
            // A point past the last row still has a column, so the tooltip falls back to that
            // column's header text.
            return getColumnName(colIndex);
         }

         return null;
      }
   }
}
