/*
 * Drives each options page the way the options dialog does: it finds the controller by its layer
 * path through Pages, builds the component and calls update to load the stored settings. It then
 * edits Swing fields found by name through Components, checks isValid and isChanged, calls
 * applyChanges and reads the stored value back. setUp registers a recording dialog displayer and a
 * launcher-file locator as global services, so any dialog a page opens is recorded, or answered by
 * a test lambda, instead of being shown. Some tests open a fresh controller after applying, to
 * show that the change was persisted and not only kept in the old panel. Tests that set system
 * properties restore them in finally blocks.
 */
package com.im.ijc.core.test.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.commons.db.util.DBUtils;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.templatemanager.CFTemplateManager;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.options.CTFavouritesOptionsCategory;
import com.im.ijc.core.options.ListsManagementSettings;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.df.util.CTFavourite;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.junit.MockServices;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.DialogDescriptor;
import org.openide.modules.InstalledFileLocator;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/** Each options page through the controller its layer registration creates. */
public class OptionsPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // MockServices puts both classes into the default lookup, which is how the pages find the
        // dialog displayer and the file locator; reset clears the dialogs and answers left over
        // from the previous test.
        MockServices.setServices(RecordingDialogDisplayer.class, ConfFileLocator.class);
        RecordingDialogDisplayer.reset();
        IJCLicenses.setLicensedForTest(true);
    }

    /** The launcher configuration file, wherever the code looks for it. */
    public static final class ConfFileLocator extends InstalledFileLocator {
        /**
         * Volatile and static, because the test sets it while the code under test reaches the
         * locator through the lookup.
         */
        static volatile File conf;

        @Override
        public File locate(String relativePath, String codeNameBase, boolean localized) {
            // Only paths ending in ".conf" resolve, and all of them resolve to the test's file;
            // every other lookup gets null.
            return relativePath.endsWith(".conf") ? conf : null;
        }
    }

    @Test
    public void generalStoresStartPage() throws Exception {
        OptionsPanelController c = Pages.controller("OptionsDialog/IJCGeneral.instance");
        JComponent panel = c.getComponent(Lookup.EMPTY);
        c.update();
        // Picks a variant that differs from the stored one, so applying must actually change it:
        // if NONE is stored, DASHBOARD is chosen, otherwise NONE.
        StartupWindow.Variant other = StartupWindow.getInstance().getPrefered() == StartupWindow.Variant.NONE
                ? StartupWindow.Variant.DASHBOARD : StartupWindow.Variant.NONE;
        // Negating the current flag guarantees the checkbox edit is a real change too.
        boolean maximize = !StartupWindow.getInstance().isMaximizeWindow();
        Components.<JComboBox<?>>field(panel, "cboStartPage").setSelectedItem(other);
        Components.<JCheckBox>field(panel, "cbMaximizeStarPage").setSelected(maximize);
        assertTrue(c.isValid());
        c.applyChanges();
        assertEquals(other, StartupWindow.getInstance().getPrefered());
        assertEquals(maximize, StartupWindow.getInstance().isMaximizeWindow());
    }

    @Test
    public void generalShowsTheStartPageTheAdministratorSet() throws Exception {
        // The property forces the administrator variant; it is cleared in finally so later tests
        // see the normal preference again.
        System.setProperty(StartupWindow.STARTUP_WINDOW_PROPERTY, StartupWindow.Variant.ADMINISTRATOR.name());
        try {
            OptionsPanelController c = Pages.controller("OptionsDialog/IJCGeneral.instance");
            JComponent panel = c.getComponent(Lookup.EMPTY);
            c.update();
            Object shown = Components.<JComboBox<?>>field(panel, "cboStartPage").getSelectedItem();
            assertEquals(StartupWindow.Variant.ADMINISTRATOR, shown);
            assertEquals("Set by the administrator (ADMINISTRATOR)", shown.toString());
        } finally {
            System.clearProperty(StartupWindow.STARTUP_WINDOW_PROPERTY);
        }
    }

    @Test
    public void startupSettingsRewriteTheLauncherConfiguration() throws Exception {
        File conf = tmp.newFile("launcher.conf");
        Files.write(conf.toPath(), "default_options=\"--branding ijc -J-Xms64M -J-Xmx1024m\"\n".getBytes(StandardCharsets.UTF_8));
        ConfFileLocator.conf = conf;
        // setProperty returns the previous value, which the finally block restores, or clears the
        // property if there was none.
        String home = System.setProperty("netbeans.home", tmp.getRoot().getPath());
        try {
            OptionsPanelController c = Pages.controller("OptionsDialog/Advanced/com-im-ijc-core-options-StartupSettingsAdvancedOption.instance");
            JComponent panel = c.getComponent(Lookup.EMPTY);
            c.update();
            JTextField max = Components.field(panel, "heapMaximumSizeTF");
            assertEquals("1024", max.getText());
            List<Object> validity = new ArrayList<>();
            c.addPropertyChangeListener(e -> {
                if (OptionsPanelController.PROP_VALID.equals(e.getPropertyName())) {
                    validity.add(e.getNewValue());
                }
            });
            assertTrue(c.isValid());
            // Inserting through the document fires the document listeners just as typing does; the
            // page then turns invalid, and exactly one PROP_VALID event with false reaches the
            // listener.
            max.getDocument().insertString(max.getText().length(), "x", null);
            assertFalse("a maximum heap that is not a number", c.isValid());
            assertEquals("the dialog is told the page became invalid", List.of(false), validity);
            max.setText("2048");
            Components.<JComboBox<?>>field(panel, "cboLoggingLevel").setSelectedItem("jdbc.sqltiming");
            assertTrue(c.isValid());
            c.applyChanges();
            String line = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
            // The line "--branding ijc -J-Xms64M -J-Xmx1024m" is expected back as "--branding ijc
            // -J-Xms64m -J-Xmx2048m": the new maximum is written and the minimum comes back with a
            // lower-case unit.
            assertTrue(line, line.contains("\"--branding ijc -J-Xms64m -J-Xmx2048m\""));
            assertEquals("jdbc.sqltiming", NbPreferences.forModule(DBUtils.class).get("jdbc.loggers", null));
            // After applying, the page shows one dialog asking for a restart, recorded as the
            // first entry of SHOWN.
            assertEquals(NbBundle.getMessage(c.getClass(), "MSG_plsRestartIJC"),
                    RecordingDialogDisplayer.SHOWN.get(0).getMessage());
        } finally {
            if (home == null) {
                System.clearProperty("netbeans.home");
            } else {
                System.setProperty("netbeans.home", home);
            }
        }
    }

    @Test
    public void confirmationsAreStored() throws Exception {
        // Both settings start false, so the checkbox edits below turn them true and the final
        // assertions can only pass if applyChanges stored them.
        ConfirmationsSettings.setNeverAskViewSaveAs(false);
        ConfirmationsSettings.setRemoveAlsoDBArtefacts(false);
        OptionsPanelController c = Pages.controller("OptionsDialog/Advanced/com-im-ijc-core-options-ConfirmationsAdvancedOption.instance");
        JComponent panel = c.getComponent(Lookup.EMPTY);
        c.update();
        Components.<JCheckBox>field(panel, "neverAskForViewSaveAs").setSelected(true);
        Components.<JCheckBox>field(panel, "removeAlsoDBArtefacts").setSelected(true);
        assertTrue(c.isValid());
        assertTrue("the page never reports edits, so it always applies", c.isChanged());
        c.applyChanges();
        assertTrue(ConfirmationsSettings.getNeverAskViewSaveAs());
        assertTrue(ConfirmationsSettings.getRemoveAlsoDBArtefacts());
    }

    @Test
    public void listsManagementValidatesAndStores() throws Exception {
        OptionsPanelController c = Pages.controller("OptionsDialog/Advanced/com-im-ijc-core-options-ListsManagementAdvancedOption.instance");
        JComponent panel = c.getComponent(Lookup.EMPTY);
        c.update();
        JTextField maxRows = Components.field(panel, "maxRowsInListTF");
        // Zero rows is rejected, and the page shows the bundle's invalid-size message in one of
        // its labels.
        maxRows.setText("0");
        assertFalse(c.isValid());
        String expected = NbBundle.getMessage(ListsManagementSettings.class, "MSG_invalidMaxListSize");
        assertTrue("message " + expected, Components.all(panel, JLabel.class).stream().anyMatch(l -> expected.equals(l.getText())));
        // The count varies from run to run, so the assertion checks a freshly stored value and not
        // one left by an earlier run; for example, a nanoTime ending in 437 gives 637.
        int rows = 200 + (int) (System.nanoTime() % 1000);
        maxRows.setText(Integer.toString(rows));
        Components.<JTextField>field(panel, "maxTempListsCountTF").setText("7");
        assertTrue(c.isValid());
        assertTrue(c.isChanged());
        c.applyChanges();
        assertEquals(rows, ListsManagementSettings.getMaxListSize());
        assertEquals(7, ListsManagementSettings.getMaxTempListCount());
    }

    @Test
    public void chemicalTermsFavouriteIsAddedThroughItsEditorAndStored() throws Exception {
        String name = "fav" + System.nanoTime();
        boolean[] okDisabledWhileEmpty = {false};
        // Answers the editor dialog: it records whether OK was disabled before anything was typed,
        // fills the first text field with the name and the first text area with the expression,
        // then returns OK if that enabled it, or null otherwise.
        RecordingDialogDisplayer.answer = d -> {
            JComponent editor = (JComponent) d.getMessage();
            JButton ok = (JButton) ((DialogDescriptor) d).getOptions()[0];
            okDisabledWhileEmpty[0] = !ok.isEnabled();
            Components.all(editor, JTextField.class).get(0).setText(name);
            Components.all(editor, JTextArea.class).get(0).setText("logp()");
            return ok.isEnabled() ? ok : null;
        };
        String path = "OptionsDialog/com-im-ijc-core-options-CTFavouritesOptionsCategory.instance";
        OptionsPanelController c = Pages.controller(path);
        JComponent panel = c.getComponent(Lookup.EMPTY);
        c.update();
        // The bundle text may mark a mnemonic with "&", which the button does not show, so it is
        // stripped before comparing with the button text.
        String add = NbBundle.getMessage(CTFavouritesOptionsCategory.class, "CTFavouritesPanel.addButton.text").replace("&", "");
        Components.all(panel, JButton.class).stream().filter(b -> add.equals(b.getText())).findFirst().get().doClick(0);
        assertTrue("OK is disabled until name and expression are filled", okDisabledWhileEmpty[0]);
        assertTrue(c.isChanged());
        c.applyChanges();

        OptionsPanelController reopened = Pages.controller(path);
        JComponent panel2 = reopened.getComponent(Lookup.EMPTY);
        reopened.update();
        JList<?> list = Components.all(panel2, JList.class).get(0);
        // A newly added favourite is expected at the end of the list.
        CTFavourite stored = (CTFavourite) list.getModel().getElementAt(list.getModel().getSize() - 1);
        assertEquals(name, stored.getDisplayName());
        assertEquals("logp()", stored.getExpression());
    }

    @Test
    public void conditionalFormattingTemplatesAreAddedEditedRemovedAndStored() throws Exception {
        CFClassifier templates = CFClassifier.createNewClassifier();
        templates.addBinSet("first");
        templates.addBinSet("second");
        CFTemplateManager.getDefault().setTemplates(templates);
        // The names are used in order: the add dialog gets "third" and the edit dialog gets
        // "renamed".
        java.util.Deque<String> typed = new java.util.ArrayDeque<>(List.of("third", "renamed"));
        RecordingDialogDisplayer.answer = d -> {
            Components.all((JComponent) d.getMessage(), JTextField.class).get(0).setText(typed.poll());
            return ((DialogDescriptor) d).getOptions()[0];
        };
        String path = "OptionsDialog/Advanced/com-im-ijc-core-options-visualization-CFTemplatesOptionsPanelController.instance";
        OptionsPanelController c = Pages.controller(path);
        JComponent panel = c.getComponent(Lookup.EMPTY);
        c.update();
        JList<?> list = Components.field(panel, "binSetsList");
        Components.<JButton>field(panel, "addBinSetButton").doClick(0);
        // The trace: the add gives first, second, third; editing index 0 gives renamed, second,
        // third; removing index 1 leaves renamed, third, which is what the reopened page must
        // show.
        list.setSelectedIndex(0);
        Components.<JButton>field(panel, "editBinSetButton").doClick(0);
        list.setSelectedIndex(1);
        Components.<JButton>field(panel, "removeBinSetButton").doClick(0);
        assertEquals("the templates change only on apply", "first,second", names(CFTemplateManager.getDefault().getTemplates()));
        assertTrue(c.isValid());
        assertTrue(c.isChanged());
        c.applyChanges();

        OptionsPanelController reopened = Pages.controller(path);
        // A new controller is used so the list is loaded from the template manager and not carried
        // over from the edited panel.
        JList<?> list2 = Components.field(reopened.getComponent(Lookup.EMPTY), "binSetsList");
        reopened.update();
        assertEquals("renamed,third", java.util.stream.IntStream.range(0, list2.getModel().getSize())
                .mapToObj(i -> ((CFBinSet) list2.getModel().getElementAt(i)).getName()).collect(Collectors.joining(",")));
    }

    /**
     * Joins bin-set names with commas in classifier order, e.g. "first,second".
     */
    private static String names(CFClassifier classifier) {
        return classifier.getBinSets().stream().map(CFBinSet::getName).collect(Collectors.joining(","));
    }
}
