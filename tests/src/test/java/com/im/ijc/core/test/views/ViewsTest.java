/*
 * Drives a grid view window through the module's registered actions, node actions and window API
 * rather than through clicks, then checks the views, layouts and files that result. The cases
 * cover views made from a data tree's wizard, then duplicated and set to open on start, plus mode
 * switching and saving with and without autosave. A locked view saved as a copy, printing, undo of
 * data and design edits, and a disconnected copy are covered too. Each test keeps its ViewSchema
 * in s for the @After close and polls with waitFor for results that arrive after an action.
 * Dialogs and wizards go to RecordingDialogDisplayer, whose answer a test sets before the action
 * that asks.
 */
package com.im.ijc.core.test.views;

import static com.im.ijc.core.test.Components.awt;
import static com.im.ijc.core.test.Components.perform;
import static com.im.ijc.core.test.Components.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.actions.DuplicateDFViewAction;
import com.im.ijc.core.api.actions.NewDFViewAction;
import com.im.ijc.core.api.actions.OpenOnStartAction;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignModeCookie;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBLockable;
import com.im.ijc.core.test.Components;
import javax.swing.JToggleButton;
import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.api.actions.OpenDisconnectedDFViewAction;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.Action;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.NodeAction;
import org.openide.util.lookup.Lookups;
import java.util.List;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/** View windows made, opened, switched, saved, printed, edited and scripted through the module's code. */
public class ViewsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ninety seconds per test, with the stuck thread's stack reported on a timeout.
     */
    @Rule
    public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.builder()
            .withTimeout(90, java.util.concurrent.TimeUnit.SECONDS).withLookingForStuckThread(true).build();
    private ViewSchema s;

    @After
    public void close() throws Exception {
        if (s != null) {
            s.close();
        }
    }

    /**
     * Looks a child of the data tree node up by name on the event thread; it gives null when none
     * has that name, which the waits below poll on.
     */
    private static Node viewNode(DataTreeNode dtn, String name) throws Exception {
        return awt(() -> {
            for (Node n : dtn.getChildren().getNodes(true)) {
                if (n.getName().equals(name)) {
                    return n;
                }
            }
            return null;
        });
    }

    @Test
    public void newViewFromTheDataTreeDuplicatedOpenedAndSetToOpenOnStart() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        // Plain dialogs get OK. The new-view wizard is set up through its non-public initialize
        // method by reflection, so its panel exists; then its first text field is set to Cards and
        // Finish is clicked. The wizard's resulting value is returned as the answer.
        RecordingDialogDisplayer.answer = d -> {
            if (!(d instanceof WizardDescriptor)) {
                return NotifyDescriptor.OK_OPTION;
            }
            WizardDescriptor wd = (WizardDescriptor) d;
            try {
                Method init = WizardDescriptor.class.getDeclaredMethod("initialize");
                init.setAccessible(true);
                init.invoke(wd);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
            Components.all((java.awt.Container) wd.getMessage(), JTextField.class).get(0).setText("Cards");
            wd.doFinishClick();
            return wd.getValue();
        };
        DataTreeNode dtn = new DataTreeNode(s.tree);
        // NewDFViewAction on the data tree node runs the wizard answered above.
        perform(NewDFViewAction.class, dtn);
        waitFor("view Cards made", () -> s.tree.getViews().findItemByName("Cards") != null);
        DFView cards = s.tree.getViews().findItemByName("Cards");
        // The new view opens in a window of its own, which already shows the three rows.
        AbstractViewTopComponent tc = ViewSchema.opened(cards);
        assertEquals(3, awt(() -> ViewSchema.table(tc).getRowCount()).intValue());
        awt(() -> {
            // Marking the window modified gets the layout stored, so the duplicate below has a
            // configuration to copy.
            tc.markAsModified();
            return null;
        });
        waitFor("layout of Cards saved", () -> cards.getItemContent().getConfiguration() != null);

        waitFor("node of Cards", () -> {
            try {
                return viewNode(dtn, "Cards") != null;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        Node cardsNode = viewNode(dtn, "Cards");
        perform(DuplicateDFViewAction.class, cardsNode);
        // Grid, Cards and the copy make three views, the copy being the last.
        waitFor("copy of Cards", () -> s.tree.getViews().getItems().size() == 3);
        DFView copy = s.tree.getViews().getItems().get(2);
        // The copy's name starts with Cards, and its type and its layout equal those of Cards.
        assertTrue(copy.getName(), copy.getName().startsWith("Cards"));
        assertEquals(cards.getType(), copy.getType());
        waitFor("layout copied", () -> copy.getItemContent().getConfiguration() != null);
        assertEquals(cards.getItemContent().getConfiguration(), copy.getItemContent().getConfiguration());

        // The standard OpenAction on the copy's node opens a window for it.
        perform(org.openide.actions.OpenAction.class, viewNode(dtn, copy.getName()));
        assertNotNull(ViewSchema.opened(copy));

        // Open on start sets the startup window to its URL variant, with a URL that contains the
        // view's id.
        perform(OpenOnStartAction.class, cardsNode);
        assertEquals(StartupWindow.Variant.URL, StartupWindow.getInstance().getPrefered());
        String url = StartupWindow.getInstance().getPreferedUrl();
        assertTrue(url, url.contains(cards.getId()));
    }

    private AbstractViewTopComponent openGrid() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        return s.openGrid();
    }

    /**
     * Runs the action on the event thread, failing at once instead of waiting when it is not
     * enabled.
     */
    private static void run(Action a) throws Exception {
        awt(() -> {
            assertTrue(a + " enabled", a.isEnabled());
            a.actionPerformed(new java.awt.event.ActionEvent(a, 0, ""));
            return null;
        });
    }

    @Test
    public void fourModesSwitchThroughTheModeActions() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // The order DESIGN, QUERY, CODE, BROWSE leaves the previous mode at every step and ends
        // back in browse mode.
        for (ViewMode m : new ViewMode[]{ViewMode.DESIGN, ViewMode.QUERY, ViewMode.CODE, ViewMode.BROWSE}) {
            // Turns the constant's name into the action file's form, e.g. DESIGN gives Design and
            // so DesignModeAction.instance.
            String name = m.name().charAt(0) + m.name().substring(1).toLowerCase(java.util.Locale.ROOT);
            run(FileUtil.getConfigObject("Actions/View/com-im-ijc-core-api-actions-" + name + "ModeAction.instance", Action.class));
            waitFor(m + " mode", () -> tc.getMode() == m);
            // Only the button named after this mode is selected, out of four buttons in its group.
            assertEquals(List.of(ViewMode.class.getName() + "." + m.name()), modeButtons(tc, true));
            assertEquals(4, modeButtons(tc, false).size());
            // The activated node offers a DesignModeCookie only while the window is in design
            // mode.
            boolean design = awt(() -> tc.getActivatedNodes()[0].getLookup().lookup(DesignModeCookie.class) != null);
            assertEquals(m == ViewMode.DESIGN, design);
        }
    }

    /** The mode buttons, all of their group (a narrow toolbar keeps some in its overflow menu). */
    private static List<String> modeButtons(AbstractViewTopComponent tc, boolean selectedOnly) throws Exception {
        // The first toggle button whose name starts with the ViewMode class name leads to its
        // group through its DefaultButtonModel; every member is listed, or only the selected ones,
        // and no such button gives an empty list.
        return awt(() -> {
            List<String> names = new java.util.ArrayList<>();
            for (JToggleButton b : Components.all(tc, JToggleButton.class)) {
                if (b.getName() != null && b.getName().startsWith(ViewMode.class.getName() + ".")) {
                    for (javax.swing.AbstractButton g : java.util.Collections.list(((javax.swing.DefaultButtonModel) b.getModel()).getGroup().getElements())) {
                        if (g.isSelected() || !selectedOnly) {
                            names.add(g.getName());
                        }
                    }
                    return names;
                }
            }
            return names;
        });
    }

    private static void retitle(AbstractViewTopComponent tc, String title) throws Exception {
        // Input lines get the new title and every dialog is answered OK, so the customizer sets
        // the title with nothing shown.
        RecordingDialogDisplayer.answer = d -> {
            if (d instanceof NotifyDescriptor.InputLine) {
                ((NotifyDescriptor.InputLine) d).setInputText(title);
            }
            return NotifyDescriptor.OK_OPTION;
        };
        awt(() -> {
            // The first widget, the grid, is customized through its Customizable lookup, which
            // asks for the title in an input line.
            tc.getWidgets().get(0).getLookup().lookup(IJCWidget.Customizable.class).customizeUISettings();
            return null;
        });
    }

    private static String layout(DFView v) {
        String c = v.getItemContent().getConfiguration();
        // A null configuration becomes empty, so contains checks can be polled before the first
        // save.
        return c == null ? "" : c;
    }

    @Test
    public void layoutSavedAutomaticallyAndWithAutosaveOffOnClose() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        retitle(tc, "First");
        // With autosave on, the title reaches the stored layout with no close or explicit save.
        waitFor("layout saved automatically", () -> layout(s.view).contains("First"));
        // Autosave is a global setting, so finally turns it back on for the other tests.
        AbstractViewTopComponent.setAutoSave(false);
        try {
            retitle(tc, "Second");
            // SHOWN is cleared so that only dialogs raised by the close count; answering YES to
            // the one asked stores the layout.
            RecordingDialogDisplayer.SHOWN.clear();
            RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION;
            assertTrue(awt(() -> tc.close()));
            assertEquals(1, RecordingDialogDisplayer.SHOWN.size());
            assertTrue(layout(s.view), layout(s.view).contains("Second"));
        } finally {
            AbstractViewTopComponent.setAutoSave(true);
        }
    }

    @Test
    public void lockedViewSavedAsACopy() throws Exception {
        s = ViewSchema.create(tmp.newFolder("p"));
        ((DBLockable) DIFUtilities.getLockable(s.view)).setLockedForever(true);
        AbstractViewTopComponent tc = s.open(s.view);
        retitle(tc, "Mine");
        waitFor("copy made", () -> s.tree.getViews().getItems().size() == 2);
        DFView copy = s.tree.getViews().getItems().get(1);
        waitFor("copy holds the layout", () -> layout(copy).contains("Mine"));
        assertTrue(ViewSchema.opened(copy) != tc);
        waitFor("locked view closed", () -> !tc.isOpened());
        assertTrue(!layout(s.view).contains("Mine"));
    }

    @Test
    public void printPreviewShowsThePages() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // The action is looked up in the layer as an Object and cast to NodeAction, so it can be
        // bound to the window's activated nodes.
        Object preview = FileUtil.getConfigObject("Actions/File/com-im-ijc-core-api-actions-PrintPreviewAction.instance", Object.class);
        run(awt(() -> ((NodeAction) preview).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes()))));
        // The preview arrives as a recorded dialog whose message must hold at least one label.
        waitFor("preview shown", () -> !RecordingDialogDisplayer.SHOWN.isEmpty());
        java.awt.Container pages = (java.awt.Container) RecordingDialogDisplayer.SHOWN.get(0).getMessage();
        assertTrue(!Components.all(pages, javax.swing.JLabel.class).isEmpty());
    }

    @Test
    public void printedToAFile() throws Exception {
        // PostScript output starts with %!PS.
        assertTrue(printToFile(openGrid()).startsWith("%!PS"));
    }

    /** Prints the view to a PostScript file through the Print to File action; the file's text. */
    private String printToFile(AbstractViewTopComponent tc) throws Exception {
        java.io.File out = new java.io.File(tmp.getRoot(), "grid.ps");
        // The dialog's message is a JFileChooser; the temp file is selected and OK is returned, so
        // the output goes there.
        RecordingDialogDisplayer.answer = d -> {
            ((javax.swing.JFileChooser) d.getMessage()).setSelectedFile(out);
            return NotifyDescriptor.OK_OPTION;
        };
        Object print = FileUtil.getConfigObject("Actions/File/com-im-ijc-core-api-actions-PrintToFileAction.instance", Object.class);
        run(awt(() -> ((NodeAction) print).createContextAwareInstance(Lookups.fixed((Object[]) tc.getActivatedNodes()))));
        // The file can exist before printing ends, so the wait also needs %%EOF, the PostScript
        // end marker.
        waitFor("file printed", () -> out.isFile() && read(out).contains("%%EOF"));
        return read(out);
    }

    @Test
    public void pageSetupOrientationKeptAndPrinted() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // a PostScript stream service stands in for a printer on the printer job the action asks
        java.awt.print.PrinterJob job = com.im.ijc.core.api.util.IJCCoreUtils.PrintUtilities.getPrinterJob();
        // The first stream factory for printable PostScript gives a print service that writes into
        // memory, so the page dialog runs with no real printer.
        job.setPrintService(javax.print.StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                javax.print.DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(new java.io.ByteArrayOutputStream()));
        Action setup = FileUtil.getConfigObject("Actions/File/com-im-ijc-core-api-actions-PageSetupAction.instance", Action.class);
        // invokeLater is used here rather than awt, so the test goes on while the page dialog is
        // up; the dialog is then found among the showing windows.
        java.awt.EventQueue.invokeLater(() -> setup.actionPerformed(new java.awt.event.ActionEvent(setup, 0, "")));
        AtomicReference<java.awt.Dialog> dialog = new AtomicReference<>();
        waitFor("page dialog", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof java.awt.Dialog && w.isShowing()) {
                    dialog.set((java.awt.Dialog) w);
                }
            }
            return dialog.get() != null;
        });
        awt(() -> {
            // Landscape and OK are clicked by their button text inside the dialog.
            click(dialog.get(), javax.swing.JRadioButton.class, "Landscape");
            click(dialog.get(), javax.swing.JButton.class, "OK");
            return null;
        });
        // The orientation is read back from the print preferences for the same job.
        waitFor("orientation kept", () -> org.openide.text.PrintPreferences.getPageFormat(job).getOrientation() == java.awt.print.PageFormat.LANDSCAPE);
        // a landscape page is drawn turned a quarter: its PostScript matrix is [0 -s s 0 x y]
        String ps = printToFile(tc);
        // The pattern needs zero first and fourth entries followed by concat, e.g. [0.0 -1.0 1.0
        // 0.0 36.0 756.0] concat.
        assertTrue("landscape page", java.util.regex.Pattern.compile("\\[0\\.0 -[0-9.]+ [0-9.]+ 0\\.0 [-0-9. ]+\\] concat").matcher(ps).find());
    }

    /**
     * Clicks the first button of that type with exactly that text, and fails with the container's
     * description when none matches.
     */
    private static void click(java.awt.Container c, Class<? extends javax.swing.AbstractButton> type, String text) {
        for (javax.swing.AbstractButton b : Components.all(c, type)) {
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + c);
    }

    private static String read(java.io.File f) {
        try {
            // ISO-8859-1 maps every byte to one char, so binary parts of the PostScript never make
            // the decode fail.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void dataEditUndoneAndRedone() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        awt(() -> {
            // Writes zz into row 0, column 1 through the table model; the wait below finds it as
            // the first stored name.
            ViewSchema.table(tc).getModel().setValueAt("zz", 0, 1);
            return null;
        });
        waitFor("edit stored", () -> "zz".equals(s.names().get(0)));
        // Undo is polled for in a step of its own, after the edit is seen in the database.
        waitFor("undo offered", () -> tc.getUndoRedo().canUndo());
        awt(() -> {
            tc.getUndoRedo().undo();
            return null;
        });
        waitFor("edit undone", () -> "a".equals(s.names().get(0)));
        // The undo is checked both in the database and in the grid, which has to show the old
        // value again.
        waitFor("grid shows the old value", () -> "a".equals(ViewSchema.table(tc).getValueAt(0, 1)));
        waitFor("redo offered", () -> tc.getUndoRedo().canRedo());
        awt(() -> {
            tc.getUndoRedo().redo();
            return null;
        });
        waitFor("edit redone", () -> "zz".equals(s.names().get(0)));
    }

    @Test
    public void designChangeUndoneAndRedone() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        awt(() -> {
            tc.switchToMode(ViewMode.DESIGN);
            return null;
        });
        // Two title changes give two undo steps, so one undo brings back First, not the original
        // title.
        retitle(tc, "First");
        retitle(tc, "Second");
        waitFor("undo offered", () -> tc.getUndoRedo().canUndo());
        awt(() -> {
            tc.getUndoRedo().undo();
            return null;
        });
        waitFor("previous title back", () -> "First".equals(title(tc)));
        waitFor("redo offered", () -> tc.getUndoRedo().canRedo());
        awt(() -> {
            tc.getUndoRedo().redo();
            return null;
        });
        waitFor("title changed again", () -> "Second".equals(title(tc)));
    }

    private static Object title(AbstractViewTopComponent tc) {
        try {
            // The grid's settings object is what the callers compare with the title strings.
            return awt(() -> tc.getWidgets().get(0).getLookup().lookup(IJCWidget.Customizable.class).getWidgetSettings());
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void viewOpenedOnADisconnectedCopy() throws Exception {
        AbstractViewTopComponent tc = openGrid();
        // The window's first action is expected to open the same view over a disconnected copy of
        // its data.
        Action disconnected = awt(() -> tc.getActions()[0]);
        assertTrue(disconnected instanceof OpenDisconnectedDFViewAction);
        run(disconnected);
        AtomicReference<AbstractViewTopComponent> second = new AtomicReference<>();
        waitFor("second window", () -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                // Any other initialised view window is taken as the new one; it must show the same
                // view over a result set of its own.
                if (x instanceof AbstractViewTopComponent && x != tc && ((AbstractViewTopComponent) x).getMode() != null) {
                    second.set((AbstractViewTopComponent) x);
                }
            }
            return second.get() != null;
        });
        assertEquals(s.view, second.get().getView());
        assertTrue(second.get().getResultSet() != tc.getResultSet());
        waitFor("copy shows the rows", () -> !Components.all(second.get(), javax.swing.JTable.class).isEmpty()
                && ViewSchema.table(second.get()).getRowCount() == 3);
    }
}
