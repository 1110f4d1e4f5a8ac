/*
 * Drives the insert dialog in two modes: entering a new master row, and linking an existing Tag
 * row to the selected master by its id. The answer callbacks fill the dialog's fields, press its
 * buttons and then pick an option, all before the action goes on. The tests check the grid's
 * contents, the ids the data tree returns, and the fetch messages the id field gives.
 */
package com.im.ijc.core.test.rows;

import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.RowInsertModeSelectorPanel;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import static org.junit.Assert.assertEquals;

/** Insert a new row, or link an existing one, through the insert dialog. */
public class InsertRowTest extends RowsTestBase {

    @Test
    public void insertNewRow() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> {
            // Every editable text field outside the mode selector panel gets "n". Leaving out the
            // selector's own id field keeps the dialog in new-row mode.
            for (JTextField f : Components.all((Container) d.getMessage(), JTextField.class)) {
                if (f.isEditable() && SwingUtilities.getAncestorOfClass(RowInsertModeSelectorPanel.class, f) == null) {
                    f.setText("n");
                }
            }
            return d.getOptions()[0]; // its Insert button
        };
        r.select(r.name, 0);
        r.perform(InsertRowAction.class);
        // Three existing rows plus the new one make four.
        Rows.waitFor("inserted", () -> r.shown(r.name).contains("n") && r.shown(r.name).size() == 4);
    }

    @Test
    public void linkExistingRowToTheSelectedMaster() throws Exception {
        r = Rows.open(tmp.newFolder("p"), "tags");
        r.use(1); // the Tag grid: tags of master "b"
        Rows.waitFor("tags of b", () -> r.shown(r.label).equals(List.of("red")));
        RecordingDialogDisplayer.answer = d -> {
            RowInsertModeSelectorPanel p = Components.all((Container) d.getMessage(), RowInsertModeSelectorPanel.class).get(0);
            ((JRadioButton) Components.field(p, "selectRowRB")).doClick();
            ((JTextField) Components.field(p, "idTF")).setText("2"); // "blue"
            return d.getOptions()[0]; // its Insert button
        };
        r.perform(InsertRowAction.class);
        Rows.waitFor("linked", () -> r.shown(r.label).equals(List.of("red", "blue")));
        // Querying the tree for the label "blue" now returns master id 1, the row "b", which shows
        // that the link was stored.
        assertEquals(List.of(1), r.ls.schema.getDataProvider().queryForIds(r.tree,
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, r.label, null, "blue"),
                SortDirective.EMPTY, null, DFEnvironmentRO.DEV_NULL));
    }

    @Test
    public void fetchingAnExistingRowNamesAnEmptyInvalidOrUnknownId() throws Exception {
        r = Rows.open(tmp.newFolder("p"), "tags");
        r.use(1);
        Rows.waitFor("tags of b", () -> r.shown(r.label).equals(List.of("red")));
        List<String> messages = new ArrayList<>();
        RecordingDialogDisplayer.answer = d -> {
            RowInsertModeSelectorPanel p = Components.all((Container) d.getMessage(), RowInsertModeSelectorPanel.class).get(0);
            ((JRadioButton) Components.field(p, "selectRowRB")).doClick();
            // Each id is fetched in turn: "" gives the enter-id hint, "x" gives the invalid-value
            // message, and "9" gives not-found, because only two tags exist.
            for (String id : new String[]{"", "x", "9"}) {
                ((JTextField) Components.field(p, "idTF")).setText(id);
                ((JButton) Components.field(p, "fetchButton")).doClick();
                messages.add(((JLabel) Components.field(p, "fetchMessageL")).getText());
            }
            // Closing the dialog ends the action without inserting anything, so only the three
            // messages are checked.
            return NotifyDescriptor.CLOSED_OPTION;
        };
        r.perform(InsertRowAction.class);
        assertEquals(List.of(NbBundle.getMessage(InsertRowAction.class, "MSG_enterIdToView"),
                NbBundle.getMessage(InsertRowAction.class, "MSG_invalidValue"),
                NbBundle.getMessage(InsertRowAction.class, "ERR_idNotFound", "9")), messages);
    }
}
