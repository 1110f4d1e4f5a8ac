/*
 * End-to-end tests of the chemistry features, each on a fresh local schema from ChemSchema in a
 * temporary folder. They cover the Markush enumeration window's three outputs, the R-group display
 * mode, the R-group decomposition table wizard, generating a Markush structure from selected rows,
 * painting of the mass spectrum cell and widget, licence gating, R-group format checks, and the
 * warning for a plain query. Each test keeps its schema in s so that tearDown can close it.
 * Dialogs are answered through RecordingDialogDisplayer.answer, and results are awaited by polling
 * on the event thread.
 */
package com.im.ijc.core.test.chem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chemaxon.jchem.db.TableType;
import chemaxon.license.LicenseManager;
import chemaxon.marvin.beans.MViewPane;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.actions.MarkushEnumAction;
import com.im.ijc.core.api.actions.CreateRGroupTableAction;
import com.im.ijc.core.api.actions.RGroupDecompositionAction;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;
import com.im.ijc.core.api.actions.ShowRGroupAction;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import org.openide.util.actions.SystemAction;
import com.im.ijc.core.api.actions.GenerateMarkushStructureAction;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableWizardIterator;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableWizardPanel0;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import chemaxon.struc.RgMolecule;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.canvas.CanvasCellHandler;
import com.im.ijc.core.api.canvas.CanvasUtils;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.views.IJCWidget;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.test.Components;
import com.im.ijc.stubs.upper.sketch.PlainSketchFactory;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import javax.swing.JButton;
import javax.swing.JList;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.markush.MarkushQueryEnumeratorTopComponent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.windows.TopComponent;

