/*
 * Drives the view windows of the three-row test schema through the same keys, actions and dialogs
 * a user reaches, and checks the results in the database, in the view's saved configuration or in
 * painted pixels. Each test builds its schema through ViewSchema and keeps it in s so the @After
 * method closes it. Changes that arrive after an action are polled for with waitFor. Dialogs go
 * through RecordingDialogDisplayer: a test sets answer before the action that asks, to fill in and
 * close the dialog, and reads what was asked from SHOWN. Swing state is read and changed through
 * awt.
 */
package com.im.ijc.core.test.views;

import static com.im.ijc.core.test.Components.awt;
import static com.im.ijc.core.test.Components.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.FieldType;
import com.im.df.impl.db.NewTypes;
import com.im.ijc.core.api.actions.BindFieldToWidgetAction;
import com.im.ijc.core.api.actions.ConditionalFormattingAction;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.datatransfer.CopyPasteFieldsConfirmPanel;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.canvas.MassSpectrumCell;
import com.im.ijc.core.canvas.MassSpectrumWidget;
import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.FieldsBrowserTopComponent;
import com.im.ijc.core.views.FormScriptable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.actions.NodeAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;
import org.openide.windows.Mode;
import org.openide.windows.WindowManager;

/** Copy and paste in a view, the fields browser, widget properties and binding, hook scripts, canvas
 * cells and widgets. */
