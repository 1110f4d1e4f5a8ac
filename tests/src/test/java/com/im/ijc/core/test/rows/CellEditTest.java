package com.im.ijc.core.test.rows;

import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F7: edit a cell from the Data menu's action. */
public class CellEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Rows r;

    @After
    public void close() throws Exception {
        if (r != null) {
            r.close();
        }
    }

    @Test
    public void f7StartEditWritesTheEditedValue() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        r.select(r.name, 1);
        r.perform("StartEditSelectedDataAction");
        JTable table = r.table();
        assertTrue(Rows.awt(table::isEditing));
        Rows.awt(() -> {
            ((JTextField) table.getEditorComponent()).setText("z");
            table.getCellEditor().stopCellEditing();
            return null;
        });
        Rows.waitFor("edited", () -> r.shown(r.name).equals(List.of("b", "z", "c")));
    }
}
