package com.im.ijc.core.test.schemaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewJChemEntityWithoutDataTreeAction;
import com.im.ijc.core.nodes.SchemaEditorChildren.FolderType;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.ui.SchemaEditorTopComponent;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/** C4: Chemical Terms and calculated fields made with the schema editor's wizards give their values when rows are read. */
public class ComputedFieldsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalSchema s;

    @Before
    public void setUp() throws Exception {
        LocalSchema.services(AppVersion.class);
        s = LocalSchema.create(tmp.newFolder("p"), "s1");
    }

    @After
    public void tearDown() throws Exception {
        java.awt.EventQueue.invokeAndWait(() -> TopComponent.getRegistry().getOpened().forEach(TopComponent::close));
        s.close();
    }

    @Test(timeout = 180_000)
    public void c4ChemicalTermsAndCalculatedFieldsAreEvaluatedOnRead() throws Exception {
        SchemaEditorTopComponent tc = Editor.open(s);
        Node entities = Editor.folder(tc, FolderType.ENTITIES);
        Editor.answerWizard(wd -> Editor.fill(wd, null, "Structures"));
        Editor.perform(entities, NewJChemEntityWithoutDataTreeAction.class);
        Editor.waitFor(() -> s.schema.getEntities().findItemByName("Structures") != null, "entity");
        DFEntity e = s.schema.getEntities().findItemByName("Structures");
        Node node = Editor.child(entities, "Structures");
        DFField mass = field(e, node, NewDFFieldChemTermsAction.class, "Mass", "mass() + 2 * 1");
        // a field named after an SQL word ("Unknown") gets a column the database takes
        DFField bad = field(e, node, NewDFFieldChemTermsAction.class, "Unknown", "noSuchFunction()");
        DFField twice = field(e, node, NewDFFieldCalculatedAction.class, "Twice", "ID * 2");
        String table = DIFUtilities.findCapability(e, DBEntityCapability.class).getTableName();
        Editor.sql(s, "INSERT INTO " + table + " (ID, CD_STRUCTURE) VALUES (7, 'CCO')");

        Map<String, Object> row = s.schema.getDataProvider().getEntityDataProvider(e).getData(List.of(7), null).get(7);
        assertEquals(48.07, (Double) row.get(mass.getId()), 0.01); // ethanol 46.07
        assertEquals(14.0, row.get(twice.getId()));
        assertNull(row.get(bad.getId()));
    }

    private static DFField field(DFEntity e, Node entity, Class<?> action, String name, String expression) throws Exception {
        Editor.answerWizard(wd -> Editor.fill(wd, null, name, expression));
        Editor.perform(entity, action);
        Editor.waitFor(() -> e.getFields().findItemByName(name) != null, "field " + name);
        return e.getFields().findItemByName(name);
    }
}