public class ViewsEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Two minutes per test; on a timeout JUnit also reports the stack of the stuck thread, which
     * shows where a wait or an event-thread call hung.
     */
    @Rule
    public Timeout timeout = Timeout.builder().withTimeout(120, TimeUnit.SECONDS).withLookingForStuckThread(true).build();
    private ViewSchema s;

    @After
    public void close() throws Exception {
        // s stays null when a test fails before making its schema, leaving nothing to close.
        if (s != null) {
            s.close();
        }
    }

    private AbstractViewTopComponent openGrid() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        return s.openGrid();
    }

    private static void mode(AbstractViewTopComponent tc, ViewMode m) throws Exception {
        awt(() -> {
            tc.switchToMode(m);
            return null;
        });
    }

    /**
     * A checked exception from awt becomes an AssertionError, so this can be called from inside a
     * waitFor lambda.
     */
    private static boolean enabled(Action a) {
        try {
            return awt(a::isEnabled);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Runs the view's clipboard action (copy-to-clipboard, cut-to-clipboard, paste-from-clipboard) as its key does. */
    private static void key(AbstractViewTopComponent tc, String key) throws Exception {
        // The action is taken from the window's own action map under the key, e.g.
        // copy-to-clipboard, then polled until enabled and performed once with the window as the
        // event source.
        Action a = awt(() -> tc.getActionMap().get(key));
        waitFor(key + " enabled", () -> enabled(a));
        awt(() -> {
            a.actionPerformed(new ActionEvent(tc, 0, key));
            return null;
        });
    }

    /** Runs the global action on the view's selected widget, as its toolbar button does. */
    private static void run(AbstractViewTopComponent tc, Class<? extends NodeAction> type) throws Exception {
        // The context instance is bound to the window's activated nodes as they are at this
        // moment, so the widget or cell must be selected before run is called.
        Action a = awt(() -> SystemAction.get(type).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes())));
        waitFor(type.getSimpleName() + " enabled", () -> enabled(a));
        awt(() -> {
            a.actionPerformed(new ActionEvent(tc, 0, ""));
            return null;
        });
    }

    @Test
    public void widgetsAndCellDataCopiedCutAndPasted() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // In design mode the clipboard keys work on widgets: copying and pasting the grid gives
        // two widgets, and cutting one leaves one.
        mode(tc, ViewMode.DESIGN);
        key(tc, "copy-to-clipboard");
        key(tc, "paste-from-clipboard");
        waitFor("widget pasted", () -> tc.getWidgets().size() == 2);
        key(tc, "cut-to-clipboard");
        waitFor("widget cut", () -> tc.getWidgets().size() == 1);

        // In browse mode the same keys work on cell data: the cell at row 0, column 1 is copied
        // and pasted onto row 2.
        mode(tc, ViewMode.BROWSE);
        awt(() -> {
            ViewSchema.table(tc).changeSelection(0, 1, false, false);
            return null;
        });
        key(tc, "copy-to-clipboard");
        awt(() -> {
            ViewSchema.table(tc).changeSelection(2, 1, false, false);
            return null;
        });
        key(tc, "paste-from-clipboard");
        // names() reads the database rather than the table, so the wait ends only once the pasted
        // value is stored.
        waitFor("cell pasted into the database", () -> "a".equals(s.names().get(2)));
    }

    /** Opens the grid and saves its layout, which a view's copy carries. */
    private void savedGrid() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        awt(() -> {
            // Marking the window modified is what makes the layout get stored; the wait polls
            // until the configuration is no longer null.
            tc.markAsModified();
            return null;
        });
        waitFor("layout saved", () -> s.view.getItemContent().getConfiguration() != null);
    }

    /** A second data tree, over an entity "Books" with a text field "Name". */
    private DFDataTree books(DFField[] name) throws Exception {
        // One-element arrays carry values out of the lambda, which can only capture effectively
        // final locals; name is an out parameter the caller reads as name[0].
        DFDataTree[] tree = new DFDataTree[1];
        s.ls.withLock(env -> {
            DFEntity books = NewTypes.createEntity((DBSchema) s.ls.schema, "Books", null, null);
            name[0] = NewTypes.createField(books, "Name", FieldType.TEXT, null, 50);
            tree[0] = DFDataTrees.createDataTree(books, "Books", env);
        });
        return tree[0];
    }

    /** Copies the view's node and pastes it on the data tree's node, as copy and paste in the project tree do. */
    private void pasteView(DFDataTree dest) throws Exception {
        // The first child of the source data tree's node is its only view, Grid, in the schema
        // savedGrid builds.
        Node source = awt(() -> new DataTreeNode(s.tree).getChildren().getNodes(true)[0]);
        Transferable t = awt(source::clipboardCopy);
        // Exactly one paste type is expected for a view on a data tree node, and its paste makes
        // the copy.
        PasteType[] types = awt(() -> new DataTreeNode(dest).getPasteTypes(t));
        assertEquals(1, types.length);
        awt(types[0]::paste);
    }

    @Test
    public void viewPastedIntoAnotherDataTreeWithItsFieldsMapped() throws Exception {
        savedGrid();
        DFField[] booksName = new DFField[1];
        DFDataTree other = books(booksName);
        pasteView(other);
        // The wait needs the copy's configuration as well as the item, so the assertions below see
        // the stored layout.
        waitFor("view pasted", () -> other.getViews().getItems().size() == 1
                && other.getViews().getItems().get(0).getItemContent().getConfiguration() != null);
        // Pasting into a tree over another entity first asks for the field mapping through this
        // panel.
        assertTrue(RecordingDialogDisplayer.SHOWN.get(0).getMessage() instanceof CopyPasteFieldsConfirmPanel);
        DFView copy = other.getViews().getItems().get(0);
        assertEquals("Grid", copy.getName());
        String config = copy.getItemContent().getConfiguration();
        // After mapping, the copied layout refers to the Books Name field id and no longer to the
        // Things one.
        assertTrue(config, config.contains(booksName[0].getId()));
        assertFalse(config, config.contains(s.name.getId()));
    }

    @Test
    public void viewPasteDeclinedAddsNothingAndIntoItsOwnTreeAsksNothing() throws Exception {
        savedGrid();
        DFDataTree other = books(new DFField[1]);
        // Cancel declines the mapping of the first paste; the second paste, into the source tree,
        // asks nothing, so SHOWN ends up with a single entry.
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.CANCEL_OPTION;
        pasteView(other);
        pasteView(s.tree);
        waitFor("copy in its own tree", () -> s.tree.getViews().getItems().size() == 2
                && s.tree.getViews().getItems().get(1).getItemContent().getConfiguration() != null);
        assertEquals("only the declined field mapping was asked", 1, RecordingDialogDisplayer.SHOWN.size());
        assertTrue(other.getViews().getItems().isEmpty());
        // The copy made in its own tree keeps the layout unchanged.
        assertEquals(s.view.getItemContent().getConfiguration(), s.tree.getViews().getItems().get(1).getItemContent().getConfiguration());
    }

    @Test
    public void fieldsBrowserOpensInDesignMode() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // The core startup installer is found by class name among the Modules/Start runnables and
        // run by hand; get() fails the test when it is not registered.
        Runnable installer = Lookups.forPath("Modules/Start").lookupAll(Runnable.class).stream()
                .filter(r -> r.getClass().getName().equals("com.im.ijc.core.startup.Installer")).findFirst().get();
        installer.run();
        awt(() -> {
            // The window system shows views in its editor area; the dummy one of the tests has none until asked.
            WindowManager wm = WindowManager.getDefault();
            // findMode is asked twice: the existing editor mode is used when there is one, else
            // one is created on the current workspace.
            Mode editor = wm.findMode("editor") != null ? wm.findMode("editor") : wm.getCurrentWorkspace().createMode("editor", "editor", null);
            editor.dockInto(tc);
            // The window is docked and made active before design mode is entered.
            tc.requestActive();
            tc.switchToMode(ViewMode.DESIGN);
            return null;
        });
        FieldsBrowserTopComponent browser = FieldsBrowserTopComponent.getDefault();
        // The browser opens after the switch to design mode and closes after the switch back to
        // browse, and both are polled for.
        waitFor("fields browser opened", browser::isOpened);
        waitFor("browser shows the data tree's fields", () -> {
            try {
                return awt(() -> {
                    Node root = browser.getExplorerManager().getRootContext();
                    // getNodes(true) asks for the children in full before Name is looked up by
                    // node name.
                    return root.getChildren().getNodes(true).length > 0 && root.getChildren().findChild("Name") != null;
                });
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        awt(() -> {
            // The window is made active again before switching back to browse mode.
            tc.requestActive();
            tc.switchToMode(ViewMode.BROWSE);
            return null;
        });
        waitFor("fields browser closed", () -> !browser.isOpened());
    }

    @Test
    public void widgetPropertiesConditionalFormattingAndBindingChanged() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        JTable table = ViewSchema.table(tc);
        mode(tc, ViewMode.DESIGN);
        awt(() -> {
            // Selecting a cell in design mode makes the grid the activated widget that the three
            // widget actions below work on.
            table.changeSelection(0, 1, false, false);
            return null;
        });
        // The properties dialog is an input line; the text given becomes the grid's title, which
        // the wait then finds in the stored configuration.
        RecordingDialogDisplayer.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText("All things");
            return NotifyDescriptor.OK_OPTION;
        };
        run(tc, IJCWidgetPropertiesAction.class);
        waitFor("title saved", () -> String.valueOf(s.view.getItemContent().getConfiguration()).contains("All things"));

        RecordingDialogDisplayer.answer = d -> {
            // Two rules go into the dialog's first text area: a value equal to b gets red and one
            // greater than b gets green; the dialog's first option confirms them.
            Components.all((Container) d.getMessage(), JTextArea.class).get(0).setText("= b #ff0000\n> b #00ff00");
            return d.getOptions()[0];
        };
        run(tc, ConditionalFormattingAction.class);
        awt(() -> {
            // Row 1 holds b and row 2 holds c, so they match the equal and greater rules; row 1,
            // column 0 does not take the red.
            assertEquals(Color.RED, background(table, 1, 1));
            assertEquals(Color.GREEN, background(table, 2, 1));
            assertFalse(Color.RED.equals(background(table, 1, 0)));
            // The selection moves off row 0 first, so the selection colour does not enter the
            // check of row 0, whose a matches no rule.
            table.changeSelection(0, 0, false, false);
            assertEquals("a cell no rule matches", table.getBackground(), background(table, 0, 1));
            return null;
        });

        RecordingDialogDisplayer.answer = d -> {
            // The binding dialog's first list holds field objects; the one identical to s.name is
            // selected, so the grid is bound to Name alone.
            JList<?> fields = Components.all((Container) d.getMessage(), JList.class).get(0);
            for (int i = 0; i < fields.getModel().getSize(); i++) {
                if (fields.getModel().getElementAt(i) == s.name) {
                    fields.setSelectedIndex(i);
                }
            }
            return NotifyDescriptor.OK_OPTION;
        };
        run(tc, BindFieldToWidgetAction.class);
        // With one bound field the grid has one column, and the stored configuration splits into
        // two parts on "<field ", which means exactly one field element.
        waitFor("grid bound to Name only", () -> table.getColumnCount() == 1);
        assertEquals(Collections.singletonList(s.name), tc.getWidgets().get(0).getBoundFields());
        waitFor("binding saved", () -> s.view.getItemContent().getConfiguration().split("<field ").length == 2);
        assertTrue(s.view.getItemContent().getConfiguration().contains(s.name.getId()));

        // the formatting is kept with the view: reopened, the Name column is still coloured
        awt(tc::close);
        // Reopened, the grid's only column is Name, so column 0 of row 1, holding b, must still be
        // red.
        JTable reopened = ViewSchema.table(s.openGrid());
        awt(() -> {
            assertEquals(Color.RED, background(reopened, 1, 0));
            return null;
        });
    }

    private static Color background(JTable t, int row, int column) {
        // Prepares the cell's renderer as the table would for painting, so conditional colours and
        // selection show in its background.
        return t.prepareRenderer(t.getCellRenderer(row, column), row, column).getBackground();
    }

    @Test
    public void hookScriptWrittenInCodeModeRunsBeforeDelete() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // The hook writes to this file, which lets the test see that it ran and what it was given.
        File out = new File(tmp.getRoot(), "hook.txt");
        mode(tc, ViewMode.CODE);
        awt(() -> {
            // The first combo box in code mode lists the scriptables; the form one is picked by
            // matching the display name a FormScriptable gives.
            JComboBox<?> scriptables = Components.all(tc, JComboBox.class).get(0);
            for (int i = 0; i < scriptables.getItemCount(); i++) {
                if (scriptables.getItemAt(i).toString().equals(new FormScriptable("x").getDisplayName())) {
                    scriptables.setSelectedIndex(i);
                }
            }
            // A Groovy closure that writes the number of ids being deleted, e.g. "1 rows" for one
            // selected row, and ends with true; backslashes turn into slashes so the path stays
            // valid inside the quoted literal.
            Components.all(tc, JTextArea.class).get(0).setText("beforeDelete = { e -> new File('"
                    + out.getAbsolutePath().replace("\\", "/") + "').text = e.ids.size() + ' rows'; true }");
            for (JButton b : Components.all(tc, JButton.class)) {
                // Every button whose text starts with Apply is clicked, after which the script is
                // looked for in the stored configuration.
                if (b.getText().startsWith("Apply")) {
                    b.doClick();
                }
            }
            return null;
        });
        waitFor("hook saved with the view", () -> {
            String c = s.view.getItemContent().getConfiguration();
            return c != null && c.contains("beforeDelete");
        });
        mode(tc, ViewMode.BROWSE);
        awt(() -> {
            ViewSchema.table(tc).changeSelection(0, 1, false, false);
            return null;
        });
        run(tc, DeleteRowsAction.class);
        waitFor("hook ran", out::exists);
        assertEquals("1 rows", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // One row was selected for deletion, yet no dialog is recorded and all three rows remain.
        assertTrue("the hook took the delete over", RecordingDialogDisplayer.SHOWN.isEmpty());
        assertEquals(3, s.names().size());
    }

    @Test
    public void spectrumCellAndWidgetPaintedThroughTheirHandlers() throws Exception {
        // The schema is built here rather than through openGrid, so the Spectrum field exists
        // before the grid opens with it as a column.
        s = ViewSchema.create(tmp.newFolder("p"));
        s.ls.withLock(env -> NewTypes.createField(s.things, "Spectrum", FieldType.TEXT, null, 200));
        AbstractViewTopComponent tc = s.openGrid();
        JTable table = ViewSchema.table(tc);
        // The column is found by its header in view order and converted to the model index for
        // setValueAt.
        int column = table.getColumnModel().getColumnIndex("Spectrum");
        awt(() -> {
            table.getModel().setValueAt("240 50", 0, table.convertColumnIndexToModel(column));
            return null;
        });
        // The value is written through the model; the wait reads it back through the table.
        waitFor("spectrum stored", () -> "240 50".equals(table.getValueAt(0, column)));
        mode(tc, ViewMode.DESIGN);
        awt(() -> {
            // Selecting the Spectrum cell makes that column the target of the properties dialog,
            // whose first combo box picks MassSpectrumCell as the handler by class name.
            table.changeSelection(0, column, false, false);
            return null;
        });
        RecordingDialogDisplayer.answer = d -> {
            Components.all((Container) d.getMessage(), JComboBox.class).get(0).setSelectedItem(MassSpectrumCell.class.getName());
            return NotifyDescriptor.OK_OPTION;
        };
        run(tc, IJCWidgetPropertiesAction.class);
        awt(() -> {
            java.awt.Rectangle cell = table.getCellRect(0, column, false);
            // The renderer is painted at the cell's own size and must show red pixels.
            assertTrue("spectrum drawn in the cell", red(table.prepareRenderer(table.getCellRenderer(0, column), 0, column), cell.width, cell.height));
            return null;
        });

        // Adding a canvas widget asks with a combo box as the whole message; the handler is again
        // chosen by class name.
        RecordingDialogDisplayer.answer = d -> {
            ((JComboBox<?>) d.getMessage()).setSelectedItem(MassSpectrumWidget.class.getName());
            return NotifyDescriptor.OK_OPTION;
        };
        awt(() -> {
            Components.all(tc, JButton.class).stream().filter(b -> "Add Canvas Widget".equals(b.getText())).findFirst().get().doClick();
            return null;
        });
        // The canvas widget is the second widget; its browse-mode component is painted straight
        // away at 500 by 300.
        Component canvas = ((IJCWidget.DesignerHandle) tc.getWidgets().get(1)).getBrowseModeComponent();
        assertTrue("spectrum of the selected row drawn", awt(() -> red(canvas, 500, 300)));
        awt(() -> {
            table.changeSelection(1, column, false, false);
            return null;
        });
        // Row 1 has no spectrum, so once the canvas follows the new selection it paints no red.
        waitFor("canvas follows the selected row, which has no spectrum", () -> {
            try {
                return !awt(() -> red(canvas, 500, 300));
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        // Both handler class names have to reach the stored configuration.
        waitFor("handlers kept with the view", () -> String.valueOf(s.view.getItemContent().getConfiguration()).contains(MassSpectrumWidget.class.getName())
                && s.view.getItemContent().getConfiguration().contains(MassSpectrumCell.class.getName()));
    }

    /** Whether the component, painted at that size, shows red (the handlers' spectrum lines). */
    private static boolean red(Component c, int width, int height) {
        // The size is set before painting; every pixel is then compared with pure red, e.g. 500 by
        // 300 checks up to 150000 pixels and stops at the first match.
        c.setSize(width, height);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        c.paint(g);
        g.dispose();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (img.getRGB(x, y) == Color.RED.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }
}
