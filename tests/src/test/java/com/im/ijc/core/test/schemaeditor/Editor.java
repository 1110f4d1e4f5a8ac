/*
 * Drives the schema editor as a user would and checks the database behind it. Node actions are
 * taken from a node's popup and run on the AWT thread. The dialogs those actions raise are
 * answered by a handler put in RecordingDialogDisplayer.answer, so answerWizard or
 * pressFirstOption must be called before perform. Tree lookups poll with waitFor, because the
 * editor's nodes appear asynchronously. The JDBC helpers open a new connection from the schema's
 * data source on every call and upper-case the table name they pass to the metadata queries.
 */
package com.im.ijc.core.test.schemaeditor;

import com.im.ijc.core.nodes.SchemaEditorChildren;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import com.im.ijc.core.ui.SchemaEditorPanel;
import com.im.ijc.core.ui.SchemaEditorTopComponent;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.df.impl.db.JdbcAccess;
import java.awt.Container;
import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javax.swing.Action;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/** The schema editor as a user reaches it: opened from the schema's popup, its tree, node popups, wizards. */
final class Editor {

    private Editor() {
    }

    /** Opens the editor through "Edit Schema" of the connected schema's node and returns its window. */
    static SchemaEditorTopComponent open(LocalSchema s) throws Exception {
        // The action returns before the editor is registered, hence the wait on the registry and
        // then a second wait for the tree to fill.
        perform(s.dataObject.getNodeDelegate(), com.im.ijc.core.api.actions.EditSchemaAction.class);
        waitFor(() -> SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.schema) != null, "editor opened");
        SchemaEditorTopComponent tc = SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(s.schema);
        // A non-empty root context means the schema tree has been built; folder() and child()
        // depend on that.
        waitFor(() -> panel(tc) != null && panel(tc).getExplorerManager().getRootContext().getChildren().getNodesCount() > 0,
                "editor shows the schema");
        return tc;
    }

    /** Opens the view through the view registry, as its node does, and waits for its window with its table. */
    static AbstractViewTopComponent openView(DFView v) throws Exception {
        // invokeAndWait keeps the registry call on the AWT thread and blocks until it returns, but
        // the window may still be unshown at that point.
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(v));
        AbstractViewTopComponent[] tc = new AbstractViewTopComponent[1];
        waitFor(() -> {
            for (TopComponent x : TopComponent.getRegistry().getOpened()) {
                // A window counts only once it is in a mode, not while it is merely created.
                if (x instanceof AbstractViewTopComponent && v.equals(((AbstractViewTopComponent) x).getView())
                        && ((AbstractViewTopComponent) x).getMode() != null) {
                    tc[0] = (AbstractViewTopComponent) x;
                }
            }
            // The poll succeeds only when the found window also contains a JTable; otherwise it
            // repeats, and a later matching window may replace tc[0].
            return tc[0] != null && !Components.all(tc[0], javax.swing.JTable.class).isEmpty();
        }, "view " + v.getName());
        return tc[0];
    }

    static SchemaEditorPanel panel(SchemaEditorTopComponent tc) {
        // Read from the window's editPanel field; it is null until the window has made the panel,
        // which open() waits for.
        return Components.field(tc, "editPanel");
    }

    /** The first node of the editor tree (the schema) and its folders. */
    static Node folder(SchemaEditorTopComponent tc, SchemaEditorChildren.FolderType type) throws Exception {
        Node[] found = new Node[1];
        waitFor(() -> {
            // The root's first child is the schema node, and the folders sit below it, told apart
            // by the FolderType in their lookup. If several folders share a type, the last one
            // found is kept.
            Node schemaNode = panel(tc).getExplorerManager().getRootContext().getChildren().getNodes(true)[0];
            for (Node n : schemaNode.getChildren().getNodes(true)) {
                if (n.getLookup().lookup(SchemaEditorChildren.FolderType.class) == type) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        }, "folder " + type);
        return found[0];
    }

    /** The child of the node with the display name, waiting for it to appear. */
    static Node child(Node parent, String name) throws Exception {
        Node[] found = new Node[1];
        waitFor(() -> {
            // getNodes(true) asks for the full, initialized list, so children computed lazily are
            // included.
            for (Node n : parent.getChildren().getNodes(true)) {
                // Both the display name and the programmatic name are tried, so a label such as a
                // field name and a raw table or column name both match.
                if (name.equals(n.getDisplayName()) || name.equals(n.getName())) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        }, "node " + name + " under " + parent.getDisplayName() + ": "
                + Arrays.toString(parent.getChildren().getNodes(true)));
        return found[0];
    }

    /** The action of the node's popup of the class; fails if the popup lacks it. */
    static Action popup(Node node, Class<?> type) {
        // For a SystemAction class, the shared instance's name serves as a second way to match,
        // for popup entries that are other objects with the same name.
        String name = SystemAction.class.isAssignableFrom(type)
                ? SystemAction.get(type.asSubclass(SystemAction.class)).getName() : null;
        // getActions(false) gives the node's popup entries; null entries stand for separators and
        // are skipped.
        for (Action a : node.getActions(false)) {
            // The first entry that matches wins. A name match on a different object is returned as
            // it is, while an instance of the class is bound to the node below.
            if (a != null && !type.isInstance(a) && name != null && name.equals(a.getValue(Action.NAME))) {
                return a;
            }
            if (a != null && type.isInstance(a)) {
                // The context holds the node and everything in its lookup, so a context-aware
                // action sees the node's cookies as it would for a real selection.
                return a instanceof ContextAwareAction
                        ? ((ContextAwareAction) a).createContextAwareInstance(Lookups.fixed(node, node.getLookup().lookupAll(Object.class).toArray()))
                        : a;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not in popup of " + node.getDisplayName());
    }

    /** Invokes the popup action of the class on the node, in AWT as a click does. */
    static void perform(Node node, Class<?> type) throws Exception {
        Action a = popup(node, type);
        // The enabled check also runs on the AWT thread; an AssertionError thrown inside reaches
        // the caller wrapped in the InvocationTargetException of invokeAndWait.
        EventQueue.invokeAndWait(() -> {
            if (!a.isEnabled()) {
                throw new AssertionError(type.getSimpleName() + " disabled on " + node.getDisplayName());
            }
            a.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, ""));
        });
    }

    /** Initialises the wizard as the dialog does when it is shown (in AWT). */
    static void initialize(WizardDescriptor wd) {
        try {
            // The method is reached by reflection and setAccessible; it has to run before fill
            // touches the panels, because the dialog would call it when shown.
            Method init = WizardDescriptor.class.getDeclaredMethod("initialize");
            init.setAccessible(true);
            init.invoke(wd);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Answers the next wizard: {@code fill} acts on it as the user would, then Finish is pressed. */
    static void answerWizard(Consumer<WizardDescriptor> fill) {
        // Replaces any earlier handler. Descriptors that are not wizards, such as plain
        // confirmations, are answered with OK.
        RecordingDialogDisplayer.answer = d -> {
            if (!(d instanceof WizardDescriptor)) {
                return NotifyDescriptor.OK_OPTION;
            }
            WizardDescriptor wd = (WizardDescriptor) d;
            Runnable press = () -> {
                initialize(wd);
                fill.accept(wd);
                wd.doFinishClick();
            };
            // The displayer may be called on the AWT thread or off it, and invokeAndWait throws
            // when called from the AWT thread, so press runs directly there.
            if (EventQueue.isDispatchThread()) {
                press.run();
            } else {
                try {
                    EventQueue.invokeAndWait(press);
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
            }
            // After doFinishClick, the descriptor's value is the option that closed it, and it is
            // returned to the code that showed the dialog.
            return wd.getValue();
        };
    }

    /**
     * Fills the first page of a new-item wizard as a user does: picks the type by its shown name
     * (null keeps the preselected one) and types the texts into the customizer's text boxes in order.
     */
    static void fill(WizardDescriptor wd, String typeName, String... texts) {
        // The page is found among all panels of the wizard's message by the simple name of its
        // class; a missing page fails with a clear message.
        JPanel visual = Components.all((Container) wd.getMessage(), JPanel.class).stream()
                .filter(p -> p.getClass().getSimpleName().equals("NewDFItemVisualPanel1")).findFirst()
                .orElseThrow(() -> new AssertionError("no new item page"));
        if (typeName != null) {
            JComboBox<?> types = Components.field(visual, "newTypeCB");
            // Every item with the wanted name is selected in turn, so the last match is kept; the
            // check after the loop fails when nothing matched. For example, fill(wd, "Integer",
            // "Count") selects the Integer type.
            for (int i = 0; i < types.getItemCount(); i++) {
                Object item = types.getItemAt(i);
                if (item instanceof DFNewType && typeName.equals(((DFNewType<?>) item).getName())) {
                    types.setSelectedIndex(i);
                }
            }
            if (!(types.getSelectedItem() instanceof DFNewType) || !typeName.equals(((DFNewType<?>) types.getSelectedItem()).getName())) {
                throw new AssertionError("no type " + typeName);
            }
        }
        // Texts go into the text components in the order Components.all returns them: fill(wd,
        // null, "Twice", "2 * 3") puts "Twice" in the first box and "2 * 3" in the second. More
        // texts than boxes fails with IndexOutOfBoundsException.
        List<JTextComponent> boxes = Components.all(visual, JTextComponent.class);
        for (int i = 0; i < texts.length; i++) {
            boxes.get(i).setText(texts[i]);
        }
    }

    /** The first child of the node of the class, waiting for it. */
    static Node childOf(Node parent, Class<?> type) throws Exception {
        Node[] found = new Node[1];
        waitFor(() -> {
            for (Node n : parent.getChildren().getNodes(true)) {
                if (type.isInstance(n)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        }, type.getSimpleName() + " under " + parent.getDisplayName());
        return found[0];
    }

    /** Answers the next dialog with its first option (the action's own button), ticking the check boxes of its panel as given. */
    static void pressFirstOption(Boolean tick) {
        RecordingDialogDisplayer.answer = d -> {
            if (tick != null && d.getMessage() instanceof Container) {
                for (javax.swing.JCheckBox box : Components.all((Container) d.getMessage(), javax.swing.JCheckBox.class)) {
                    box.setSelected(tick);
                }
            }
            return d.getOptions() != null && d.getOptions().length > 0 ? d.getOptions()[0] : NotifyDescriptor.OK_OPTION;
        };
    }

    /** Picks the relationship type of the given kind on the first wizard page and names it. */
    static void fillRelationship(WizardDescriptor wd, com.im.df.api.ddl.DFRelationship.Type type, String name) {
        JPanel visual = Components.all((Container) wd.getMessage(), JPanel.class).stream()
                .filter(p -> p.getClass().getSimpleName().equals("NewDFItemVisualPanel1")).findFirst().get();
        JComboBox<?> types = Components.field(visual, "newTypeCB");
        for (int i = 0; i < types.getItemCount(); i++) {
            Object item = types.getItemAt(i);
            // Items are matched by the relationship type in their options, not by name; when none
            // matches, the preselected item stays selected.
            if (item instanceof DFNewType && ((DFNewType<?>) item).getOptions() instanceof com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationship
                    && ((com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationship) ((DFNewType<?>) item).getOptions()).getRelType() == type) {
                types.setSelectedIndex(i);
            }
        }
        // The name goes into the page's first text component.
        Components.all(visual, JTextComponent.class).get(0).setText(name);
    }

    /** The names of the foreign keys the table has, in the schema's database. */
    static List<String> foreignKeys(LocalSchema s, String table) throws Exception {
        List<String> fks = new ArrayList<>();
        // Catalog and schema are null, so they do not narrow the search. getImportedKeys gives one
        // row per key column, so a two-column foreign key counts twice.
        try (Connection c = ((JdbcAccess) s.schema).getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getImportedKeys(null, null, table.toUpperCase())) {
            while (rs.next()) {
                fks.add(rs.getString("FK_NAME").toUpperCase());
            }
        }
        return fks;
    }

    /** The names of the indexes the table has, in the schema's database. */
    static List<String> indexes(LocalSchema s, String table) throws Exception {
        List<String> idx = new ArrayList<>();
        try (Connection c = ((JdbcAccess) s.schema).getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getIndexInfo(null, null, table.toUpperCase(), false, false)) {
            while (rs.next()) {
                idx.add(String.valueOf(rs.getString("INDEX_NAME")).toUpperCase());
            }
        }
        return idx;
    }

    /** The first column of the rows the query gives, as strings. */
    static List<String> values(LocalSchema s, String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = ((JdbcAccess) s.schema).getDataSource().getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                // getString(1) keeps SQL NULL as a Java null, so callers can compare with lists
                // such as Arrays.asList("12", null).
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Runs SQL on the schema's own database. */
    static void sql(LocalSchema s, String... statements) throws Exception {
        // The statements share one connection and Statement and run in order; the first one that
        // fails stops the rest and surfaces as an exception.
        try (Connection c = ((JdbcAccess) s.schema).getDataSource().getConnection(); Statement st = c.createStatement()) {
            for (String stmt : statements) {
                st.execute(stmt);
            }
        }
    }

    /** The column names of the table in the schema's database (upper case), empty if there is no such table. */
    static List<String> columns(LocalSchema s, String table) throws Exception {
        List<String> cols = new ArrayList<>();
        // An unknown table gives an empty result set and so an empty list, which tests poll on to
        // see a table dropped.
        try (Connection c = ((JdbcAccess) s.schema).getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        return cols;
    }

    /**
     * Same as Components.waitFor with the arguments swapped, so callers pass the condition first.
     */
    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        Components.waitFor(what, condition);
    }
}
