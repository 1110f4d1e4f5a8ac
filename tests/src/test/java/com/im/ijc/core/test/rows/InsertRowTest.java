package com.im.ijc.core.test.rows;

import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.RowInsertModeSelectorPanel;
import java.awt.Container;
import java.util.List;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** F1: insert a new row through the insert dialog. */
public class InsertRowTest {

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
    public void f1InsertNewRow() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        RecordingDialogDisplayer.answer = d -> {
            for (JTextField f : Components.all((Container) d.getMessage(), JTextField.class)) {
                if (f.isEditable() && SwingUtilities.getAncestorOfClass(RowInsertModeSelectorPanel.class, f) == null) {
                    f.setText("n");
                }
            }
            return d.getOptions()[0]; // its Insert button
        };
        r.select(r.name, 0);
        r.perform(InsertRowAction.class);
        Rows.waitFor("inserted", () -> r.shown(r.name).contains("n") && r.shown(r.name).size() == 4);
    }
}
