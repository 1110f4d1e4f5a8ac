/*
 * Runs the Data menu's cell actions on the master grid that Rows opens with rows "b", "a", "c".
 * The tests cover inline editing, the detail dialog, saving a binary cell to a file, and reloading
 * the grid after a direct database change. Each test picks cells with Rows.select, runs the action
 * by its layer name through Rows.perform, then checks the recorded dialog, the written file or the
 * values the grid shows.
 */
package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.df.impl.db.DBEntity;
import com.im.df.impl.db.DBField;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.JdbcAccess;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.openide.DialogDescriptor;
import org.junit.Test;

/** Edit, view and download a cell, reload a widget, from the Data menu's actions. */
public class CellEditTest extends RowsTestBase {

    @Test
    public void startEditWritesTheEditedValue() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        // Row 1 holds "a", so the expected list b, z, c shows that only this row changed.
        r.select(r.name, 1);
        r.perform("StartEditSelectedDataAction");
        JTable table = r.table();
        assertTrue(Components.awt(table::isEditing));
        Components.awt(() -> {
            ((JTextField) table.getEditorComponent()).setText("z");
            // stopCellEditing commits the editor's text to the model; without it the edit would
            // stay pending and the value would not be written.
            table.getCellEditor().stopCellEditing();
            return null;
        });
        Rows.waitFor("edited", () -> r.shown(r.name).equals(List.of("b", "z", "c")));
    }

    @Test
    public void viewShowsTheSelectedCell() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.select(r.name, 1);
        r.perform("DetailViewSelectedDataAction");
        // RecordingDialogDisplayer keeps every descriptor shown, in order. The first one is the
        // detail dialog, titled with the field's name and showing row 1's value in a text area.
        DialogDescriptor d = (DialogDescriptor) RecordingDialogDisplayer.SHOWN.get(0);
        assertEquals("Name", d.getTitle());
        assertEquals("a", Components.all((JScrollPane) d.getMessage(), JTextArea.class).get(0).getText());
    }

    @Test(timeout = 90_000)
    public void downloadSavesTheCellWithTheExtensionOfItsContent() throws Exception {
        r = Rows.open(tmp.newFolder("p"), "doc");
        r.select(r.doc, 0);
        File chosen = new File(tmp.getRoot(), "cell");
        // The helper thread must start before perform, because the event thread stays busy with
        // the save dialog until a file is approved. join waits for that answer.
        Thread user = new Thread(() -> approve(chosen)); // answers the save dialog the action shows
        user.start();
        r.perform("DownloadSelectedDataAction");
        user.join();
        // The chosen name "cell" has no extension, so the test expects the action to add ".png"
        // from the cell's content and write the bytes unchanged.
        assertArrayEquals(Rows.PNG, Files.readAllBytes(new File(tmp.getRoot(), "cell.png").toPath()));
    }

    /**
     * Polls all windows every 50 ms until one is a showing JDialog that holds a JFileChooser, then
     * sets the file and approves it on the event thread. If no such dialog appears, only the
     * test's timeout ends the loop; an interrupt ends it and sets the interrupt flag again.
     */
    private static void approve(File file) {
        try {
            while (true) {
                for (Window w : Window.getWindows()) {
                    List<JFileChooser> c = w.isShowing() && w instanceof JDialog
                            ? Components.all(((JDialog) w).getContentPane(), JFileChooser.class) : List.of();
                    if (!c.isEmpty()) {
                        EventQueue.invokeLater(() -> {
                            c.get(0).setSelectedFile(file);
                            c.get(0).approveSelection();
                        });
                        return;
                    }
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void reloadWidgetReadsRowsChangedByAnotherUser() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        JTable table = r.table();
        int col = table.convertColumnIndexToView(r.widget().getBoundFields().indexOf(r.name));
        assertEquals("b", Components.awt(() -> table.getValueAt(0, col)));
        // A separate JDBC connection changes row id 1, the first inserted row "b", without going
        // through the data layer the grid reads from.
        try (Connection c = ((JdbcAccess) r.ls.schema).getDataSource().getConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE " + ((DBSchema) r.ls.schema).qualified(((DBEntity) r.master).getTableName())
                        + " SET " + ((DBField) r.name).getColumnName() + " = ? WHERE " + ((DBField) r.master.getIdField()).getColumnName() + " = 1")) {
            ps.setString(1, "B2");
            ps.executeUpdate();
        }
        assertEquals("b", Components.awt(() -> table.getValueAt(0, col))); // the grid still shows what it read
        r.select(r.name, 0);
        // Only the explicit widget reload is expected to fetch the changed value.
        r.perform("ReloadWidgetURLAction");
        Rows.waitFor("read again", () -> "B2".equals(table.getValueAt(0, col)));
    }
}
