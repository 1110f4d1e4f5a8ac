/*
 * JUnit tests that create a new local schema per test, then drive the schema editor, view windows
 * and node popups through Editor. Each test checks both the schema model and the database tables
 * behind it. Changes are made either through user actions, whose dialogs are answered ahead of
 * time through RecordingDialogDisplayer.answer, or directly under s.withLock as setup. Results
 * appear asynchronously, so the tests poll with Editor.waitFor, often until the schema lock is
 * free again, which shows that the background job has ended.
 */
package com.im.ijc.core.test.schemaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.nodes.SchemaEditorChildren.FolderType;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.ui.SchemaEditorTopComponent;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewJChemEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewSqlEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewStandardCartridgeEntityAction;
import com.im.ijc.core.api.actions.NewStandardEntityAction;
import com.im.ijc.core.api.actions.NewPivotEntityWithoutDataTreeAction;
import com.im.ijc.core.api.actions.NewWSEntityAction;
import com.im.ijc.core.api.actions.RefreshPivotEntityAction;
import com.im.ijc.core.nodes.schemaprops.SchemaPropsRootNode;
import java.util.Arrays;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.core.api.actions.ConvertFieldTypeAction;
import com.im.ijc.core.api.actions.DeleteDFEntityAction;
import com.im.ijc.core.api.actions.DeleteIndexAction;
import com.im.ijc.core.api.actions.DeleteDFFieldSimpleAction;
import com.im.ijc.core.api.actions.ExistingDFFieldStdAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldExtensionAction;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import org.openide.util.actions.SystemAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDFFieldStdAction;
import com.im.ijc.core.api.actions.PromoteToEntityAction;
import com.im.ijc.core.api.actions.PromoteColumnAction;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsAction;
import com.im.ijc.core.api.actions.PromoteMultipleColumnsFieldsAction;
import com.im.ijc.core.nodes.promotefields.ColumnTableModel.JTColumn;
import com.im.df.api.capabilities.DFFieldTextCapability;
import javax.swing.JComboBox;
import javax.swing.JTable;
import com.im.ijc.core.ds.FieldsNode;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import org.openide.nodes.Index;
import com.im.ijc.core.nodes.SchemaItemSort;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijc.core.api.actions.DeleteDFRelationshipAction;
import com.im.ijc.core.api.actions.DropSchemaTableAction;
import com.im.ijc.core.api.actions.NewDFRelationshipAction;
import com.im.ijc.core.api.actions.NewIndexAction;
import com.im.ijc.core.api.actions.PromoteToRelationshipAction;
import com.im.ijc.core.api.actions.RebuildIndexAction;
import com.im.ijc.core.api.actions.SelectEntityAction;
import com.im.ijc.core.api.actions.SimpleRelationshipAction;
import com.im.ijc.core.ui.SimpleOneToOneRelationshipAction;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.nodes.ColumnsNode;
import com.im.ijc.core.nodes.ForeignKeyNode;
import com.im.ijc.core.nodes.ForeignKeysParent;
import com.im.ijc.core.nodes.IndexChildren;
import com.im.ijc.core.nodes.RelationshipNode;
import com.im.ijc.core.nodes.RelationshipParentNode;
import com.im.ijc.core.nodes.SchemaFieldNode;
import com.im.ijc.core.nodes.SchemaTableNode;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijc.core.test.Components;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import com.im.df.api.capabilities.XAttributeCapability;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.nodes.Node;
import org.openide.filesystems.FileUtil;
import org.openide.util.ContextAwareAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFView;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

/** The schema editor of a local schema, reached from the schema's popup as a user reaches it. Pivot entities are plain tables here: the pivot entity module is absent. */
public class SchemaEditorTest {

    static {
        // the switch users start the program with to get the web-service entity in the schema's popup
        System.setProperty("com.chemaxon.dif.enable.wsentity", "true");
    }

    /**
     * A new temporary directory per test holds the project folder that the schema is created in.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by a reconnected schema in the extension-field test, so tearDown always closes the
     * one that is current.
     */
    private LocalSchema s;

    @Before
    public void setUp() throws Exception {
        // The version service is registered first, then the schema is created in folder p under
        // the name s1.
        LocalSchema.services(AppVersion.class);
        s = LocalSchema.create(tmp.newFolder("p"), "s1");
    }

    @After
    public void tearDown() throws Exception {
        // Every window is closed on the AWT thread before the schema itself is closed.
        java.awt.EventQueue.invokeAndWait(() -> TopComponent.getRegistry().getOpened().forEach(TopComponent::close));
        s.close();
    }

