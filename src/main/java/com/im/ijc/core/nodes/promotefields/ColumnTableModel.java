/*
 * Lists the database columns of an entity's tables that no field of the entity uses yet, so the
 * user can pick which to promote to fields, the new type for each and the field name. The
 * constructor collects rows once: every promotable column from the first table, and from the other
 * tables only columns carrying a chemicalTermsFormula property. Rows live in two lists: columns
 * keeps construction order, while sortedColumns is the display order that changeSort rearranges
 * and that every row index refers to. Each Column listens weakly to its chosen new type's options
 * and calls rowUpdater, which repaints that row. promoteColumns then creates fields for included
 * rows in a background runner under the schema lock.
 */
package com.im.ijc.core.nodes.promotefields;

import com.chemaxon.dif.db.api.field.newtype.NTUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.Callback;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBColInfo.ImplementationType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBFieldCapability.DBColumn;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions.ExistingDBField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.JChemCols;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public final class ColumnTableModel extends AbstractTableModel
{
   private final DFEntity entity;
   private final DBTableInfo[] tableInfos;
   /**
    * Construction order, unmodifiable; copied back into sortedColumns when sorting is switched
    * off.
    */
   private final List<? extends Column> columns;
   /**
    * Display order; every rowIndex passed to this model indexes this list, not columns.
    */
   private List<Column> sortedColumns;

   /**
    * -1 means no column has been sorted yet, so the first changeSort call on any column starts
    * ascending.
    */
   private int sortColumnIndex = -1;
   /**
    * 0 = unsorted (construction order), 1 = ascending, 2 = descending.
    */
   private int sortType = 0;

   /**
    * Shared by all rows and fired from their options listeners; it finds the row's current display
    * position, which changes with sorting.
    */
   private final Callback<Column> rowUpdater = new Callback<Column>() {

      @Override
      public void apply(Column column) {
         // While the constructor is still collecting columns, sortedColumns is null, so a change
         // fired by a Column's options during setup is ignored instead of throwing.
         final int row = sortedColumns == null ? -1 : sortedColumns.indexOf(column);
         if (row != -1) {
            fireTableRowsUpdated(row, row);
         }
      }
   };

   public ColumnTableModel(DFEntity entity, DBTableInfo[] tableInfos)
   {
      this(entity, tableInfos, null);
   }

   /**
    * When selected is null, each row's initial checkbox comes from PromotableColumns.isIncluded;
    * otherwise a row is included only if its DBColInfo is in selected. tableInfos needs at least
    * one element.
    */
   public ColumnTableModel(DFEntity entity, DBTableInfo[] tableInfos, Set<DBColInfo> selected)
   {
      this.entity = entity;
      this.tableInfos = tableInfos;

      // Maps each table to the column names that already back a field of the entity, so those
      // columns are left out of the list.
      final Map<SchemaQualifiedName, Set<String>> usedColumns = Maps.newHashMap();
      for (DFField field : entity.getFields().getItems()) {
         final DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
         if (cap != null) {
            final SchemaQualifiedName sqn = new SchemaQualifiedName(cap.getTableInfo());
            Set<String> names = usedColumns.get(sqn);
            if (names == null) {
               names = Sets.newHashSet();
               usedColumns.put(sqn, names);
            }
            for (DBColumn col : cap.getColumns()) {
               names.add(col.getColumnName());
            }
         }
      }

      final List<Column> list = new ArrayList<Column>();
      // The first table contributes every eligible column; later tables pass
      // chemicalTermsOnly=true and contribute only columns with a chemicalTermsFormula.
      collectColumns(entity, tableInfos[0], usedColumns, entity.getFields(), false, rowUpdater, list, selected);
      for (int i=1;i<tableInfos.length; ++i) {
         collectColumns(entity, tableInfos[i], usedColumns, entity.getFields(), true, rowUpdater, list, selected);
      }
      columns = Collections.unmodifiableList(list);
      sortedColumns = new ArrayList<Column>(columns);
   }

   /**
    * A column becomes a row only if it is promotable, not already used by a field, passes the
    * chemical-terms filter when requested, and at least one new type accepts it.
    */
   private static void collectColumns(DFEntity entity, DBTableInfo ti, Map<? extends SchemaQualifiedName, ? extends Set<? extends String>> usedColumns,
           DFContainer<DFField> fieldsContainer, boolean chemicalTermsOnly,
           Callback<Column> rowUpdater, List<Column> columns, Set<DBColInfo> selected)
   {
      // A null set means no field uses this table yet, so no column is excluded as used.
      final Set<? extends String> names = usedColumns.get(new SchemaQualifiedName(ti));
      for (DBColInfo dBColInfo : ti.getColumns()) {
         if (!PromotableColumns.isPromotable(entity, ti, dBColInfo)) {
            continue;
         }

         if (names == null || ! names.contains(dBColInfo.getColumnName())) {
            if (!chemicalTermsOnly || !Strings.isNullOrEmpty(dBColInfo.getProperty("chemicalTermsFormula"))) {
               final List<? extends DFNewType<DFField>> availableNewTypes = collectAvailableNewTypesFor(dBColInfo, fieldsContainer.getNewTypes());

               // Required because the Column constructor rejects an empty list of new types.
               if (!availableNewTypes.isEmpty()) {
                  final Column col = new Column(ti, dBColInfo, availableNewTypes, rowUpdater);
                  col.included = selected != null ? selected.contains(dBColInfo) : PromotableColumns.isIncluded(entity, ti, dBColInfo);
                  columns.add(col);
               }
            }
         }
      }
   }

   /**
    * Keeps the input order of matching new types, which matters because Column falls back to the
    * first entry as its default.
    */
   private static List<? extends DFNewType<DFField>> collectAvailableNewTypesFor(DBColInfo ci, List<? extends DFNewType<DFField>> allNewTypes)
   {
      final List<DFNewType<DFField>> nts = new ArrayList<DFNewType<DFField>>();
      for (DFNewType<DFField> nt : allNewTypes) {
         final DFNewTypeOptions options = nt.getOptions();
         if (options instanceof ExistingDBField && ((ExistingDBField) options).acceptsColumn(ci)) {
            nts.add(nt);
         }
      }
      return nts;
   }

   @Override
   public String getColumnName(int column) {
      // The view column index is the enum ordinal, so the table's column order is JTColumn's
      // declaration order.
      final JTColumn col = JTColumn.values()[column];
      return col.getName();
   }

   /**
    * Returns the started task; phase1InRequestProcessor runs off the UI thread and creates fields
    * only for included rows.
    */
   public Task promoteColumns()
   {
      final DFSchema schema = DFSchemas.find(entity);
      schema.getLockable();

      UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(schema.getLockable(),
              NbBundle.getMessage(ColumnTableModel.class, "ColumnTableModel.Promoting_fields"), false)
      {
         @Override
         public void phase1InRequestProcessor()
         {
            for (Column column : sortedColumns) {
               if (column.isIncluded()) {
                  Collection<DFField> fields = column.getNewType().create(getEnvironment());
                  // When a new type creates several fields, only the first is kept on the row; an
                  // empty result leaves the row's field unchanged.
                  if (fields.size() > 0) {
                     column.setField(fields.iterator().next());
                  }
               }
            }
         }
      };
      return runner.start();
   }

   @Override
   public int getRowCount()
   {
      return sortedColumns.size();
   }

   @Override
   public int getColumnCount()
   {
      // DB_COLUMN is the last constant, so subtracting one hides it from the table while
      // getValueAt still answers for its ordinal (7) by returning the Column itself.
      return JTColumn.values().length-1/* exclude DB_COLUMN */;
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      final Column col = sortedColumns.get(rowIndex);
      switch (JTColumn.values()[columnIndex]) {
         case DB_FIELD_NAME:
            return col.columnInfo.getColumnName();
         case DB_FIELD_TYPE:
            return col.columnInfo.getColumnDefinition();
         case INCLUDE:
            return col.included;
         case FIELD_NAME:
            return col.getFieldName();
         case NEW_TYPE:
            return col.getNewType();
         case EXTRA_SETTINGS:
            return col.getExtraSettings();
         case CUSTOMIZE:
            // The customize cell carries no value.
            return null;
         case DB_COLUMN:
            return col;
         default:
            throw new IllegalArgumentException("invalid column index:" + columnIndex);
      }
   }

   /**
    * Builds the localized tooltip for a cell; INCLUDE picks one of two message keys by the
    * checkbox value.
    */
   public String getTooltipAt(int rowIndex, int columnIndex)
   {
      final Column col = sortedColumns.get(rowIndex);
      switch (JTColumn.values()[columnIndex]) {
         case DB_FIELD_NAME:
            return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.DB_FIELD_NAME", col.tableInfo.getSchema(), col.tableInfo.getName(), col.columnInfo.getColumnName());
         case DB_FIELD_TYPE:
            return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.DB_FIELD_TYPE", col.tableInfo.getSchema(), col.tableInfo.getName(), getValueAt(rowIndex, columnIndex));
         case INCLUDE:
            return ((Boolean) getValueAt(rowIndex, columnIndex))
                    ? NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.INCLUDE.true", col.tableInfo.getSchema(), col.tableInfo.getName(), col.columnInfo.getColumnName())
                    : NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.INCLUDE.false", col.tableInfo.getSchema(), col.tableInfo.getName(), col.columnInfo.getColumnName());
         case FIELD_NAME:
            return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.FIELD_NAME", entity.getName(), getValueAt(rowIndex, columnIndex));
         case NEW_TYPE:
            return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.NEW_TYPE", entity.getName(), ((DFNewType) getValueAt(rowIndex, columnIndex)).getName());
         case EXTRA_SETTINGS: {
               String extraSettings = col.getExtraSettings();
               return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.EXTRA_SETTINGS", entity.getName(), col.getFieldName(),
                       extraSettings == null || extraSettings.trim().length() <= 0 ? NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.EXTRA_SETTINGS.none") : extraSettings);
            }
         case CUSTOMIZE:
            return NbBundle.getMessage(ColumnTableModel.class, "ColumnTableMode.Tooltip.CUSTOMIZE", entity.getName(), col.getFieldName());
         default:
            throw new IllegalArgumentException("invalid column index:" + columnIndex);
      }
   }

   @Override
   public Class<?> getColumnClass(int columnIndex)
   {
      final Class<?> ret;
      switch (JTColumn.values()[columnIndex]) {
         case DB_FIELD_NAME:
         case DB_FIELD_TYPE:
         case FIELD_NAME:
         case EXTRA_SETTINGS:
         case CUSTOMIZE:
            ret = String.class;
            break;
         case INCLUDE:
            ret = Boolean.class;
            break;
         case NEW_TYPE:
            ret = DFNewType.class;
            break;
         // DB_COLUMN also lands here, matching its exclusion from getColumnCount.
         default:
            throw new IllegalArgumentException("invalid column index:" + columnIndex);
      }
      return ret;
   }

   /**
    * Clicking the same column cycles ascending, descending, unsorted; clicking a different column
    * starts ascending. Example: column 3 clicked three times gives sortType 1, 2, then (2+1)%3 =
    * 0, restoring construction order.
    */
   public void changeSort(int columnIndex) {
      if (columnIndex == sortColumnIndex) {
         sortType = (sortType + 1) % 3;
      } else {
         sortColumnIndex = columnIndex;
         sortType = 1;
      }

      if (sortType == 0) {
         // Unsorting copies the original list rather than re-sorting, because no comparator
         // reproduces construction order.
         sortedColumns = new ArrayList<Column>(columns);
      } else {
         // Sorts the current display list in place; Collections.sort is stable, so rows that
         // compare equal keep their previous relative order.
         Collections.sort(sortedColumns, new ColumnComparator(sortColumnIndex, sortType == 1));
      }

      fireTableDataChanged();
   }

   /**
    * Read-only columns return without firing an event; edits to the other columns are stored on
    * the Column of the displayed row.
    */
   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex)
   {
      final Column col = sortedColumns.get(rowIndex);
      switch (JTColumn.values()[columnIndex]) {
         case DB_FIELD_NAME:
         case DB_FIELD_TYPE:
         case EXTRA_SETTINGS:
         case CUSTOMIZE:
            return;

         case INCLUDE:
            col.setIncluded((Boolean) aValue);
            break;
         case FIELD_NAME:
            col.setFieldName((String) aValue);
            break;
         case NEW_TYPE:
            col.setNewType((DFNewType<DFField>) aValue);
            break;
         default:
            throw new IllegalArgumentException("invalid column index:" + columnIndex);
      }
      fireTableCellUpdated(rowIndex, columnIndex);
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex)
   {
      final Column col = sortedColumns.get(rowIndex);
      switch (JTColumn.values()[columnIndex]) {
         case DB_FIELD_NAME:
         case DB_FIELD_TYPE:
         case EXTRA_SETTINGS:
         case CUSTOMIZE:
            return false;

         case INCLUDE:
         case FIELD_NAME:
            return true;
         case NEW_TYPE:
            // The type choice is editable only when the row has more than one acceptable new type;
            // with one there is nothing to choose.
            return col.getAvailableNewTypes().size() > 1;
         default:
            throw new IllegalArgumentException("invalid column index:" + columnIndex);
      }
   }

   /**
    * rowIndex is in display order, as for every other row accessor.
    */
   Column getColumn(int rowIndex) {
      return sortedColumns.get(rowIndex);
   }

   /**
    * Checks every row except JChem system columns and pseudo columns, whose flags keep their
    * current value; a full data change is fired because many rows may change.
    */
   void selectAllColumns()
   {
      for (Column col : sortedColumns) {
         if (JChemCols.isJChemColumn(col.columnInfo.getColumnName())) {
            // ignore JChem columns
            continue;
         }
         if (col.columnInfo.getImplementationType() == ImplementationType.PSEUDO_COLUMN) {
            // ignore Pseudo colums
            continue;
         }

         col.included = true;
      }

      fireTableDataChanged();
   }

   /**
    * Unlike selectAllColumns, this clears every row, JChem and pseudo columns included.
    */
   void unselectAllColumns()
   {
      for (Column col : sortedColumns) {
         col.included = false;
      }

      fireTableDataChanged();
   }

   /**
    * Ordinal order defines the table's column order; DB_COLUMN must stay last for getColumnCount
    * to hide it.
    */
   public enum JTColumn
   {
      INCLUDE("LBL_INCLUDE"),
      DB_FIELD_NAME("LBL_DB_FIELD_NAME"),
      DB_FIELD_TYPE("LBL_DB_FIELD_TYPE"),
      FIELD_NAME("LBL_FIELD_NAME"),
      NEW_TYPE("LBL_NEW_TYPE"),
      EXTRA_SETTINGS("LBL_EXTRA_SETTINGS"),
      CUSTOMIZE("LBL_CUSTOMIZE"),
      DB_COLUMN("LBL_DB_COLUMN");

      private final String displayName;

      private JTColumn(String key)
      {
         // The label is resolved from the bundle once, when the enum is initialized.
         this.displayName = NbBundle.getMessage(ColumnTableModel.class, key);
      }

      public String getName()
      {
         return displayName;
      }
   }

   /**
    * One candidate row: the source table and column, the new types that accept that column, and
    * the user's choices, most of which are stored in the chosen type's ExistingDBField options
    * rather than in this object.
    */
   public static final class Column
   {
      private final DBTableInfo tableInfo;
      private final DBColInfo columnInfo;
      private final List<? extends DFNewType<DFField>> availableNewTypes;
      private final Callback<Column> rowUpdater;

      private boolean included;
      private DFNewType<DFField> newType;
      /**
       * customizer and customizerPanel are built lazily by the first getCustomizer call and reused
       * afterwards.
       */
      private Component customizer;
      private JPanel customizerPanel;
      /**
       * Set by promoteColumns to the first field the new type created.
       */
      private DFField field;

      /**
       * The weak wrapper currently registered on the chosen type's options, kept so it can be
       * removed when the type changes.
       */
      private PropertyChangeListener weakTracker;

      /**
       * Held strongly here so the weak listener stays alive as long as this Column does; any
       * options change repaints the row.
       */
      private final PropertyChangeListener optionsTracker = new PropertyChangeListener() {

         @Override
         public void propertyChange(PropertyChangeEvent evt) {
            rowUpdater.apply(Column.this);
         }
      };

      public Column(DBTableInfo ti, DBColInfo ci, List<? extends DFNewType<DFField>> availableNewTypes, Callback<Column> rowUpdater)
      {
         Preconditions.checkNotNull(ti, "ti");
         Preconditions.checkNotNull(ci, "ci");
         Preconditions.checkNotNull(availableNewTypes, "availableNewTypes");
         Preconditions.checkArgument(!availableNewTypes.isEmpty(), "At least one newtype");
         Preconditions.checkNotNull(rowUpdater, "rowUpdater");
         this.tableInfo = ti;
         this.columnInfo = ci;
         this.availableNewTypes = availableNewTypes;
         this.rowUpdater = rowUpdater;

         // The default type is the one with the highest NTUtils priority for this column; the
         // strict comparison keeps the earlier type on ties. Example: priorities 0.5, 0.8, 0.8
         // select the second type; if none is above 0 the first type stays.
         float priority = 0.0f;
         DFNewType<DFField> defaultNt = availableNewTypes.get(0);
         for (DFNewType<DFField> nt : availableNewTypes) {
            final DFNewTypeOptions options = nt.getOptions();
            if (options instanceof DFNewTypeWellKnownOptions.ExistingDBField) {
               final float priorityForColumn = NTUtils.getPriorityForColumn((ExistingDBField) options, ci);
               if (priority < priorityForColumn) {
                  priority = priorityForColumn;
                  defaultNt = nt;
               }
            }
         }
         setNewType(defaultNt);
      }

      public DBColInfo getColumnInfo()
      {
         return columnInfo;
      }

      /**
       * Read from the current type's options, so switching the type shows that type's stored name.
       */
      public String getFieldName()
      {
         return getExistingDBFField().getNewDFItemName();
      }

      public boolean isIncluded()
      {
         return included;
      }

      public void setFieldName(String fieldName)
      {
         getExistingDBFField().setNewDFItemName(fieldName);
      }

      /**
       * Builds the customizer once for the current options; it must be both a Component and a
       * DFCustomizer given the casts below.
       */
      public Component getCustomizer()
      {
         if (customizerPanel == null) {
            getExistingDBFField().setFixedColumn(true);

            // This fallback panel is not cached, so each call builds a new one.
            if (newType == null) {
               JPanel panel = new JPanel();
               JLabel label = new JLabel();
               label.setText(NbBundle.getMessage(ColumnTableModel.class, "ColumnTableModel.No_new_type_available"));
               label.setHorizontalAlignment(SwingConstants.CENTER);
               panel.add(label, BorderLayout.CENTER);
               return panel;
            }

            customizerPanel = new JPanel(new GridBagLayout());
            final GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(20, 20, 20, 20);
            customizer = (Component) BeanUtils.findCustomizer(newType.getOptions());
            customizerPanel.add(customizer, constraints);
            ((DFCustomizer) customizer).setObject(newType.getOptions());
         }

         return customizerPanel;
      }

      public DFNewType<DFField> getNewType()
      {
         return newType;
      }

      public String getStatus()
      {
         return getExistingDBFField().getErrorMessage();
      }

      public List<? extends DFNewType<DFField>> getAvailableNewTypes()
      {
         return availableNewTypes;
      }

      /**
       * The cast holds because only types whose options are ExistingDBField are kept for a row.
       */
      public String getExtraSettings()
      {
         ExistingDBField options = (ExistingDBField) newType.getOptions();
         return options.getExtraOptionsText();
      }

      public ExistingDBField getExistingDBFField()
      {
         return (ExistingDBField) newType.getOptions();
      }

      /**
       * Opens the customizer in a modal dialog; the call blocks until the dialog closes.
       */
      public void showCustomizer()
      {
         final DialogDescriptor dd = new DialogDescriptor(getCustomizer(), NbBundle.getMessage(ColumnTableModel.class, "ColumnTableModel.Customize"));
         dd.setModal(true);
         final Dialog createDialog = DialogDisplayer.getDefault().createDialog(dd);
         createDialog.setVisible(true);
      }

      public void setField(DFField field) {
         this.field = field;
      }

      //  SETTERS

      public void setIncluded(Boolean included) {
         this.included = included;
      }

      /**
       * Passing the current type is a no-op. Otherwise the listener moves from the old options to
       * the new ones, and the new options are bound to this single column name.
       */
      public void setNewType(DFNewType<DFField> dFNewType)
      {
         if (this.newType == dFNewType) {
            return;
         }

         if (this.newType != null) {
            final ExistingDBField options = (ExistingDBField) this.newType.getOptions();
            if (weakTracker != null) {
               options.removePropertyChangeListener(weakTracker);
               weakTracker = null;
            }

            // trigger validation
            options.setNewDFItemName(options.getNewDFItemName());
         }

         this.newType = dFNewType;


         if (newType != null) {
            final ExistingDBField options = (ExistingDBField) newType.getOptions();
            weakTracker = WeakListeners.propertyChange(optionsTracker, options);
            options.addPropertyChangeListener(weakTracker);
            options.setColumnNames(new String[]{columnInfo.getColumnName()});
         }
      }
   }

   /**
    * Orders rows by the value shown in one table column; ascending=false negates the result.
    */
   private static final class ColumnComparator implements Comparator<Column>
   {
      private final int sortColumnIndex;
      private final boolean ascending;

      public ColumnComparator(int sortColumnIndex, boolean ascending)
      {
         this.sortColumnIndex = sortColumnIndex;
         this.ascending = ascending;
      }

      @Override
      public int compare(Column o1, Column o2)
      {
         int val;
         switch (JTColumn.values()[sortColumnIndex]) {
            case DB_FIELD_NAME:
               final String name1 = o1.columnInfo.getColumnName();
               final boolean sysCol1 = JChemCols.isJChemColumn(name1);
               final String name2 = o2.columnInfo.getColumnName();
               final boolean sysCol2 = JChemCols.isJChemColumn(name2);
               // These early returns skip the negation below, so JChem system columns stay at the
               // bottom in both directions.
               if (sysCol1 && !sysCol2) {
                  // force to move to bottom
                  return 1;
               } else if (!sysCol1 && sysCol2) {
                  // force to move to bottom
                  return -1;
               }
               val = name1.compareToIgnoreCase(name2);
               break;
            case DB_FIELD_TYPE:
               val = o1.columnInfo.getColumnDefinition().compareToIgnoreCase(o2.columnInfo.getColumnDefinition());
               break;
            case INCLUDE:
               val = Boolean.valueOf(o1.isIncluded()).compareTo(o2.isIncluded());
               break;
            case FIELD_NAME:
               val = o1.getFieldName().compareToIgnoreCase(o2.getFieldName());
               break;
            case NEW_TYPE:
               final String type1 = o1.getNewType().getName();
               final String type2 = o2.getNewType().getName();
               val = type1.compareToIgnoreCase(type2);
               break;
            default:
               // Columns without a defined order compare equal, so the stable sort leaves rows as
               // they were.
               val = 0;
         }

         return ascending ? val : -1 * val;
      }
   }
}
