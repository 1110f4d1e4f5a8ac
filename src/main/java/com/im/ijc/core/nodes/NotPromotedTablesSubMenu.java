/*
 * Builds a submenu listing the schema's database tables that match the supported table types and
 * are not yet mapped by any entity, one item per table. getAvailableTables gathers the candidate
 * names, removes names used by the schema's entities and names with certain suffixes, then sorts
 * them. fillMenu turns that list into items through a callback, so the same logic fills both the
 * NetBeans submenu and a standalone popup. Choosing an item resolves its name back to a table and
 * promotes it through NodeUtil.
 */
package com.im.ijc.core.nodes;

import com.im.commons.Callback;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.menu.HugeJMenu;
import com.im.commons.ui.menu.HugeJPopupMenu;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

public class NotPromotedTablesSubMenu extends AbstractAction implements Presenter.Popup {

   private static final Logger LOG =
         Logger.getLogger(NotPromotedTablesSubMenu.class.getName());

   private DFSchema schema;
   /**
    * Rebuilt on every getPopupPresenter call; updatePopup adds items to whichever menu was
    * assigned last.
    */
   private JMenu menu;

   private EnumSet<DBTableInfo.Type> supportedTypes;

   private String emptyPopup;
   private String menuLabel;

   /**
    * Set once in the constructor from whether the schema capability reports extra schemas. When
    * true, names are schema-qualified so same-named tables from different schemas stay distinct.
    */
   private boolean multischema;

   public NotPromotedTablesSubMenu(DFSchema schema, EnumSet<DBTableInfo.Type> supportedTypes) {
      this.schema = schema;
      final DBSchemaCapability db = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
      multischema = db.getExtraSchemas().length > 0;
      this.supportedTypes = supportedTypes;
   }

   /**
    * Does nothing itself; all work is done by the items of the presented menu.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
   }

   public EnumSet<DBTableInfo.Type> getSupportedType() {
      return supportedTypes;
   }

   /**
    * The menu must be assigned before updatePopup runs, because updatePopup fills the menu field.
    * A schema locked forever gets a disabled, empty menu, and no table lookup is done.
    */
   @Override
   public JMenuItem getPopupPresenter() {
      String name = menuLabel != null ? menuLabel
            : NbBundle.getMessage(NotPromotedTablesSubMenu.class, "NotPromotedTablesSubMenu.label");
      menu = new HugeJMenu(name);
      boolean locked = DIFUtilities.getLockable(schema).isLockedForever();
      menu.setEnabled(!locked);
      if (!locked) {
         updatePopup();
      }
      return menu;
   }

   public void setMenuLabel(String menuLabel) {
      this.menuLabel = menuLabel;
   }

   public void setEmptyPopup(String emptyPopup) {
      this.emptyPopup = emptyPopup;
   }

   /**
    * The same naming is used both when collecting and when removing tables, so a removed name
    * matches its collected form.
    */
   private String getTableName(DBTableInfo dfTable) {
      return multischema
            ? SchemaQualifiedName.schemaPlusTable(dfTable.getSchema(), dfTable.getName())
            : dfTable.getName();
   }

   /**
    * For example, supported tables A, B and C, where an entity maps B, yield [A, C]. The HashSet
    * drops duplicate names, and sorting uses String natural order, so it is case-sensitive.
    */
   private List<String> getAvailableTables() {
      Set<String> allTables = new HashSet<>();

      final TableChildren.EntityTableMapper mapper =
            new TableChildren.EntityTableMapper(schema);
      final List<TableChildren.TableInfo> allTablesInfos = mapper.getAllTables();
      for (final TableChildren.TableInfo table : allTablesInfos) {
         final DBTableInfo dfTable = table.getDfTableInfo();
         // Table infos that carry no DB table, or whose type is not supported, are skipped.
         if (dfTable != null && supportedTypes.contains(dfTable.getType())) {
            allTables.add(getTableName(dfTable));
         }
      }
      // drop tables already used by entities
      for (final DFEntity entity : schema.getEntities().getItems()) {
         // The result may be null for an entity without mapped tables; such an entity removes
         // nothing.
         final Collection<TableChildren.TableInfo> tables = mapper.getTables(entity);
         if (tables != null) {
            for (TableChildren.TableInfo info : tables) {
               final DBTableInfo dfTableInfo = info.getDfTableInfo();
               if (dfTableInfo != null) {
                  allTables.remove(getTableName(dfTableInfo));
               }
            }
         }
      }
      allTables = removeJchemTables(allTables);
      final List<String> filteredTables = new ArrayList<>(allTables);
      Collections.sort(filteredTables);
      return filteredTables;
   }

   private void updatePopup() {
      menu.removeAll();
      fillMenu(new Callback<JMenuItem>() {
         @Override
         public void apply(JMenuItem item) {
            menu.add(item);
         }
      });
   }

   public JPopupMenu createPopup() {
      final JPopupMenu popup = new HugeJPopupMenu();
      fillMenu(new Callback<JMenuItem>() {
         @Override
         public void apply(JMenuItem item) {
            popup.add(item);
         }
      });
      return popup;
   }

   /**
    * Calls adder once per available table. If there are none, it adds a single disabled item
    * carrying the custom empty message or the bundle default, so the menu never ends up without
    * items.
    */
   private void fillMenu(Callback<JMenuItem> adder) {
      boolean enabledAction = false;
      for (final String table : getAvailableTables()) {
         enabledAction = true;
         final JMenuItem item = new JMenuItem(new PromoteItem(table));
         item.setEnabled(true);
         adder.apply(item);
      }
      if (!enabledAction) {
         String emptyMsg = emptyPopup != null ? emptyPopup
               : NbBundle.getMessage(NotPromotedTablesSubMenu.class, "NotPromotedTablesSubMenu.allTablesPromoted");
         final JMenuItem item = new JMenuItem(emptyMsg);
         item.setEnabled(false);
         adder.apply(item);
      }
   }

   /**
    * Returns a new set holding only names that end with none of the listed suffixes. The check is
    * case-sensitive, and the input set is left unchanged.
    */
   static Set<String> removeJchemTables(final Set<String> allTables) {
      final String[] postfixes = new String[] {
         "_UL",
         "_JSU",
         "_JCX",
         "_JCX_UL",
         "_JCX_MD_MSCR",
         "_IDX_TBL"
      };
      final Set<String> ret = new HashSet<>();
      for (String table : allTables) {
         boolean include = true;
         for (String post : postfixes) {
            if (table.endsWith(post)) {
               include = false;
               break;
            }
         }
         if (include) {
            ret.add(table);
         }
      }
      return ret;
   }


   /**
    * Menu action whose name is the displayed, possibly schema-qualified table name; that name is
    * parsed back to locate the table when the item is chosen.
    */
   class PromoteItem extends AbstractAction {

      PromoteItem(String name) {
         super(name);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         final DBSchemaCapability dbschemaCap = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
         final String schemaPlusTable = (String) getValue(Action.NAME);
         final String[] table = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
         // An unqualified name, as produced in single-schema mode, has no schema part, so the
         // schema's default schema name is used instead.
         if (table[0] == null) {
            table[0] = DIFUtilities.getDefaultSchemaName(schema);
         }
         final DBTableInfo tableInfo = dbschemaCap.getTableInfo(table[0], table[1]);
         if (tableInfo != null) {
            NodeUtil.promoteViewOrTable(schema, tableInfo);
         } else {
            // The table may have disappeared since the menu was built; that case is logged rather
            // than thrown.
            LOG.log(Level.INFO, "Table info for table {0} was not found.", schemaPlusTable);
         }
      }
   }
}