/** Markush enumeration, R-group display / decomposition / table, Markush generation, mass spectrum. */
public class ChemistryJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test; it stays null if a test fails before creating its schema, which is why
     * tearDown checks it.
     */
    private ChemSchema s;

    @Before
    public void setUp() {
        // Registers the recording services and turns the licence on, so every test starts with no
        // recorded dialogs and with OK answers.
        LocalSchema.services();
    }

    @After
    public void tearDown() throws Exception {
        // Top components are closed on the event thread, before the schema is closed, and
        // LocalSchema.close waits for the actions' background jobs to finish.
        EventQueue.invokeAndWait(() -> {
            // Views stay: closing a modified view saves it and waits for the event thread.
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (!(tc instanceof AbstractViewTopComponent)) {
                    tc.close();
                }
            }
        });
        if (s != null) {
            s.local.close();
        }
    }

    static String rgroupMolfile() throws Exception {
        // The molfile sits next to this class; tests store its whole text as the one structure row
        // of a Markush library entity.
        try (InputStream in = ChemistryJobsTest.class.getResourceAsStream("rgroup.mol")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** Waits (up to 30 s) until the check, run on the event thread, holds. */
    static void await(String what, Callable<Boolean> check) throws Exception {
        // Each poll runs the check on the event thread, so it can read Swing state safely. An
        // exception from the check is wrapped and ends the test through invokeAndWait. Polls run
        // every 100 ms, and the timeout message lists the recorded dialogs.
        long end = System.currentTimeMillis() + 30_000;
        AtomicReference<Boolean> ok = new AtomicReference<>(false);
        while (System.currentTimeMillis() < end) {
            EventQueue.invokeAndWait(() -> {
                try {
                    ok.set(check.call());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            if (ok.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what + "; dialogs " + RecordingDialogDisplayer.SHOWN);
    }

    /**
     * Counts only cells holding a non-empty molecule, because the pane can have more cells than
     * results; for example, six filled cells out of eight give 6.
     */
    static int molecules(MViewPane mvp) {
        int n = 0;
        for (int i = 0; i < mvp.getCellCount(); i++) {
            if (mvp.getM(i) != null && !mvp.getM(i).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The output index follows the combo's order as these tests use it: 0 shows results on screen,
     * 1 writes a file, 2 fills a new entity. The enumeration button is then clicked on the event
     * thread.
     */
    private static void enumerate(MarkushQueryEnumeratorTopComponent w, int output) throws Exception {
        EventQueue.invokeAndWait(() -> {
            Components.<JComboBox<?>>field(w, "outputCombo").setSelectedIndex(output);
            Components.<AbstractButton>field(w, "enumerateB").doClick();
        });
    }

    private static String message(String key, int count) {
        // The count is formatted into the bundle text, so the status label can be compared with it
        // exactly.
        return NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, key, count);
    }

    private static String status(MarkushQueryEnumeratorTopComponent w) {
        return Components.<javax.swing.JLabel>field(w, "messageL").getText();
    }

    @Test
    public void markushWindowEnumeratesToScreenFileAndNewEntity() throws Exception {
        // Both licences are turned on so that the enumeration action is enabled and its window
        // opens.
        LicenseManager.setLicensedForTest("Markush Enumeration Plugin", true);
        LicenseManager.setLicensedForTest("Markush Search", true);
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MARKUSH_LIBRARIES.getLegacyCode(), rgroupMolfile());
        AbstractViewTopComponent view = s.open();
        // Row 0, the only row, is selected because the action works on the selected structure.
        ChemSchema.root(view).setSelection(SelectionDescription.create(0), DFEnvironmentRO.DEV_NULL);
        javax.swing.Action action = ChemSchema.action(MarkushEnumAction.class, view);
        await("enabled", action::isEnabled);
        EventQueue.invokeAndWait(() -> action.actionPerformed(new ActionEvent(this, 0, "")));
        AtomicReference<MarkushQueryEnumeratorTopComponent> found = new AtomicReference<>();
        // The window opens asynchronously, so the registry is searched on each poll until it
        // appears.
        await("window", () -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof MarkushQueryEnumeratorTopComponent) {
                    found.set((MarkushQueryEnumeratorTopComponent) tc);
                }
            }
            return found.get() != null;
        });
        MarkushQueryEnumeratorTopComponent w = found.get();
        MViewPane enumMVP = Components.field(w, "enumMVP");
        // all, to the screen
        enumerate(w, 0);
        // Both conditions must hold: the six molecules are on screen and the status shows the
        // completion message for six.
        await("all enumerated", () -> molecules(enumMVP) == 6 && status(w).equals(message("MSG_enum_complete", 6)));
        // a random sample of 4
        EventQueue.invokeAndWait(() -> {
            Components.<AbstractButton>field(w, "randomRadio").doClick();
            Components.<JSpinner>field(w, "maxSpinner").setValue(4);
        });
        enumerate(w, 0);
        await("random sample", () -> molecules(enumMVP) == 4);
        // by query: the user draws a query; the window switches to query mode
        EventQueue.invokeAndWait(() -> Components.<MViewPane>field(w, "queryMVP").setM(0, "Clc1ccccc1"));
        await("query mode", () -> Components.<AbstractButton>field(w, "queryRadio").isSelected());
        EventQueue.invokeAndWait(() -> Components.<JSpinner>field(w, "maxSpinner").setValue(100));
        enumerate(w, 0);
        await("query hits", () -> molecules(enumMVP) == 3);
        // all, to a file (the chooser answers with the file)
        EventQueue.invokeAndWait(() -> Components.<AbstractButton>field(w, "fullRadio").doClick());
        File out = new File(tmp.getRoot(), "enum.sdf");
        chooser(out);
        enumerate(w, 1);
        await("file written", () -> status(w).equals(message("MSG_enum_exported", 6)));
        String sdf = Files.readString(out.toPath());
        // Counts SD record separators. A limit of -1 keeps the trailing empty piece, so six
        // records give seven pieces, and seven minus one is 6.
        assertEquals(6, sdf.split("\\$\\$\\$\\$", -1).length - 1);
        // all, into a new structure entity
        RecordingDialogDisplayer.answer = d -> d.getOptions() != null && d.getOptions().length > 0 ? d.getOptions()[0] : d.getValue();
        enumerate(w, 2);
        await("entity filled", () -> {
            for (DFEntity e : s.local.schema.getEntities().getItems()) {
                // The new entity is recognised as any entity other than the source entity that
                // holds exactly the 6 enumerated rows.
                if (e != s.entity && s.local.schema.getDataProvider().getEntityDataProvider(e).getRowCount(DFEnvironmentRO.DEV_NULL) == 6) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Runs a structure search on the view's result set, as the query mode does. */
    private static void search(AbstractViewTopComponent view, ChemSchema s, String query) {
        // Uses the first structural operator and runs without a lock (a null lock), replacing the
        // view's current query.
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.getAllStructural().get(0), s.structure,
                null, new MarvinStructure(query));
        view.getResultSet().applyQuery(expr, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, null));
    }

    private static String smiles(Object structureText) throws Exception {
        // Both sides are turned into SMILES so that the assertion compares a single notation,
        // whatever format the table stores.
        return MolExporter.exportToFormat(MolImporter.importMol(String.valueOf(structureText)), "smiles");
    }

    @Test
    public void rGroupDisplayModeGoesToTheStructureRenderer() throws Exception {
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MARKUSH_LIBRARIES.getLegacyCode(), rgroupMolfile());
        AbstractViewTopComponent view = s.open();
        // The action's menu presenter is a JMenu. The item whose text equals the ALL label is
        // clicked, as a user would pick it.
        JMenu menu = (JMenu) SystemAction.get(ShowRGroupAction.class).getMenuPresenter();
        EventQueue.invokeAndWait(() -> {
            menu.setSelected(true);
            for (java.awt.Component item : menu.getMenuComponents()) {
                if (((JMenuItem) item).getText().equals(ShowRGroupAction.ShowRGroup.ALL.getLabel())) {
                    ((JMenuItem) item).doClick();
                }
            }
        });
        // Assumes the view's first widget provides renderers; the renderer of the structure field
        // must then carry the chosen mode.
        StructureRendererCapability renderer = (StructureRendererCapability)
                ((IJCWidget.RendererProvider) view.getWidgets().get(0)).getRendererForField(s.structure);
        assertEquals(ShowRGroupAction.ShowRGroup.ALL, renderer.getShowRGroups());
    }

    @Test
    public void rGroupTableIsCreatedFromAnRGroupQuery() throws Exception {
        // Of the three molecules, only the two para-disubstituted benzenes match the R1/R2 query
        // below, which gives the 2 rows asserted after the search.
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MOLECULES.getLegacyCode(),
                "Cc1ccc(Cl)cc1", "OC(=O)c1ccc(OC)cc1", "CCCC");
        AtomicReference<DFField> sumFormula = new AtomicReference<>();
        // A Chemical Terms text field computing formula() is added before the view opens, so the
        // wizard can offer it for the R-group table.
        s.local.withLock(env -> {
            DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(s.entity.getFields().getNewTypes(), false,
                    new Class[]{DFFieldChemicalTermsCapability.class}, null);
            DFNewTypeWellKnownOptions.NewCTField o = (DFNewTypeWellKnownOptions.NewCTField) nt.getOptions();
            o.setNewDFItemName("Sum formula");
            o.setFormulaSync("formula()");
            o.setGenericTypeSync(GenericColumnType.TEXT);
            sumFormula.set(nt.create(env).iterator().next());
        });
        AbstractViewTopComponent view = s.open();
        search(view, s, "*c1ccc(*)cc1 |$R1;;;;;R2;;$|");
        assertEquals(2, ChemSchema.root(view).getSize());
        javax.swing.Action decompose = ChemSchema.action(RGroupDecompositionAction.class, view);
        javax.swing.Action create = ChemSchema.action(CreateRGroupTableAction.class, view);
        await("enabled", () -> decompose.isEnabled() && create.isEnabled());
        // The wizard is answered by driving its panels as a user would. The data tree is named on
        // the first page, the Sum formula field is added on the second, and then Finish is
        // pressed; all other dialogs get OK.
        RecordingDialogDisplayer.answer = d -> {
            if (d instanceof WizardDescriptor) {
                WizardDescriptor wd = (WizardDescriptor) d;
                initialize(wd);
                // The panel iterator is read through the private fields "data" and "panels", so
                // current() follows the page the wizard is on.
                WizardDescriptor.Iterator<?> panels = Components.field(Components.field(wd, "data"), "panels");
                Object entityPanel = Components.field(panels.current().getComponent(), "newEntitySelectorPanel1");
                Components.<JTextField>field(entityPanel, "dataTreeName").setText("R-groups");
                wd.doNextClick();
                // the Chemical Terms field is added on the second page
                Object fieldsPanel = Components.field(panels.current().getComponent(), "fieldSelectorPanel1");
                Components.<JList<DFField>>field(fieldsPanel, "availableList").setSelectedValue(sumFormula.get(), false);
                Components.<AbstractButton>field(fieldsPanel, "addButton").doClick();
                wd.doFinishClick();
                return wd.getValue();
            }
            return NotifyDescriptor.OK_OPTION;
        };
        EventQueue.invokeAndWait(() -> create.actionPerformed(new ActionEvent(this, 0, "")));
        AtomicReference<DFEntity> made = new AtomicReference<>();
        // The R-group table is recognised as a new entity that has an R2 field and 2 rows, one for
        // each matching molecule.
        await("R-group table", () -> {
            for (DFEntity e : s.local.schema.getEntities().getItems()) {
                if (e != s.entity && e.getFields().findItemByName("R2") != null
                        && s.local.schema.getDataProvider().getEntityDataProvider(e).getRowCount(DFEnvironmentRO.DEV_NULL) == 2) {
                    made.set(e);
                }
            }
            return made.get() != null;
        });
        DFEntity table = made.get();
        DFEntityDataProvider edp = s.local.schema.getDataProvider().getEntityDataProvider(table);
        Set<String> ligands = new TreeSet<>();
        // queryForIds with no filter returns every id. Each row becomes "R1 R2 formula", and the
        // TreeSet sorts the lines so that the row order does not matter.
        for (Map<String, Object> row : edp.getData(edp.queryForIds(null, null, DFEnvironmentRO.DEV_NULL), DFEnvironmentRO.DEV_NULL).values()) {
            ligands.add(smiles(row.get(table.getFields().findItemByName("R1").getId())) + " "
                    + smiles(row.get(table.getFields().findItemByName("R2").getId())) + " "
                    + row.get(table.getFields().findItemByName("Sum formula").getId()));
        }
        assertEquals("[*C *Cl C7H7Cl, *C(O)=O *OC C8H8O3]", ligands.toString());
        await("table opened", () -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof AbstractViewTopComponent && ((AbstractViewTopComponent) tc).getView().getDataTree().getRootVertex().getEntity() == table) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void markushStructureIsGeneratedFromSelectedRows() throws Exception {
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MOLECULES.getLegacyCode(),
                "Cc1ccc(Cl)cc1", "OC(=O)c1ccc(OC)cc1", "CCCC");
        AbstractViewTopComponent view = s.open();
        search(view, s, "*c1ccc(*)cc1 |$R1;;;;;R2;;$|");
        // Both matching rows are selected. They differ in both substituents, which gives two
        // choices for each of the two R-groups.
        ChemSchema.root(view).setSelection(SelectionDescription.create(0, 1), DFEnvironmentRO.DEV_NULL);
        // The action is taken from its layer instance path, not from the view toolbar.
        javax.swing.Action generate = ChemSchema.layerAction("Actions/Data/com-im-ijc-core-api-actions-GenerateMarkushStructureAction.instance", view);
        await("enabled", generate::isEnabled);
        EventQueue.invokeAndWait(() -> generate.actionPerformed(new ActionEvent(this, 0, "")));
        AtomicReference<TopComponent> editor = new AtomicReference<>();
        await("editor opened", () -> {
            editor.set(sketcher());
            return editor.get() != null;
        });
        // The editor's first MViewPane holds the generated Markush structure. Two R-groups with
        // two choices each give [2, 2] and a library size of 2 × 2 = 4.
        RgMolecule markush = (RgMolecule) Components.all(editor.get(), MViewPane.class).get(0).getM(0);
        assertEquals("[2, 2]", java.util.Arrays.toString(markush.getChoiceCounts()));
        assertEquals(4, markush.getLibrarySize().intValue());
        // its Close button asks the action's feedback, which lets it close
        EventQueue.invokeAndWait(() -> Components.all(editor.get(), JButton.class).stream()
                .filter(b -> "Close".equals(b.getText())).findFirst().get().doClick());
        assertFalse(editor.get().isOpened());
    }

    /** The program's own structure editor window, when one is open. */
    private static TopComponent sketcher() {
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            // The editor windows are nested classes of PlainSketchFactory, so they are matched by
            // the class-name prefix ending in "$".
            if (tc.getClass().getName().startsWith(PlainSketchFactory.class.getName() + "$")) {
                return tc;
            }
        }
        return null;
    }

    @Test
    public void massSpectrumShowsInACellAndAWidget() throws Exception {
        // No structures; the only row, holding a spectrum, is inserted below.
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MOLECULES.getLegacyCode());
        AtomicReference<DFField> spectrum = new AtomicReference<>();
        s.local.withLock(env -> {
            // The stored spectrum has peaks at m/z 120 and 480; the widget check at the end counts
            // those two.
            spectrum.set(DFFields.createTextField(s.entity, "Spectrum", "SPECTRUM", 4000, env));
            s.local.schema.getDataProvider().getEntityDataProvider(s.entity).insert(
                    Map.of(spectrum.get().getId(), "120 30\n480 90\n"), null, env);
        });
        // One "m/z intensity" pair per line, with two peaks, used for the cell check.
        String msp = "240 50\n480 50";
        CanvasCellHandler cell = CanvasUtils.findHandlerByClassName("com.im.ijc.core.canvas.MassSpectrumCell");
        assertTrue(cell.supportsMimeType("text/mass-spectrum"));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setSize(200, 100);
        // The renderer stands in for the table cell component and is sized like the 200 by 100
        // image the cell paints into.
        BufferedImage cellImage = paint(200, 100, g -> cell.onPaintComponent(g, renderer, cell.getValue(msp)));
        // two peaks (2 px wide), each on the tick line of its m/z above it
        List<Integer> peaks = redColumns(cellImage, 70);
        assertEquals(2, peaks.size());
        for (int x : peaks) {
            // x + 1 still lies inside the 2 px peak. Row 5, near the top, must show the light grey
            // tick line; the mask drops the alpha byte.
            assertEquals("tick above the peak at " + x, 0xE0E0E0, cellImage.getRGB(x + 1, 5) & 0xFFFFFF);
        }
        // a line with one number only is not a spectrum: the cell paints none
        assertEquals(List.of(), cell.getValue("120\n480 90"));
        // the widget shows the spectrum of the selected row
        AbstractViewTopComponent view = s.open();
        ChemSchema.root(view).setSelection(SelectionDescription.create(0), DFEnvironmentRO.DEV_NULL);
        CanvasWidgetHandler widget = CanvasUtils.findCanvasWidgetHandler("com.im.ijc.core.canvas.MassSpectrumWidget");
        // The canvas panel is never shown; it is only sized. It is initialized with no settings
        // and painted on the event thread into a 500 by 300 image.
        JPanel canvas = new JPanel();
        canvas.setSize(500, 300);
        AtomicReference<BufferedImage> widgetImage = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            IJCWidget w = view.getWidgets().get(0);
            widget.onInit(w, canvas, Map.of());
            widgetImage.set(paint(500, 300, g -> widget.onPaintComponent(w, canvas, g)));
        });
        // Row 260 must cross both peaks of the stored spectrum, 120 and 480.
        assertEquals(2, redColumns(widgetImage.get(), 260).size());
    }

    private static BufferedImage paint(int w, int h, java.util.function.Consumer<Graphics2D> painter) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The background is filled white first, so only pixels the painter draws can count as red.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        painter.accept(g);
        g.dispose();
        return img;
    }

    /** The first column of each run of red pixels on row y. */
    private static List<Integer> redColumns(BufferedImage img, int y) {
        List<Integer> cols = new ArrayList<>();
        // inRun is true while the previous pixel was red, so each run is counted only once, at its
        // first column. For example, white, red, red, white, red gives [1, 4].
        boolean inRun = false;
        for (int x = 0; x < img.getWidth(); x++) {
            // Only pure red counts, after the alpha byte is masked off.
            boolean red = (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
            if (red && !inRun) {
                cols.add(x);
            }
            inRun = red;
        }
        return cols;
    }

    @Test
    public void withoutItsLicenceTheMarkushWindowDoesNotOpen() throws Exception {
        // Only the enumeration licence is turned off; the action must stay enabled and then refuse
        // with a warning.
        LicenseManager.setLicensedForTest("Markush Enumeration Plugin", false);
        s = ChemSchema.create(tmp.newFolder("p"), TableType.MARKUSH_LIBRARIES.getLegacyCode(), rgroupMolfile());
        AbstractViewTopComponent view = s.open();
        ChemSchema.root(view).setSelection(SelectionDescription.create(0), DFEnvironmentRO.DEV_NULL);
        javax.swing.Action action = ChemSchema.action(MarkushEnumAction.class, view);
        await("enabled", action::isEnabled);
        EventQueue.invokeAndWait(() -> action.actionPerformed(new ActionEvent(this, 0, "")));
        // The first recorded dialog must be the licence warning, and no enumeration window may be
        // open afterwards.
        await("warning", () -> !RecordingDialogDisplayer.SHOWN.isEmpty());
        assertEquals(NbBundle.getMessage(MarkushEnumAction.class, "MSG_no_markush_enum_license"),
                RecordingDialogDisplayer.SHOWN.get(0).getMessage());
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            assertFalse(tc instanceof MarkushQueryEnumeratorTopComponent);
        }
    }

    @Test
    public void rGroupTableFormatMustKeepTheRGroups() throws Exception {
        // The panel is checked on its own, without a dialog: a wizard descriptor is built around
        // an iterator with just this panel, and readSettings binds the panel to it.
        RGroupTableWizardPanel0 panel = new RGroupTableWizardPanel0();
        WizardDescriptor wd = new WizardDescriptor(new RGroupTableWizardIterator(List.of(panel)));
        panel.readSettings(wd);
        JTextField format = Components.field(panel.getComponent(), "rgFormatTF");
        // Each case is a format that lacks the R-group option, paired with the bundle key of the
        // option the error message names. Both cases must make the panel invalid and produce the
        // same error.
        String[][] cases = {{"smiles", "FORMAT_SMILES_OPTION"}, {"smiles:u", "FORMAT_SMILES_OPTION"}};
        for (String[] c : cases) {
            format.setText(c[0]);
            assertFalse(c[0], panel.isValid());
            assertEquals(c[0], NbBundle.getMessage(RGroupTableWizardPanel0.class, "FORMAT_ERROR",
                    NbBundle.getMessage(RGroupTableWizardPanel0.class, c[1])), wd.getProperty("WizardPanel_errorMessage"));
        }
        format.setText("smiles:u,r1");
        // Here only the cleared error message counts; the result of isValid is not checked.
        panel.isValid();
        assertEquals(null, wd.getProperty("WizardPanel_errorMessage"));
    }

    @Test
    public void aPlainStructureQueryGeneratesNoMarkushStructure() throws Exception {
        // The handler collects the raw messages logged by the action, which can be logged from
        // other threads, so the expected bundle text can be found among them.
        List<String> warnings = new java.util.concurrent.CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger(GenerateMarkushStructureAction.class.getName());
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                warnings.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally, so a failing test leaves no handler on the shared
        // logger.
        log.addHandler(h);
        try {
            s = ChemSchema.create(tmp.newFolder("p"), TableType.MOLECULES.getLegacyCode(), "Cc1ccc(Cl)cc1");
            AbstractViewTopComponent view = s.open();
            // A plain benzene query has no R-groups, so the action must only log the not-a-query
            // warning.
            search(view, s, "c1ccccc1");
            ChemSchema.root(view).setSelection(SelectionDescription.create(0), DFEnvironmentRO.DEV_NULL);
            javax.swing.Action generate = ChemSchema.layerAction("Actions/Data/com-im-ijc-core-api-actions-GenerateMarkushStructureAction.instance", view);
            await("enabled", generate::isEnabled);
            EventQueue.invokeAndWait(() -> generate.actionPerformed(new ActionEvent(this, 0, "")));
            String notQuery = NbBundle.getMessage(GenerateMarkushStructureAction.class, "GenerateMarkushStructureAction.msg.notQueryMol");
            await("warning", () -> warnings.contains(notQuery));
            // The registry is searched on the event thread; null means that no editor window
            // opened.
            assertEquals(null, Components.awt(ChemistryJobsTest::sketcher));
        } finally {
            log.removeHandler(h);
        }
    }

    /** Initializes the wizard as the dialog showing it does (panels read their settings). */
    static void initialize(WizardDescriptor wd) {
        try {
            // initialize is private in WizardDescriptor and normally runs when the wizard's dialog
            // is created, so it is called by reflection here.
            Method m = WizardDescriptor.class.getDeclaredMethod("initialize");
            m.setAccessible(true);
            m.invoke(wd);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Makes the window's save chooser answer with the file, keeping the module's format filters. */
    private static void chooser(File file) throws Exception {
        // getFileChooser is static and is invoked with a null receiver. The static field
        // fileChooser is then replaced, so this JVM keeps using the answering chooser until that
        // field changes again.
        Method get = MarkushQueryEnumeratorTopComponent.class.getDeclaredMethod("getFileChooser");
        get.setAccessible(true);
        JFileChooser real = (JFileChooser) get.invoke(null);
        // showSaveDialog approves at once and shows nothing, and the window then reads the preset
        // selected file.
        JFileChooser answering = new JFileChooser() {
            @Override
            public int showSaveDialog(java.awt.Component parent) {
                return APPROVE_OPTION;
            }
        };
        // The module's filters and its current filter are copied, and the all-files filter is left
        // out, so the output format comes from the same filter as in the real chooser.
        answering.setAcceptAllFileFilterUsed(false);
        for (FileFilter f : real.getChoosableFileFilters()) {
            answering.addChoosableFileFilter(f);
        }
        answering.setFileFilter(real.getFileFilter());
        answering.setSelectedFile(file);
        Field field = MarkushQueryEnumeratorTopComponent.class.getDeclaredField("fileChooser");
        field.setAccessible(true);
        field.set(null, answering);
    }
}
