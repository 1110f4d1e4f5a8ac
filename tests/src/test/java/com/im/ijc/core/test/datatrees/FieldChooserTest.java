/*
 * Checks that an OpenFieldSelectorAction passes the chosen fields to its callback only when its
 * dialog is accepted. A panel is preloaded with the Samples fields and has one field preselected.
 * The dialog is cancelled once and then accepted, and each callback call is collected in a list.
 * Dialogs are answered through RecordingDialogDisplayer.answer, and every UI call runs through
 * TreeSchema.onEdt.
 */
package com.im.ijc.core.test.datatrees;

import static org.junit.Assert.assertEquals;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.actions.OpenFieldSelectorAction;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;

/**
 * The field chooser. It is an API action that the program's other modules construct with a
 * field selector and what to do with the chosen fields; nothing in this module registers it.
 */
public class FieldChooserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chosenFieldsReachTheCallerOnlyOnOk() throws Exception {
        // Services are set up before the schema is created, and the finally block closes the
        // schema even when an assertion fails.
        LocalSchema.services();
        LocalSchema ls = LocalSchema.create(tmp.newFolder("p"), "s1");
        try {
            TreeSchema s = new TreeSchema(ls);
            List<DFField> fields = s.samples.getFields().getItems();
            FieldSelectorPanel panel = new FieldSelectorPanel();
            // All fields are offered and only fields.get(1) is preselected, so that single field
            // is what the callback should receive.
            TreeSchema.onEdt(() -> panel.setData(fields.toArray(new DFField[0]), new DFField[]{fields.get(1)}));
            List<List<? extends DFField>> received = new ArrayList<>();
            OpenFieldSelectorAction action = new OpenFieldSelectorAction("Sort", panel, chosen -> {
                received.add(chosen);
                return null;
            });

            // Cancelling must not call the callback, so received stays empty.
            RecordingDialogDisplayer.answer = d -> NotifyDescriptor.CANCEL_OPTION;
            TreeSchema.onEdt(() -> action.actionPerformed(null));
            assertEquals(0, received.size());

            // The first option counts as OK, so the callback gets exactly one call carrying the
            // one preselected field.
            RecordingDialogDisplayer.answer = d -> d.getOptions()[0];
            TreeSchema.onEdt(() -> action.actionPerformed(null));
            assertEquals(Arrays.asList(Arrays.asList(fields.get(1))), received);
            // Index 1 is the second dialog shown, the accepted one, and the test expects its title
            // to be the name given to the action.
            assertEquals("Sort", RecordingDialogDisplayer.SHOWN.get(1).getTitle());
        } finally {
            ls.close();
        }
    }
}