    @Test
    public void editSchemaOpensTheEditorWithItsFoldersAndPropertyPages() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Node entities = Editor.folder(tc, FolderType.ENTITIES);
        assertNotNull(entities.getCustomizer());
        // The root shows exactly two nodes: the schema, whose children are the folders, and the
        // root of the property pages checked next.
        Node[] top = Editor.panel(tc).getExplorerManager().getRootContext().getChildren().getNodes(true);
        assertEquals(2, top.length);
        // The pages appear asynchronously; one child per PropType value is expected.
        Editor.waitFor(() -> top[1].getChildren().getNodesCount(true) == SchemaPropsRootNode.PropType.values().length, "property pages");
        // folder() times out if any FolderType has no folder in the tree.
        for (FolderType t : FolderType.values()) {
            Editor.folder(tc, t);
        }
    }

    private DFEntity entity(String name) throws Exception {
        // made, and the job that made it done (it may mark the entity's type after adding it)
        Editor.waitFor(() -> s.schema.getEntities().findItemByName(name) != null && !s.schema.getLockable().isLocked(), "entity " + name);
        // Looked up again after the wait, because the lookup inside the condition is not kept.
        return s.schema.getEntities().findItemByName(name);
    }

    private static String table(DFEntity e) {
        // The table name comes from the entity's DB capability; the Editor JDBC helpers upper-case
        // it before querying.
        return DIFUtilities.findCapability(e, DBEntityCapability.class).getTableName();
    }

    @Test
    public void newStandardEntityGetsItsTableDataTreeAndView() throws Exception {
        // null keeps the preselected entity type, and the one text is the entity's name.
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Compounds"));
        Editor.perform(s.dataObject.getNodeDelegate(), NewStandardEntityAction.class);
        DFEntity e = entity("Compounds");
        // The same action also makes one data tree rooted at the entity, holding one view.
        Editor.waitFor(() -> s.schema.getDataTrees().getItems().size() == 1
                && s.schema.getDataTrees().getItems().get(0).getViews().getItems().size() == 1, "data tree with a view");
        assertEquals(e, s.schema.getDataTrees().getItems().get(0).getRootVertex().getEntity());
        // The new table has only its ID column.
        assertEquals(Arrays.asList("ID"), Editor.columns(s, table(e)));
    }

    @Test
    public void newStructureAndSqlEntitiesWithoutDataTreeFromTheEntitiesFolder() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Node entities = Editor.folder(tc, FolderType.ENTITIES);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Structures"));
        Editor.perform(entities, NewJChemEntityWithoutDataTreeAction.class);
        DFEntity st = entity("Structures");
        // A structure entity's table carries a CD_STRUCTURE column.
        assertTrue(Editor.columns(s, table(st)).contains("CD_STRUCTURE"));
        // The second text is the SQL the entity is based on; its columns are those of the query,
        // here ID only.
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Structure view", "SELECT ID FROM " + table(st)));
        Editor.perform(entities, NewSqlEntityWithoutDataTreeAction.class);
        DFEntity sql = entity("Structure view");
        assertEquals(Arrays.asList("ID"), Editor.columns(s, table(sql)));
        Editor.child(entities, "Structure view");
        // Both without-data-tree actions leave the schema with no data tree.
        assertTrue(s.schema.getDataTrees().getItems().isEmpty());
    }

    @Test
    public void newCartridgeAndWebServiceEntitiesFromTheSchemasPopup() throws Exception {
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Cart"));
        Editor.perform(s.dataObject.getNodeDelegate(), NewStandardCartridgeEntityAction.class);
        assertEquals(Arrays.asList("ID"), Editor.columns(s, table(entity("Cart"))));
        // Waiting for the data tree and a free lock lets the web-service action start only after
        // the cartridge entity's job has ended.
        Editor.waitFor(() -> s.schema.getDataTrees().getItems().size() == 1 && !s.schema.getLockable().isLocked(), "its data tree");
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Service"));
        Editor.perform(s.dataObject.getNodeDelegate(), NewWSEntityAction.class);
        assertEquals(Arrays.asList("ID"), Editor.columns(s, table(entity("Service"))));
    }

    @Test
    public void pivotEntityFromTheEntitiesFolderAndItsRefreshShowsNewColumns() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Pivot"));
        Editor.perform(Editor.folder(tc, FolderType.ENTITIES), NewPivotEntityWithoutDataTreeAction.class);
        DFEntity e = entity("Pivot");
        // The column is added straight in the database, so only the refresh can turn it into a
        // field.
        Editor.sql(s, "ALTER TABLE " + table(e) + " ADD COLUMN P1 INTEGER");
        Editor.perform(entityNode(tc, "Pivot"), RefreshPivotEntityAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("P1") != null && !s.schema.getLockable().isLocked(), "field of the new column");
        // The new field is named after its column.
        assertEquals("P1", column(e.getFields().findItemByName("P1")));
    }

    private DFEntity standardEntity(String name) {
        DFEntity[] made = new DFEntity[1];
        s.withLock(env -> {
            // The first new type with a DB capability and with neither JChem nor SQL capabilities;
            // it is created under the schema lock without any dialog.
            DFNewType<DFEntity> nt = DIFUtilities.findAllAppropriateNewTypes(s.schema.getEntities().getNewTypes(), false,
                    new Class[]{DBEntityCapability.class}, new Class[]{JChemEntityCapability.class, SqlEntityCapability.class}).get(0);
            ((DFNewTypeWellKnownOptions.SingleDFItem) nt.getOptions()).setNewDFItemNameSafe(name);
            // create returns the items it made; the first is the entity.
            made[0] = nt.create(env).iterator().next();
        });
        return made[0];
    }

    private DFField textField(DFEntity e, String name) {
        DFField[] made = new DFField[1];
        // A text field of length 50, made under the lock without a dialog.
        s.withLock(env -> made[0] = DFFields.createTextField(e, name, null, 50, env));
        return made[0];
    }

    private Node entityNode(SchemaEditorTopComponent tc, String name) throws Exception {
        return Editor.child(Editor.folder(tc, FolderType.ENTITIES), name);
    }

    private static String column(DFField f) {
        // The field's first DB column, upper-cased to match the names Editor.columns returns.
        return DIFUtilities.findCapability(f, DBFieldCapability.class).getColumns().get(0).getColumnName().toUpperCase();
    }

    @Test
    public void aTableMadeOutsideIsPromotedToAnEntity() throws Exception {
        Editor.sql(s, "CREATE TABLE EXT (PK INTEGER NOT NULL PRIMARY KEY, LABEL VARCHAR(20))");
        SchemaEditorTopComponent tc = Editor.open(s);
        // The table made outside shows in the tables folder under its upper-case name.
        Node table = Editor.child(Editor.folder(tc, FolderType.TABLES), "EXT");
        Editor.answerWizard(wd -> Editor.fill(wd, null, "External"));
        Editor.perform(table, PromoteToEntityAction.class);
        DFEntity e = entity("External");
        assertEquals("EXT", table(e).toUpperCase());
        // The table's primary key column becomes the entity's id field.
        assertEquals("PK", column(e.getIdField()));
    }

    @Test
    public void newTextFieldFromTheEntityAddsItsColumn() throws Exception {
        DFEntity e = standardEntity("Compounds");
        SchemaEditorTopComponent tc = Editor.open(s);
        // "Text" picks the field type by its shown name, and "Name" fills the name box.
        Editor.answerWizard(wd -> Editor.fill(wd, "Text", "Name"));
        Editor.perform(entityNode(tc, "Compounds"), NewDFFieldStdAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("Name") != null, "field Name");
        // The new field's column exists in the entity's table.
        assertTrue(Editor.columns(s, table(e)).contains(column(e.getFields().findItemByName("Name"))));
    }

    @Test
    public void chemicalTermsFieldAndAnExistingColumnAsField() throws Exception {
        DFEntity e = standardEntity("Compounds");
        SchemaEditorTopComponent tc = Editor.open(s);
        Editor.child(Editor.folder(tc, FolderType.TABLES), table(e)); // the editor has read the table
        Editor.sql(s, "ALTER TABLE " + table(e) + " ADD COLUMN NOTE VARCHAR(40)"); // a column made outside meanwhile
        // The second text names the existing column to use, so no column is created.
        Editor.answerWizard(wd -> Editor.fill(wd, "Text (existing column)", "Note", "NOTE"));
        Editor.perform(entityNode(tc, "Compounds"), ExistingDFFieldStdAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("Note") != null, "field Note");
        assertEquals("NOTE", column(e.getFields().findItemByName("Note")));
        // The second text is the Chemical Terms expression of the new field.
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Twice", "2 * 3"));
        Editor.perform(entityNode(tc, "Compounds"), NewDFFieldChemTermsAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("Twice") != null, "field Twice");
        assertTrue(DFFields.isChemicalTerms(e.getFields().findItemByName("Twice")));
    }

    @Test(timeout = 120_000)
    public void columnsMadeOutsideArePromotedThroughThePromoteColumnsPanel() throws Exception {
        DFEntity e = outsideEntity("CREATE TABLE EXT (PK INTEGER NOT NULL PRIMARY KEY, QTY INTEGER, NOTE VARCHAR(40), SKIP VARCHAR(10))");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node table = Editor.child(Editor.folder(tc, FolderType.TABLES), table(e));
        Editor.answerWizard(wd -> {
            // The promote panel's first JTable lists one row per column of EXT.
            JTable t = Components.all((java.awt.Container) wd.getMessage(), JTable.class).get(0);
            // the user drags the include column to the end: view and model column indexes differ from now on
            t.moveColumn(0, t.getColumnCount() - 1);
            // Each cell is prepared for rendering once, as painting the table would do, before any
            // cell is edited.
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    t.prepareRenderer(t.getCellRenderer(r, c), r, c);
                }
            }
            // The model indexes are converted to view indexes because of the move: INCLUDE was at
            // view 0 and is now last, so a model index used as a view index would reach another
            // column.
            t.setValueAt(false, row(t, "SKIP"), t.convertColumnIndexToView(JTColumn.INCLUDE.ordinal()));
            t.setValueAt("Remark", row(t, "NOTE"), t.convertColumnIndexToView(JTColumn.FIELD_NAME.ordinal()));
            // editCellAt opens the type combo on QTY's row, and the last type whose name starts
            // with "Text" is chosen from it.
            assertTrue(t.editCellAt(row(t, "QTY"), t.convertColumnIndexToView(JTColumn.NEW_TYPE.ordinal())));
            JComboBox<?> types = (JComboBox<?>) t.getEditorComponent();
            for (int i = 0; i < types.getItemCount(); i++) {
                if (((DFNewType<?>) types.getItemAt(i)).getName().startsWith("Text")) {
                    types.setSelectedIndex(i);
                }
            }
            // Stopping the edit commits the chosen type to the model; the check also passes when
            // no edit is open.
            assertTrue(!t.isEditing() || t.getCellEditor().stopCellEditing());
        });
        Editor.perform(table, PromoteMultipleColumnsAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("QTY") != null && e.getFields().findItemByName("Remark") != null
                && !s.schema.getLockable().isLocked(), "promoted fields: " + e.getFields().getItems());
        assertEquals("QTY", column(e.getFields().findItemByName("QTY")));
        assertNotNull(DIFUtilities.findCapability(e.getFields().findItemByName("QTY"), DFFieldTextCapability.class));
        assertEquals("NOTE", column(e.getFields().findItemByName("Remark")));
        assertEquals(3, e.getFields().getItems().size()); // ID, QTY, Remark: SKIP left out
    }

    /** The table EXT made by SQL outside the program, made an entity with its id field only (as PromoteToEntityAction does). */
    private DFEntity outsideEntity(String createTable) throws Exception {
        // Uses the entity name External for the table EXT.
        return outsideEntity(createTable, "External", "EXT");
    }

    /** The table made by SQL outside the program, made the named entity with its id field only. */
    private DFEntity outsideEntity(String createTable, String name, String tableName) throws Exception {
        Editor.sql(s, createTable);
        DFEntity[] made = new DFEntity[1];
        s.withLock(env -> {
            // The first new type meant for adding an existing item, which takes the entity name
            // and the table to wrap.
            DFNewType<DFEntity> nt = s.schema.getEntities().getNewTypes().stream().filter(n -> n.isForAddingExistingItem()).findFirst().get();
            ((DFNewTypeWellKnownOptions.ExistingDBEntity) nt.getOptions()).setNewDFItemName(name);
            ((DFNewTypeWellKnownOptions.ExistingDBEntity) nt.getOptions()).setTableName(new SchemaQualifiedName(null, tableName));
            made[0] = nt.create(env).iterator().next();
        });
        return made[0];
    }

    private static int row(JTable t, String column) {
        for (int r = 0; r < t.getRowCount(); r++) {
            // The row is found through the model's DB field name column, so the view's column
            // order does not matter; callers use the row as a view row, which holds while the
            // table is unsorted.
            if (column.equals(t.getModel().getValueAt(r, JTColumn.DB_FIELD_NAME.ordinal()))) {
                return r;
            }
        }
        throw new AssertionError("no row for " + column);
    }

    @Test(timeout = 120_000)
    public void columnNodesArePromotedTheSelectedOneThroughThePanelTheOtherAlone() throws Exception {
        DFEntity e = outsideEntity("CREATE TABLE EXT (PK INTEGER NOT NULL PRIMARY KEY, A INTEGER, B VARCHAR(10))");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node columns = Editor.childOf(Editor.child(Editor.folder(tc, FolderType.TABLES), table(e)), ColumnsNode.class);
        Node a = Editor.child(columns, "A");
        // The wizard is finished without any change to what it proposes.
        Editor.answerWizard(wd -> { });
        Editor.perform(a, PromoteMultipleColumnsFieldsAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("A") != null && !s.schema.getLockable().isLocked(), "field A");
        // ID plus A: only the selected column node was promoted, not B.
        assertEquals(2, e.getFields().getItems().size());
        // Once A is a field, its single-column promote action becomes disabled.
        Editor.waitFor(() -> !Editor.popup(a, PromoteColumnAction.class).isEnabled(), "A no longer promotable");
        Editor.answerWizard(wd -> { });
        Editor.perform(Editor.child(columns, "B"), PromoteColumnAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("B") != null, "field B");
        assertEquals("B", column(e.getFields().findItemByName("B")));
        assertEquals("A", column(e.getFields().findItemByName("A")));
    }

    @Test
    public void renameAnEntityAndRefuseAnInvalidName() throws Exception {
        DFEntity e = standardEntity("Compounds");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node node = entityNode(tc, "Compounds");
        // Renaming the entity's node renames the entity.
        java.awt.EventQueue.invokeAndWait(() -> node.setName("Molecules"));
        Editor.waitFor(() -> "Molecules".equals(e.getName()) && !s.schema.getLockable().isLocked(), "renamed");
        // A blank name is refused with an error dialog, which RecordingDialogDisplayer records.
        java.awt.EventQueue.invokeAndWait(() -> node.setName("  "));
        Editor.waitFor(() -> !RecordingDialogDisplayer.SHOWN.isEmpty(), "error for a blank name");
        // The expected message is the one the default validator gives for a blank name; being
        // non-null proves the name is invalid.
        String expected = DBNameUtils.DefaultValidator.forItem(e).validate("  ");
        assertNotNull(expected);
        assertEquals(expected, RecordingDialogDisplayer.SHOWN.get(0).getMessage());
        // The refused rename leaves the earlier name in place.
        assertEquals("Molecules", e.getName());
    }

    @Test
    public void renameAFieldFromTheDataMenuOnTheGridsSelectedColumn() throws Exception {
        DFEntity e = standardEntity("Compounds");
        DFField f = textField(e, "Name");
        // One row is inserted, so the grid has a cell to select.
        Editor.sql(s, "INSERT INTO " + table(e) + " (ID, " + column(f) + ") VALUES (1, 'a')");
        DFView[] view = new DFView[1];
        // A data tree rooted at the entity and a grid view on it are made directly under the lock.
        s.withLock(env -> view[0] = DFViewsUtils.createViewForDataTree(DFDataTrees.createDataTree(e, "Compounds", env), "Grid", env));
        AbstractViewTopComponent tc = Editor.openView(view[0]);
        javax.swing.JTable grid = Components.all(tc, javax.swing.JTable.class).get(0);
        Editor.waitFor(() -> grid.getRowCount() == 1, "row shown");
        // Selecting a cell in the Name column is what the rename action is expected to act on.
        java.awt.EventQueue.invokeAndWait(() -> grid.changeSelection(0, grid.getColumn("Name").getModelIndex(), false, false));
        // The rename prompt is an InputLine: the new name is typed in and OK is pressed.
        RecordingDialogDisplayer.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText("Label");
            return NotifyDescriptor.OK_OPTION;
        };
        // The action comes from the layer's Data actions and is bound to the window's activated
        // nodes, as the Data menu binds it.
        javax.swing.Action a = ((ContextAwareAction) FileUtil.getConfigObject("Actions/Data/com-im-ijc-core-api-actions-RenameDFFieldAction.instance",
                javax.swing.Action.class)).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes()));
        // The action becomes enabled only once the selection has reached the activated nodes.
        Editor.waitFor(a::isEnabled, "rename enabled");
        java.awt.EventQueue.invokeAndWait(() -> a.actionPerformed(new java.awt.event.ActionEvent(tc, 0, "")));
        Editor.waitFor(() -> "Label".equals(f.getName()), "field renamed");
    }

    @Test
    public void deleteAFieldWithItsColumn() throws Exception {
        DFEntity e = standardEntity("Compounds");
        DFField f = textField(e, "Name");
        String col = column(f);
        SchemaEditorTopComponent tc = Editor.open(s);
        Node field = Editor.child(Editor.childOf(entityNode(tc, "Compounds"), FieldsNode.class), "Name");
        // Every check box of the confirmation is ticked; the column drop checked below is expected
        // to follow from that.
        Editor.pressFirstOption(true);
        Editor.perform(field, DeleteDFFieldSimpleAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("Name") == null, "field deleted");
        // A query that fails counts as not yet dropped, so the poll goes on.
        Editor.waitFor(() -> { try { return !Editor.columns(s, table(e)).contains(col); } catch (Exception x) { return false; } }, "column dropped");
    }

    @Test
    public void deleteAnEntityWithItsTable() throws Exception {
        DFEntity e = standardEntity("Compounds");
        String t = table(e);
        SchemaEditorTopComponent tc = Editor.open(s);
        Editor.pressFirstOption(true);
        Editor.perform(entityNode(tc, "Compounds"), DeleteDFEntityAction.class);
        Editor.waitFor(() -> s.schema.getEntities().getItems().isEmpty(), "entity deleted");
        // columns() returns an empty list once the table no longer exists.
        Editor.waitFor(() -> { try { return Editor.columns(s, t).isEmpty(); } catch (Exception x) { return false; } }, "table dropped");
    }

    @Test(timeout = 120_000)
    public void convertATextFieldToIntegerCopiesItsValues() throws Exception {
        DFEntity e = standardEntity("Compounds");
        String src = column(textField(e, "Num"));
        // '12' can become an integer and 'x' cannot; the new column is expected to hold 12 and
        // NULL.
        Editor.sql(s, "INSERT INTO " + table(e) + " (ID, " + src + ") VALUES (1, '12'), (2, 'x')");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node field = Editor.child(Editor.childOf(entityNode(tc, "Compounds"), FieldsNode.class), "Num");
        WizardDescriptor[] shown = new WizardDescriptor[1];
        // The conversion wizard is handled by hand: after fill, Next is clicked and FINISH_OPTION
        // is returned to the action instead of clicking Finish.
        RecordingDialogDisplayer.answer = d -> {
            shown[0] = (WizardDescriptor) d;
            Editor.initialize(shown[0]);
            Editor.fill(shown[0], "Integer", "Count");
            shown[0].doNextClick();
            return WizardDescriptor.FINISH_OPTION;
        };
        Editor.perform(field, ConvertFieldTypeAction.class);
        Editor.waitFor(() -> e.getFields().findItemByName("Count") != null, "field Count");
        String dst = column(e.getFields().findItemByName("Count"));
        // Ordered by ID, so row 1 comes first: '12' gives "12" and 'x' gives null.
        Editor.waitFor(() -> holds(() -> Editor.values(s, "SELECT " + dst + " FROM " + table(e) + " ORDER BY ID")
                .equals(Arrays.asList("12", null))), "values converted");
    }

    @Test
    public void reorderFieldsAfterSwitchingSortingOff() throws Exception {
        DFEntity e = standardEntity("Compounds");
        textField(e, "A");
        textField(e, "B");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node fields = Editor.childOf(entityNode(tc, "Compounds"), FieldsNode.class);
        // Waiting for B makes sure all three field nodes exist before the reorder.
        Editor.child(fields, "B");
        Index index = fields.getLookup().lookup(Index.class);
        // YES answers the question that the first reorder raises while sorting is on.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION;
        java.awt.EventQueue.invokeAndWait(() -> index.reorder(new int[]{2, 1, 0}));
        // Exactly one question was shown.
        assertEquals(1, RecordingDialogDisplayer.SHOWN.size());
        // The first reorder switched sorting off instead of moving anything, so the stored order,
        // ID first, is shown.
        Editor.waitFor(() -> fields.getChildren().getNodes(true)[0].getDisplayName().equals("ID"), "stored order shown");
        // Index.reorder puts node i at position perm[i]: from ID, A, B, ID goes to 1, A to 2 and B
        // to 0, giving B, ID, A.
        java.awt.EventQueue.invokeAndWait(() -> index.reorder(new int[]{1, 2, 0}));
        Editor.waitFor(() -> e.getFields().getItems().get(0).getName().equals("B"), "B first: " + e.getFields().getItems());
        assertEquals("ID", e.getFields().getItems().get(1).getName());
    }

    @Test
    public void fieldsAreShownAlphabeticallyUntilTheUserSwitchesSortingOff() throws Exception {
        DFEntity e = standardEntity("Compounds");
        textField(e, "Zeta");
        textField(e, "Alpha");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node fields = Editor.childOf(entityNode(tc, "Compounds"), FieldsNode.class);
        Editor.child(fields, "Alpha");
        // Shown alphabetically as Alpha, ID, Zeta, while the stored order is ID, Zeta, Alpha.
        assertEquals(Arrays.asList("Alpha", "ID", "Zeta"), names(fields));
        // NO declines switching sorting off.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.NO_OPTION;
        Index index = fields.getLookup().lookup(Index.class);
        // The permutation {1, 0, 2} would swap the first two nodes, but after NO nothing moves.
        java.awt.EventQueue.invokeAndWait(() -> index.reorder(new int[]{1, 0, 2}));
        assertEquals(SchemaItemSort.SortType.ALPHABETICALLY, SchemaItemSort.getSchemaItemSort(s.schema).getSortType());
        // The stored order is untouched: Zeta is still second.
        assertEquals("Zeta", e.getFields().getItems().get(1).getName());
    }

    private static List<String> names(Node parent) {
        List<String> names = new ArrayList<>();
        for (Node n : parent.getChildren().getNodes(true)) {
            names.add(n.getDisplayName());
        }
        return names;
    }

    /**
     * Any exception, such as a query running while a drop is under way, counts as false so waitFor
     * keeps polling.
     */
    private boolean holds(java.util.concurrent.Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void manyToManyRelationshipGetsItsJoinTable() throws Exception {
        standardEntity("A");
        standardEntity("B");
        SchemaEditorTopComponent tc = Editor.open(s);
        Editor.answerWizard(wd -> Editor.fillRelationship(wd, DFRelationship.Type.MANY_TO_MANY, "a to b"));
        Editor.perform(entityNode(tc, "A"), NewDFRelationshipAction.class);
        Editor.waitFor(() -> s.schema.getRelationships().getItems().size() == 1, "relationship");
        DFRelationship r = s.schema.getRelationships().getItems().get(0);
        // The join table named by the many-to-many capability is expected to carry two foreign
        // keys, one per entity.
        String join = DIFUtilities.findCapability(r, DBRelationshipMtoN.class).getJoinTableName();
        assertEquals(2, Editor.foreignKeys(s, join).size());
    }

    @Test
    public void simpleAndOneToOneRelationshipsFromTheEntityGetTheirForeignKeys() throws Exception {
        DFEntity a = standardEntity("A");
        DFEntity b = standardEntity("B");
        SchemaEditorTopComponent tc = Editor.open(s);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "a to b"));
        Editor.perform(entityNode(tc, "A"), SimpleRelationshipAction.class);
        Editor.waitFor(() -> s.schema.getRelationships().findItemByName("a to b") != null, "simple relationship");
        Editor.answerWizard(wd -> Editor.fill(wd, null, "b to a"));
        Editor.perform(entityNode(tc, "B"), SimpleOneToOneRelationshipAction.class);
        Editor.waitFor(() -> s.schema.getRelationships().findItemByName("b to a") != null, "one-to-one relationship");
        assertEquals(DFRelationship.Type.MANY_TO_ONE, s.schema.getRelationships().findItemByName("a to b").getRelationshipType());
        assertEquals(DFRelationship.Type.ONE_TO_ONE, s.schema.getRelationships().findItemByName("b to a").getRelationshipType());
        // Each relationship puts one foreign key into the table of the entity it was made from.
        assertEquals(1, Editor.foreignKeys(s, table(a)).size());
        assertEquals(1, Editor.foreignKeys(s, table(b)).size());
    }

    @Test
    public void foreignKeyMadeOutsideIsPromotedAndTheRelationshipIsDeleted() throws Exception {
        DFEntity a = standardEntity("A");
        // BT references A's table through FK_B_A; B is made from BT with its id field only.
        DFEntity b = outsideEntity("CREATE TABLE BT (ID INTEGER NOT NULL PRIMARY KEY, AID INTEGER, CONSTRAINT FK_B_A FOREIGN KEY (AID) REFERENCES "
                + table(a) + "(ID))", "B", "BT");
        s.withLock(env -> {
            // Makes AID a field of B through the first existing-column new type whose name starts
            // with "Integer".
            DFNewType<DFField> nt = b.getFields().getNewTypes().stream().filter(n -> n.isForAddingExistingItem()
                    && n.getName().startsWith("Integer")).findFirst().get();
            ((DFNewTypeWellKnownOptions.ExistingDBField) nt.getOptions()).setNewDFItemName("AID");
            ((DFNewTypeWellKnownOptions.ExistingDBField) nt.getOptions()).setColumnNames(new String[]{"AID"});
            nt.create(env);
        });
        SchemaEditorTopComponent tc = Editor.open(s);
        Node table = Editor.child(Editor.folder(tc, FolderType.TABLES), table(b));
        // The node for BT holds a foreign-keys parent, which holds the key's node.
        Node fk = Editor.childOf(Editor.childOf(table, ForeignKeysParent.class), ForeignKeyNode.class);
        Editor.answerWizard(wd -> { });
        Editor.perform(fk, PromoteToRelationshipAction.class);
        Editor.waitFor(() -> s.schema.getRelationships().getItems().size() == 1, "relationship from the key");
        Node rel = Editor.childOf(Editor.childOf(entityNode(tc, "B"), RelationshipParentNode.class), RelationshipNode.class);
        Editor.pressFirstOption(true);
        Editor.perform(rel, DeleteDFRelationshipAction.class);
        Editor.waitFor(() -> s.schema.getRelationships().getItems().isEmpty(), "relationship deleted");
        // Deleting with the boxes ticked also drops the key in the database.
        Editor.waitFor(() -> holds(() -> Editor.foreignKeys(s, table(b)).isEmpty()), "foreign key dropped");
    }

    @Test
    public void indexIsCreatedRebuiltAndDropped() throws Exception {
        DFEntity e = standardEntity("Compounds");
        textField(e, "Name");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node field = Editor.child(Editor.childOf(entityNode(tc, "Compounds"), FieldsNode.class), "Name");
        // The count before the new index, since the table may already have some.
        int before = Editor.indexes(s, table(e)).size();
        Editor.answerWizard(wd -> { });
        Editor.perform(field, NewIndexAction.class);
        // The index must exist and the lock be free before the tree is read.
        Editor.waitFor(() -> holds(() -> Editor.indexes(s, table(e)).size() == before + 1) && !s.schema.getLockable().isLocked(), "index created");
        Node table = Editor.child(Editor.folder(tc, FolderType.TABLES), table(e));
        Node index = null;
        Node indexes = Editor.childOf(table, IndexChildren.Parent.class);
        Editor.waitFor(() -> indexes.getChildren().getNodesCount(true) == before + 1, "index nodes");
        for (Node n : indexes.getChildren().getNodes(true)) {
            // The new index is the node whose display name contains NAME; the last such node is
            // kept.
            if (n.getDisplayName().toUpperCase().contains("NAME")) {
                index = n;
            }
        }
        Editor.perform(index, RebuildIndexAction.class);
        Editor.waitFor(() -> !s.schema.getLockable().isLocked(), "index rebuilt");
        assertEquals(before + 1, Editor.indexes(s, table(e)).size());
        // The delete confirmation is answered YES.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION;
        Editor.perform(index, DeleteIndexAction.class);
        Editor.waitFor(() -> holds(() -> Editor.indexes(s, table(e)).size() == before), "index dropped");
        Editor.waitFor(() -> !s.schema.getLockable().isLocked(), "delete finished");
    }

    @Test
    public void dropAnUnusedTable() throws Exception {
        Editor.sql(s, "CREATE TABLE OLDT (PK INTEGER NOT NULL PRIMARY KEY)");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node tables = Editor.folder(tc, FolderType.TABLES);
        Node table = Editor.child(tables, "OLDT");
        assertEquals(Arrays.asList("OLDT"), names(tables)); // not the schema's own tables, whose drop would destroy it
        // null leaves the confirmation's check boxes as they are.
        Editor.pressFirstOption(null);
        Editor.perform(table, DropSchemaTableAction.class);
        Editor.waitFor(() -> holds(() -> Editor.columns(s, "OLDT").isEmpty()), "table dropped");
    }

    @Test
    public void theTableOfAnEntityJumpsToTheEntity() throws Exception {
        DFEntity e = standardEntity("Compounds");
        SchemaEditorTopComponent tc = Editor.open(s);
        Node table = Editor.child(Editor.folder(tc, FolderType.TABLES), table(e));
        // Waits until the table's columns node holds a field node before jumping.
        Editor.childOf(Editor.childOf(table, ColumnsNode.class), SchemaFieldNode.class);
        Editor.perform(table, SelectEntityAction.class);
        Editor.waitFor(() -> {
            Node[] sel = Editor.panel(tc).getExplorerManager().getSelectedNodes();
            // The selection must be a single node carrying the entity's cookie, and not the table
            // node itself.
            return sel.length == 1 && sel[0].getLookup().lookup(EntityCookie.class) != null
                    && e.equals(sel[0].getLookup().lookup(EntityCookie.class).getItem()) && !(sel[0] instanceof SchemaTableNode);
        }, "entity selected");
    }

    @Test
    public void everyPropertyPageShowsTheSchema() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Node props = Editor.panel(tc).getExplorerManager().getRootContext().getChildren().getNodes(true)[1];
        Editor.waitFor(() -> props.getChildren().getNodesCount(true) == SchemaPropsRootNode.PropType.values().length, "pages");
        for (Node page : props.getChildren().getNodes(true)) {
            java.awt.Component[] c = new java.awt.Component[1];
            // getCustomizer is called on the AWT thread; every page must have one.
            java.awt.EventQueue.invokeAndWait(() -> c[0] = page.getCustomizer());
            assertNotNull(page.getDisplayName(), c[0]);
        }
        Node misc = SchemaPropsRootNode.class.cast(props).getChildNode(SchemaPropsRootNode.PropType.EXTRA_PROP);
        // Opens the EXTRA_PROP page in the editor and returns the editor that hosts its
        // customizer.
        DFCustomizerEditor host = Components.page(tc, Editor.panel(tc).getExplorerManager(), misc);
        DFCustomizer page = Components.field(host, "customizer");
        XAttributeCapability x = DIFUtilities.findCapability(s.schema, XAttributeCapability.class);
        // ticked only: the timeout the field shows is stored
        java.awt.EventQueue.invokeAndWait(Components.<javax.swing.JCheckBox>field(page, "checkBoxQueryTimeout")::doClick);
        java.awt.EventQueue.invokeAndWait(Components.<javax.swing.JButton>field(host, "applyButton")::doClick);
        // With only the box ticked and applied, the test expects "600" to be stored.
        Editor.waitFor(() -> "600".equals(x.getXAttribute("XATTR_SCHEMA_QUERY_TIMEOUT")) && !s.schema.getLockable().isLocked(), "default timeout applied");
        // Setting 30 and applying again stores "30".
        java.awt.EventQueue.invokeAndWait(() -> Components.<javax.swing.JFormattedTextField>field(page, "txtQueryTimeout").setValue(30));
        java.awt.EventQueue.invokeAndWait(Components.<javax.swing.JButton>field(host, "applyButton")::doClick);
        Editor.waitFor(() -> "30".equals(x.getXAttribute("XATTR_SCHEMA_QUERY_TIMEOUT")) && !s.schema.getLockable().isLocked(), "timeout applied");
    }

    @Test(timeout = 180_000)
    public void chemicalTermsAndCalculatedFieldsAreEvaluatedOnRead() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Node entities = Editor.folder(tc, FolderType.ENTITIES);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Structures"));
        Editor.perform(entities, NewJChemEntityWithoutDataTreeAction.class);
        Editor.waitFor(() -> s.schema.getEntities().findItemByName("Structures") != null, "entity");
        DFEntity e = s.schema.getEntities().findItemByName("Structures");
        Node node = Editor.child(entities, "Structures");
        DFField mass = field(e, node, NewDFFieldChemTermsAction.class, "Mass", "mass() + 2 * 1");
        // a field named after an SQL word ("Unknown") gets a column the database takes
        DFField bad = field(e, node, NewDFFieldChemTermsAction.class, "Unknown", "noSuchFunction()");
        DFField twice = field(e, node, NewDFFieldCalculatedAction.class, "Twice", "ID * 2");
        String table = DIFUtilities.findCapability(e, DBEntityCapability.class).getTableName();
        // ID 7 with the structure CCO is inserted straight into the table; the data provider below
        // is expected to compute the other fields when it reads the row.
        Editor.sql(s, "INSERT INTO " + table + " (ID, CD_STRUCTURE) VALUES (7, 'CCO')");

        // getData with a one-ID list returns rows keyed by ID, and a row's values are keyed by
        // field ID.
        Map<String, Object> row = s.schema.getDataProvider().getEntityDataProvider(e).getData(List.of(7), null).get(7);
        // 46.07 + 2 * 1 = 48.07, compared within 0.01.
        assertEquals(48.07, (Double) row.get(mass.getId()), 0.01); // ethanol 46.07
        // ID * 2 = 7 * 2 = 14.0, read back as a Double.
        assertEquals(14.0, row.get(twice.getId()));
        // The unknown function gives null for its field without failing the rest of the row.
        assertNull(row.get(bad.getId()));
    }

    private static DFField field(DFEntity e, Node entity, Class<?> action, String name, String expression) throws Exception {
        Editor.answerWizard(wd -> Editor.fill(wd, null, name, expression));
        Editor.perform(entity, action);
        Editor.waitFor(() -> e.getFields().findItemByName(name) != null, "field " + name);
        return e.getFields().findItemByName(name);
    }

    @Test(timeout = 120_000)
    public void anExtensionFieldMadeFromTheViewsToolbarIsKeptAfterReconnecting() throws Exception {
        DFEntity e = standardEntity("Compounds");
        Editor.sql(s, "INSERT INTO " + table(e) + " (ID) VALUES (1)"); // the grid shows once it has a row
        DFView[] view = new DFView[1];
        s.withLock(env -> view[0] = DFViewsUtils.createViewForDataTree(DFDataTrees.createDataTree(e, "Compounds", env), "Grid", env));
        AbstractViewTopComponent tc = Editor.openView(view[0]);
        // Buttons are found by the start of their tooltip; String.valueOf turns a missing tooltip
        // into "null", so the filter never throws.
        java.util.function.Function<String, javax.swing.AbstractButton> button = tip -> Components.all(tc, javax.swing.AbstractButton.class)
                .stream().filter(b -> String.valueOf(b.getToolTipText()).startsWith(tip)).findFirst().orElse(null);
        Editor.waitFor(() -> button.apply("Design") != null, "mode buttons");
        java.awt.EventQueue.invokeAndWait(() -> button.apply("Design").doClick()); // the field actions are on the design toolbar
        // The extension-field button is found by the action's name, which its tooltip starts with.
        String name = SystemAction.get(NewDFFieldExtensionAction.class).getName();
        Editor.waitFor(() -> { // the toolbar's actions follow the active window: a late focus event may activate another one
            java.awt.EventQueue.invokeLater(tc::requestActive);
            return button.apply(name) != null && button.apply(name).isEnabled();
        }, "new extension field enabled");
        javax.swing.AbstractButton add = button.apply(name);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Notes"));
        java.awt.EventQueue.invokeAndWait(add::doClick);
        // The extension field's job is awaited through the user lock, not the schema lock.
        Editor.waitFor(() -> e.getFields().findItemByName("Notes") != null && !s.schema.getUserLockable().isLocked(), "extension field");
        // Windows close before the schema, as in tearDown; s is then reconnected from the same
        // project folder, and tearDown closes the new connection.
        java.awt.EventQueue.invokeAndWait(() -> TopComponent.getRegistry().getOpened().forEach(TopComponent::close));
        s.close();
        s = LocalSchema.connect(s.projectDir, "s1");
        DFField notes = s.schema.getEntities().findItemByName("Compounds").getFields().findItemByName("Notes");
        // After reconnecting, the field is still an extension field.
        assertNotNull(DIFUtilities.findCapability(notes, DFFieldExtensionCapability.class));
    }
}
