/*
 * Exercises creating, editing, renaming and deleting data trees in a local schema through the
 * module's actions, wizards and schema editor, driving Swing components as a user would. Each test
 * gets a fresh schema from schema(), which also keeps it in ls so close() shuts it afterwards. A
 * dialog is answered by putting a lambda in RecordingDialogDisplayer.answer before perform runs
 * the action; the lambda receives the descriptor, fills fields, clicks wizard buttons and returns
 * the option taken as the user's choice. Schema changes may finish after the action returns and
 * hold the schema's lock meanwhile, so tests poll with waitFor until the expected item exists and
 * the lockable is unlocked before asserting.
 */
package com.im.ijc.core.test.datatrees;

import static com.im.ijc.core.test.datatrees.TreeSchema.one;
import static com.im.ijc.core.test.Components.perform;
import static com.im.ijc.core.test.Components.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.actions.NewDFDataTreeAction;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.nodes.DataTreeFromEntitySubMenu;
import com.im.ijc.core.nodes.SchemaEditorChildren;
import com.im.df.api.ddl.DFEntity;
import com.im.ijc.core.api.actions.NewVertexAction;
import com.im.ijc.core.edit.datatree.NewEdgePanelWithTree;
import org.openide.explorer.view.CheckableNode;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.actions.NewDFRelationshipAction;
import com.im.ijc.df.impl.db.DBRelationshipNTO;
import javax.swing.JPanel;
import com.im.ijc.core.api.actions.NewDetailEntityAction;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.JdbcAccess;
import com.im.ijc.core.api.actions.DeleteDFDataTreeAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import com.im.ijc.core.api.actions.EditDataTreeAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.ui.SchemaEditorTopComponent;
import org.openide.NotifyDescriptor;
import org.openide.actions.RenameAction;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.ijc.core.edit.datatree.VertexCustomizer;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.dnd.DnDConstants;
import javax.swing.JMenu;
import org.openide.nodes.NodeTransfer;
import org.openide.util.datatransfer.PasteType;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.WizardDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

/** Data trees made, edited and deleted through the module's actions. */
public class DataTreesTest {

    /**
     * Gives each test its own directory for the project, so schemas from different tests never
     * share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Schema of the running test; stays null if the test fails before schema() runs, which is why
     * close() checks it. The rename test replaces it with a reconnected schema so that one is
     * closed instead.
     */
    private LocalSchema ls;

    @After
    public void close() {
        if (ls != null) {
            ls.close();
        }
    }

    /**
     * Calls LocalSchema.services() before creating project folder "p" with schema "s1", and stores
     * the result in ls before wrapping it, so cleanup happens even if later setup fails.
     */
    private TreeSchema schema() throws Exception {
        LocalSchema.services();
        ls = LocalSchema.create(tmp.newFolder("p"), "s1");
        return new TreeSchema(ls);
    }

