/*
 * Steps through the three master rows with the first, next, previous and last actions. It checks
 * that the actions are disabled at the ends, uses the toolbar's typed-selection field, and reads
 * the data-age label. Selection is read back through selection(), which gives one-based row
 * numbers.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.im.ijc.core.test.Components;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import org.junit.Test;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallableSystemAction;

/** Row navigation, typed row selection, data age. */
public class RowNavigationTest extends RowsTestBase {

    private String selection() {
        // toStringSimple gives the selection as one-based row numbers, so the first row reads "1".
        return r.vs().getSelection().toStringSimple(true);
    }

    @Test
    public void gotoRowsTypedSelectionAndDataAge() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        // The view component is activated first so that the navigation actions find its nodes in
        // their context.
        Components.awt(() -> { r.tc.requestActive(); return null; });
        r.select(r.name, 0);
        assertFalse(r.enabled("GotoPrevRowAction"));
        r.perform("GotoNextRowAction");
        Rows.waitFor("second row", () -> selection().equals("2"));
        r.perform("GotoLastRowAction");
        Rows.waitFor("last row", () -> selection().equals("3"));
        assertFalse(r.enabled("GotoNextRowAction"));
        r.perform("GotoPrevRowAction");
        Rows.waitFor("previous row", () -> selection().equals("2"));
        r.perform("GotoFirstRowAction");
        Rows.waitFor("first row", () -> selection().equals("1"));

        CallableSystemAction current = FileUtil.getConfigObject(
                "Actions/Data/com-im-ijc-core-api-actions-CurrentSelectionAction.instance", CallableSystemAction.class);
        JTextField field = Components.awt(() -> (JTextField) current.getToolbarPresenter());
        assertEquals("1 of 3", Components.awt(field::getText));
        Components.awt(() -> {
            // The synthetic click comes before typing. "1-3,7" names row 7 of a three-row result,
            // and the test expects the field to turn red.
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            field.setText("1-3,7");
            return null;
        });
        assertEquals(Color.RED, field.getForeground());
        Components.awt(() -> {
            field.setText("1,3");
            KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
            // The key listeners are called directly with an Enter press instead of posting a real
            // key event. "1,3" then selects the zero-based indexes 0 and 2.
            for (java.awt.event.KeyListener l : field.getKeyListeners()) {
                l.keyPressed(enter);
            }
            return null;
        });
        Rows.waitFor("typed selection", () -> com.google.common.collect.Lists.newArrayList(r.vs().getSelection()).equals(java.util.List.of(0, 2)));
        // a dash alone is no interval: refused, and Enter applies no earlier typed selection
        r.perform("GotoFirstRowAction");
        Rows.waitFor("first row", () -> selection().equals("1"));
        Components.awt(() -> {
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            field.setText("-");
            KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
            for (java.awt.event.KeyListener l : field.getKeyListeners()) {
                l.keyPressed(enter);
            }
            return null;
        });
        assertEquals(Color.RED, field.getForeground());
        assertEquals("1", Components.awt(this::selection));

        CallableSystemAction age = FileUtil.getConfigObject(
                "Toolbars/IJCNavigation/com-im-ijc-core-api-actions-DataAgeAction.instance", CallableSystemAction.class);
        JLabel label = Components.awt(() -> (JLabel) age.getToolbarPresenter());
        // Once data has loaded, the label shows a time and no longer the dashed placeholder.
        assertNotEquals("--:--:--", Components.awt(label::getText));
    }
}
