/*
 * Checks the sort actions on the rows fixture: ascending, descending and unsort by action name,
 * the sort manager dialog answered through RecordingDialogDisplayer, and an ascending sort on a
 * calculated column. Each check polls the shown name column until it reaches the expected order.
 * Unsorted, the fixture shows b, a, c.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.im.df.api.support.SortDirective;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JList;
import org.openide.NotifyDescriptor;
import org.junit.Test;

/** Sort up, down, unsort, sort manager. */
public class SortRowsTest extends RowsTestBase {

    @Test
    public void sortAscDescAndUnsort() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.select(r.name, 0);
        r.perform("SortAscAction");
        Rows.waitFor("ascending", () -> r.shown(r.name).equals(List.of("a", "b", "c")));
        r.perform("SortDescAction");
        Rows.waitFor("descending", () -> r.shown(r.name).equals(List.of("c", "b", "a")));
        r.perform("UnsortAllAction");
        // Unsorting must bring back the fixture's original order, not just some order.
        Rows.waitFor("unsorted", () -> r.shown(r.name).equals(List.of("b", "a", "c")));
        // With no sort left, the unsort action is expected to be disabled.
        assertFalse(r.enabled("UnsortAllAction"));
    }

    @Test
    public void sortManagerAppliesTheChosenSort() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        // This answer runs when the sort manager shows its dialog. It selects the name column in
        // columnList, clicks addDescButton and then confirms with OK.
        RecordingDialogDisplayer.answer = d -> {
            JList<?> columns = Components.field(d.getMessage(), "columnList");
            columns.setSelectedValue(r.name, false);
            JButton desc = Components.field(d.getMessage(), "addDescButton");
            desc.doClick();
            return NotifyDescriptor.OK_OPTION;
        };
        r.perform("OpenSortManagerAction");
        Rows.waitFor("descending", () -> r.shown(r.name).equals(List.of("c", "b", "a")));
        // The view's sort must equal one directive on name with false as its flag, matching the
        // descending order the dialog added.
        assertEquals(SortDirective.create(r.name, false), r.vs().getSort());
    }

    @Test
    public void sortByACalculatedFieldOrdersByItsComputedValues() throws Exception {
        r = Rows.open(tmp.newFolder("p"), "calc");
        // The fixture is opened with "calc", so r.calc is available. Row 0 of that column is
        // selected so the sort action applies to it.
        r.select(r.calc, 0);
        r.perform("SortAscAction");
        // Sorting ascending on calc must give c, a, b. That differs from both the name order and
        // the unsorted order, so the computed values decide it.
        Rows.waitFor("by the negated ids", () -> r.shown(r.name).equals(List.of("c", "a", "b")));
    }
}