    /** Waits (on the event thread) until the wizard shows its page, as its dialog does when it opens. */
    private static void waitUntilShown(WizardDescriptor wd) {
        try {
            waitFor("wizard page", () -> wd.getMessage() instanceof Container);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Checks the child entity's box in the edge step of a wizard, as a user does. */
    private static void checkChild(Container wizard, String entity) throws Exception {
        // The edge step's tree may not hold the child node yet when the step opens, so it polls
        // until findChild succeeds and then looks the node up again. The node must be a
        // CheckableNode, or the cast fails.
        ExplorerManager em = one(wizard, NewEdgePanelWithTree.class).getExplorerManager();
        waitFor("edge tree of the new data tree", () -> em.getRootContext().getChildren().findChild(entity) != null);
        Node child = em.getRootContext().getChildren().findChild(entity);
        ((CheckableNode) child).setSelected(true);
    }

    @Test
    public void newDataTreeFromTheSchemaMenuWithAChildEntity() throws Exception {
        TreeSchema s = schema();
        // The lambda runs when the action shows its wizard. Checked exceptions are wrapped because
        // the answer cannot throw them.
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            Container panel = (Container) wd.getMessage();
            try {
                one(panel, JTextField.class).setText("Compound tree");
                TreeSchema.select(panel, s.compounds);
                wd.doNextClick();
                // The next step edits the tree that the first step creates, so it waits until that
                // tree exists and the lock is released before touching the edge step.
                waitFor("tree created", () -> s.ls.schema.getDataTrees().findItemByName("Compound tree") != null
                        && !s.ls.schema.getLockable().isLocked());
                checkChild(panel, "Samples");
                wd.doFinishClick();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            return WizardDescriptor.FINISH_OPTION;
        };
        // Runs the action on the project's node; the answer above drives the whole wizard.
        perform(NewDFDataTreeAction.class, s.ls.dataObject.getNodeDelegate());
        DFDataTree dt = s.ls.schema.getDataTrees().findItemByName("Compound tree");
        // The child edge is added after Finish, so it polls for exactly one edge and a released
        // lock before checking the root and its destination entities.
        waitFor("child entity added", () -> dt.getRootVertex().getEdges().size() == 1 && !s.ls.schema.getLockable().isLocked());
        assertEquals(s.compounds, dt.getRootVertex().getEntity());
        assertEquals(s.samples, dt.getRootVertex().getEdges().get(0).getDestination().getEntity());
    }

    @Test
    public void newDataTreeFromAnEntityAndByDragAndDrop() throws Exception {
        TreeSchema s = schema();
        Node folder = s.editorFolder(SchemaEditorChildren.FolderType.DATA_TREES);
        // the folder's "data tree from entity" submenu: the entity is the root, the user names the tree
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            one((Container) wd.getMessage(), JTextField.class).setText("Samples tree");
            wd.doFinishClick();
            // After doFinishClick the descriptor's value is the option that Finish set, and that
            // value is returned as the answer.
            return wd.getValue();
        };
        // Scans the folder's actions for the entity submenu and takes its popup menu, which lists
        // one item per entity.
        JMenu menu = null;
        for (javax.swing.Action a : folder.getActions(false)) {
            if (a instanceof DataTreeFromEntitySubMenu) {
                menu = (JMenu) ((DataTreeFromEntitySubMenu) a).getPopupPresenter();
            }
        }
        JMenu entities = menu;
        // The click runs on the event thread and invokeAndWait blocks until it has run. The tree
        // itself may be created later, hence the wait below.
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < entities.getItemCount(); i++) {
                if ("Samples".equals(entities.getItem(i).getText())) {
                    entities.getItem(i).doClick();
                }
            }
        });
        waitFor("tree from the entity", () -> s.ls.schema.getDataTrees().findItemByName("Samples tree") != null);
        assertEquals(s.samples, s.ls.schema.getDataTrees().findItemByName("Samples tree").getRootVertex().getEntity());

        // an entity node dropped on the folder makes a tree named after it
        Node entity = TreeSchema.child(s.editorFolder(SchemaEditorChildren.FolderType.ENTITIES), "Compounds");
        // Builds a copy-mode transferable for the entity node and asks the folder how it accepts a
        // copy drop at index -1; paste() carries out the drop as a user's drop would.
        PasteType drop = folder.getDropType(NodeTransfer.transferable(entity, NodeTransfer.DND_COPY), DnDConstants.ACTION_COPY, -1);
        drop.paste();
        waitFor("tree from the drop", () -> s.ls.schema.getDataTrees().findItemByName("Compounds") != null);
        assertEquals(s.compounds, s.ls.schema.getDataTrees().findItemByName("Compounds").getRootVertex().getEntity());
        TreeSchema.child(folder, "Compounds");
    }

    @Test
    public void childEntitiesAddedAndRemovedThroughTheEdgeWizard() throws Exception {
        TreeSchema s = schema();
        // One-element arrays let the lambdas below store a value that the test reads afterwards.
        DFEntity[] batches = new DFEntity[1];
        s.ls.withLock(env -> {
            batches[0] = s.entity("Batches", env);
            s.relationship("batches of compound", batches[0], s.compounds, env);
        });
        DFDataTree dt = s.tree("Compounds", s.compounds);
        // Gives the root an edge along the reverse of s.rel before the wizard opens, so the edge
        // step starts with Samples already checked.
        s.ls.withLock(env -> dt.getRootVertex().addEdge(s.rel.getReverse(), env));
        Node treeNode = TreeSchema.child(s.editorFolder(SchemaEditorChildren.FolderType.DATA_TREES), "Compounds");
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            Container panel = (Container) wd.getMessage();
            try {
                // Worked case: the root starts with one edge, Batches is checked (+1) and Samples
                // unchecked (−1), so the root ends with one edge, to Batches.
                checkChild(panel, "Batches");
                ExplorerManager em = one(panel, NewEdgePanelWithTree.class).getExplorerManager();
                ((CheckableNode) em.getRootContext().getChildren().findChild("Samples")).setSelected(false);
                wd.doFinishClick();
                // Waits inside the answer until the descriptor's value is FINISH_OPTION. This is
                // what orders the edge changes before the assertions below, which do not poll.
                waitFor("edges applied", () -> wd.getValue() == WizardDescriptor.FINISH_OPTION);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            return wd.getValue();
        };
        perform(NewVertexAction.class, treeNode);
        assertEquals(1, dt.getRootVertex().getEdges().size());
        assertEquals(batches[0], dt.getRootVertex().getEdges().get(0).getDestination().getEntity());
        TreeSchema.child(treeNode, "Batches");
    }

    @Test
    public void newRelationshipPutIntoATreeByItsWizardStep() throws Exception {
        TreeSchema s = schema();
        DFEntity[] batches = new DFEntity[1];
        s.ls.withLock(env -> batches[0] = s.entity("Batches", env));
        DFDataTree dt = s.tree("Compounds", s.compounds);
        Node entity = TreeSchema.child(s.editorFolder(SchemaEditorChildren.FolderType.ENTITIES), "Batches");
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            Container panel = (Container) wd.getMessage();
            try {
                // Runs the combo search once; break leaves the loop after the first type.
                for (DFNewType<DFRelationship> nt : s.ls.schema.getRelationships().getNewTypes()) {
                    // the combo holds the action's own list of types: pick its many-to-one entry
                    for (JComboBox<?> c : Components.all(panel, JComboBox.class)) {
                        for (int i = 0; i < c.getItemCount(); i++) {
                            Object item = c.getItemAt(i);
                            // Selects each entry whose options are DBRelationshipNTO with type
                            // MANY_TO_ONE; if several match, the last one stays selected.
                            if (item instanceof DFNewType && ((DFNewType<?>) item).getOptions() instanceof DBRelationshipNTO
                                    && ((DBRelationshipNTO) ((DFNewType<?>) item).getOptions()).getRelType() == DFRelationship.Type.MANY_TO_ONE) {
                                c.setSelectedIndex(i);
                            }
                        }
                    }
                    break;
                }
                one(panel, JTextField.class).setText("batches of compound");
                // Sets Compounds as the relationship's other entity, then Next creates the
                // relationship, which is awaited before the tree step is used.
                TreeSchema.select(panel, s.compounds);
                wd.doNextClick();
                waitFor("relationship created", () -> s.ls.schema.getRelationships().findItemByName("batches of compound") != null
                        && !s.ls.schema.getLockable().isLocked());
                ExplorerManager[] edges = new ExplorerManager[1];
                // Finds the step's edge panel by searching every JPanel for an
                // ExplorerManager.Provider whose root has a Batches child, polling until one
                // appears.
                waitFor("edges of the tree", () -> {
                    for (JPanel p : Components.all(panel, JPanel.class)) {
                        if (p instanceof ExplorerManager.Provider
                                && ((ExplorerManager.Provider) p).getExplorerManager().getRootContext().getChildren().findChild("Batches") != null) {
                            edges[0] = ((ExplorerManager.Provider) p).getExplorerManager();
                            return true;
                        }
                    }
                    return false;
                });
                // Gets the checkable view through the node's lookup instead of casting the node.
                edges[0].getRootContext().getChildren().findChild("Batches").getLookup().lookup(CheckableNode.class).setSelected(true);
                wd.doFinishClick();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            return wd.getValue();
        };
        perform(NewDFRelationshipAction.class, entity);
        // The edge is added after Finish, so it polls for one edge and a released lock.
        waitFor("edge in the tree", () -> dt.getRootVertex().getEdges().size() == 1 && !s.ls.schema.getLockable().isLocked());
        assertEquals(batches[0], dt.getRootVertex().getEdges().get(0).getDestination().getEntity());
    }

    @Test
    public void newDetailEntityAddedToTheTree() throws Exception {
        TreeSchema s = schema();
        DFDataTree dt = s.tree("Compounds", s.compounds);
        Node treeNode = TreeSchema.child(s.editorFolder(SchemaEditorChildren.FolderType.DATA_TREES), "Compounds");
        // The panel class is loaded by name and used only as a type: to find the panel in the
        // wizard and read its entityNameTF field.
        @SuppressWarnings("unchecked")
        Class<JPanel> detailPanel = (Class<JPanel>) Class.forName("com.im.ijc.core.nodes.DetailEntityPanel");
        RecordingDialogDisplayer.answer = d -> {
            WizardDescriptor wd = (WizardDescriptor) d;
            // The whole answer runs on the event thread. It first waits until the wizard's message
            // is a Container, because the panel is read from it.
            TreeSchema.onEdt(() -> {
                waitUntilShown(wd);
                JTextField name = Components.field(one((Container) wd.getMessage(), detailPanel), "entityNameTF");
                name.setText("Tests");
                wd.doFinishClick();
            });
            return wd.getValue();
        };
        perform(NewDetailEntityAction.class, treeNode);
        waitFor("detail entity in the tree", () -> dt.getRootVertex().getEdges().size() == 1 && !s.ls.schema.getLockable().isLocked());
        DFEntity tests = s.ls.schema.getEntities().findItemByName("Tests");
        // The edge's direction carries the relationship. Its destination field belongs to Tests,
        // and the owner's forward source field also belongs to Tests, which puts the foreign key
        // column in the new entity.
        DFRelationship.Direction dir = dt.getRootVertex().getEdges().get(0).getRelationshipDir();
        assertEquals(tests, dir.getDestField().getEntity());
        // one-to-many: the new entity holds the foreign key to the compound
        assertEquals(DFRelationship.Type.ONE_TO_MANY, dir.getType());
        assertEquals(tests, dir.getOwner().getForward().getSrcField().getEntity());
    }

    @Test
    public void deleteDataTreesWithAndWithoutTheirUnsharedEntities() throws Exception {
        TreeSchema s = schema();
        DFEntity[] batches = new DFEntity[1];
        s.ls.withLock(env -> batches[0] = s.entity("Batches", env));
        // Compounds tree uses Compounds and, through its edge, Samples; the Samples tree also uses
        // Samples, and the Batches tree uses only Batches.
        DFDataTree compounds = s.tree("Compounds", s.compounds);
        s.ls.withLock(env -> compounds.getRootVertex().addEdge(s.rel.getReverse(), env));
        s.tree("Samples", s.samples);
        s.tree("Batches", batches[0]);
        Node folder = s.editorFolder(SchemaEditorChildren.FolderType.DATA_TREES);
        // Table names are read before deletion because the entities, and with them their
        // capabilities, are gone afterwards.
        String compoundsTable = table(s.compounds);
        String batchesTable = table(batches[0]);

        // the tree alone: its entity stays
        answerDelete(false);
        // Removes only the tree: the entity is still found under the same instance, and its table
        // is still listed in the database.
        perform(DeleteDFDataTreeAction.class, TreeSchema.child(folder, "Batches"));
        waitFor("Batches tree deleted", () -> s.ls.schema.getDataTrees().findItemByName("Batches") == null
                && !s.ls.schema.getLockable().isLocked());
        assertEquals(batches[0], s.ls.schema.getEntities().findItemByName("Batches"));
        assertTrue(tables(s).contains(batchesTable));

        // with its entities: Compounds goes with its table, Samples stays as the Samples tree uses it
        answerDelete(true);
        perform(DeleteDFDataTreeAction.class, TreeSchema.child(folder, "Compounds"));
        waitFor("Compounds tree deleted", () -> s.ls.schema.getDataTrees().findItemByName("Compounds") == null
                && s.ls.schema.getEntities().findItemByName("Compounds") == null && !s.ls.schema.getLockable().isLocked());
        // Compounds' table is dropped from the database as well as its entity from the schema.
        assertFalse(tables(s).contains(compoundsTable));
        assertEquals(s.samples, s.ls.schema.getEntities().findItemByName("Samples"));
    }

    /** Answers the delete dialog: ticks "delete also the entities" or not, then presses Delete. */
    private static void answerDelete(boolean withEntities) {
        // Every checkbox in the dialog gets the same state, and the first option is returned as
        // the confirming button.
        RecordingDialogDisplayer.answer = d -> {
            Container panel = (Container) d.getMessage();
            for (javax.swing.JCheckBox box : Components.all(panel, javax.swing.JCheckBox.class)) {
                box.setSelected(withEntities);
            }
            return d.getOptions()[0];
        };
    }

    private static String table(DFEntity e) {
        // Upper-cased so it compares with the metadata names, which tables() also upper-cases,
        // whatever case the database stores.
        return DIFUtilities.findCapability(e, DBEntityCapability.class).getTableName().toUpperCase();
    }

    private static List<String> tables(TreeSchema s) throws Exception {
        List<String> names = new ArrayList<>();
        // Reaches the schema's DataSource through JdbcAccess; null catalog, schema and name
        // patterns list every object of type TABLE. Both the connection and the result set close
        // when the block ends.
        try (Connection c = ((JdbcAccess) s.ls.schema).getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME").toUpperCase());
            }
        }
        return names;
    }

    @Test
    public void editTheTreeInTheSchemaEditorAndRenameIt() throws Exception {
        TreeSchema s = schema();
        DFDataTree dt = s.tree("Compounds", s.compounds);
        // The tree's node under the project node, not the schema editor's folder; the action is
        // expected to open the editor and select the tree there.
        Node projectNode = TreeSchema.child(s.ls.dataObject.getNodeDelegate(), "Compounds");
        perform(EditDataTreeAction.class, projectNode);
        ExplorerManager[] em = new ExplorerManager[1];
        // Reads the editor and its selection under Mutex.EVENT so Swing state is read on the event
        // thread. It polls until exactly one node is selected and its DataTreeCookie holds this
        // very tree instance; em[0] keeps the explorer manager for the rename.
        waitFor("tree selected in the schema editor", () -> org.openide.util.Mutex.EVENT.readAccess((org.openide.util.Mutex.Action<Boolean>) () -> {
            SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.ls.schema);
            em[0] = tc == null ? null : tc.getExplorerManager();
            return em[0] != null && em[0].getSelectedNodes().length == 1
                    && em[0].getSelectedNodes()[0].getLookup().lookup(DataTreeCookie.class) != null
                    && em[0].getSelectedNodes()[0].getLookup().lookup(DataTreeCookie.class).getItem() == dt;
        }));
        // Rename asks for the name through an InputLine; the answer fills it and returns OK.
        RecordingDialogDisplayer.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText("Compound data");
            return NotifyDescriptor.OK_OPTION;
        };
        perform(RenameAction.class, em[0].getSelectedNodes()[0]);
        waitFor("renamed", () -> "Compound data".equals(dt.getName()) && !s.ls.schema.getLockable().isLocked());
        // Closes the schema and connects again to the same project, so the assertions read the
        // stored name rather than the in-memory object. ls then holds the new connection for
        // close().
        s.ls.close();
        ls = LocalSchema.connect(s.ls.projectDir, "s1");
        assertEquals(1, ls.schema.getDataTrees().getItems().size());
        assertEquals("Compound data", ls.schema.getDataTrees().getItems().get(0).getName());
    }

    @Test
    public void treePropertiesAppliedADuplicateNameRefusedWithItsMessageAndAChildVertexIsValid() throws Exception {
        TreeSchema s = schema();
        DFDataTree dt = s.tree("Compounds", s.compounds);
        s.tree("Samples", s.samples);
        s.ls.withLock(env -> dt.getRootVertex().addEdge(s.rel.getReverse(), env));
        Node treeNode = TreeSchema.child(s.editorFolder(SchemaEditorChildren.FolderType.DATA_TREES), "Compounds");
        SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.ls.schema);
        // Opens the customizer page of the tree's node; its inner VertexCustomizer and name field
        // are fetched by field name.
        DFCustomizerEditor editor = Components.page(tc, tc.getExplorerManager(), treeNode);
        VertexCustomizer root = Components.field(editor, "customizer");
        JTextField name = Components.field(root, "nameField");
        waitFor("name shown", () -> "Compounds".equals(name.getText()));
        javax.swing.JButton apply = Components.field(editor, "applyButton");
        // "Samples" is the other tree's name, so Apply must turn off and the warning must show the
        // validator's message.
        TreeSchema.onEdt(() -> name.setText("Samples"));
        assertFalse("Apply disabled", apply.isEnabled());
        // The expected text comes from a DefaultValidator for VType.DATATREE over the schema's
        // trees and "Compounds", so the message itself is not written into the test.
        assertEquals(new DBNameUtils.DefaultValidator(DBNameUtils.VType.DATATREE, s.ls.schema.getDataTrees(), "Compounds").validate("Samples"),
                ((javax.swing.JLabel) Components.field(editor, "warningLabel")).getText());
        // Restores the tree's own name and changes description and filter box in one event-thread
        // task, after which Apply is enabled again.
        TreeSchema.onEdt(() -> {
            name.setText("Compounds");
            ((javax.swing.JTextArea) Components.field(root, "description")).setText("all compounds");
            ((javax.swing.JCheckBox) Components.field(root, "filterSearchResultsCB")).setSelected(true);
        });
        assertTrue("Apply enabled", apply.isEnabled());
        TreeSchema.onEdt(apply::doClick);
        waitFor("properties stored", () -> "all compounds".equals(dt.getDescription()) && !s.ls.schema.getLockable().isLocked());
        // The filter checkbox is stored as the tree's "filterSearchResults" extra attribute with
        // the text "true".
        assertEquals("true", DIFUtilities.findCapability(dt, XAttributeCapability.class).getXAttribute("filterSearchResults"));

        // a child vertex (no tree name of its own) can be edited and applied
        Node childNode = TreeSchema.child(treeNode, "Samples");
        VertexCustomizer[] found = new VertexCustomizer[1];
        // getCustomizer runs on the event thread; the result comes out through the one-element
        // array.
        TreeSchema.onEdt(() -> found[0] = (VertexCustomizer) childNode.getCustomizer());
        VertexCustomizer child = found[0];
        // The customizer of a child vertex has no tree name of its own, yet must become valid and
        // report no changes.
        waitFor("child customizer valid", child::isDataValid);
        assertFalse(child.isModified());
    }
}
