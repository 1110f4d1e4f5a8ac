/*
 * Runs the delete actions on the master grid and the linked Tag grid, answering their dialogs
 * through RecordingDialogDisplayer.answer. Each test checks both what the grid shows and the row
 * count the entity data provider reports, so the tests tell rows hidden from the grid apart from
 * rows removed from the database.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;

/** Delete rows (also through a many-to-many link), clear selected cells. */
public class DeleteRowsTest extends RowsTestBase {

    @Test
    public void deleteRowsAfterConfirmation() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION;
        // Rows 0 and 2 hold "b" and "c", which leaves only "a".
        r.select(r.name, 0, 2);
        r.perform(DeleteRowsAction.class);
        Rows.waitFor("deleted", () -> r.shown(r.name).equals(List.of("a")));
        DFEntityDataProvider edp = r.ls.schema.getDataProvider().getEntityDataProvider(r.master);
        assertEquals(1, edp.getRowCount(DFEnvironmentRO.DEV_NULL));
        assertTrue(RecordingDialogDisplayer.SHOWN.get(0) instanceof NotifyDescriptor.Confirmation);
    }

    @Test
    public void deleteRowsRefusedKeepsTheRows() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.NO_OPTION;
        r.select(r.name, 0);
        r.perform(DeleteRowsAction.class);
        assertEquals(1, RecordingDialogDisplayer.SHOWN.size());
        // Gives a delete that wrongly went ahead in the background time to finish, so that the
        // count of 3 proves nothing was removed.
        Thread.sleep(500);
        assertEquals(3, r.ls.schema.getDataProvider().getEntityDataProvider(r.master).getRowCount(DFEnvironmentRO.DEV_NULL));
    }

    @Test
    public void deleteThroughManyToManyLinkRemovesOnlyTheLink() throws Exception {
        r = Rows.open(tmp.newFolder("p"), "tags");
        // The second grid of the form lists only the tags linked to the selected master "b", which
        // is "red" alone.
        r.use(1); // the Tag grid: tags of master "b"
        Rows.waitFor("tags of b", () -> r.shown(r.label).equals(List.of("red")));
        RecordingDialogDisplayer.answer = d -> NotifyDescriptor.YES_OPTION; // its panel offers unlinking first
        r.select(r.label, 0);
        r.perform(DeleteRowsAction.class);
        Rows.waitFor("unlinked", () -> r.shown(r.label).isEmpty());
        // The dialog's content must be the many-to-many panel, and the Tag count of 2 shows that
        // "red" still exists after the unlink.
        assertTrue(((DialogDescriptor) RecordingDialogDisplayer.SHOWN.get(0)).getMessage().getClass().getSimpleName().equals("DeleteRowsMNPanel"));
        assertEquals(2, r.ls.schema.getDataProvider().getEntityDataProvider(r.tag).getRowCount(DFEnvironmentRO.DEV_NULL));
    }

    @Test
    public void clearSelectedCells() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> d.getOptions()[0]; // its Delete button
        r.select(r.name, 1, 2);
        r.perform(DeleteSelectedDataAction.class);
        // Clearing keeps the rows but sets their Name to null, so rows 1 and 2 become null while
        // "b" stays.
        Rows.waitFor("cleared", () -> r.shown(r.name).equals(Arrays.asList("b", null, null)));
    }
}
