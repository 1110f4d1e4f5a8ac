/*
 * Builds a fixture on a local schema through the schema's own new-type factories. The constructor
 * creates two plain database entities and a many-to-one relationship between them under one write
 * lock. Further helpers create data trees, run code on the Swing event thread, and find
 * schema-editor nodes and Swing components. The entity and relationship fields are set once by the
 * constructor, and other tests in the package read them directly. The UI helpers poll with waitFor
 * because the editor and its nodes appear asynchronously.
 */
package com.im.ijc.core.test.datatrees;

import static com.im.ijc.core.test.Components.perform;
import static com.im.ijc.core.test.Components.waitFor;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.test.LocalSchema;
import com.im.ijc.df.impl.db.DBRelationshipNTO;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.List;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

/**
 * A local schema with two standard entities, Compounds and Samples, and a relationship from
 * Samples (field "Compound ID") to Compounds, made the way the module's wizards make them.
 */
final class TreeSchema {

    final LocalSchema ls;
    DFEntity compounds;
    DFEntity samples;
    DFRelationship rel;

    TreeSchema(LocalSchema ls) {
        this.ls = ls;
        // All three items are made inside one withLock call so they share one environment. The
        // relationship is created last because it needs both entities to exist.
        ls.withLock(env -> {
            compounds = entity("Compounds", env);
            samples = entity("Samples", env);
            rel = relationship("samples of compound", samples, compounds, env);
        });
    }

    DFEntity entity(String name, DFEnvironmentRW env) {
        // Filters the entity new types by two lists of capability classes and uses the first
        // match. An empty result fails in get(0) with an IndexOutOfBoundsException.
        List<DFNewType<DFEntity>> std = DIFUtilities.findAllAppropriateNewTypes(ls.schema.getEntities().getNewTypes(), false,
                new Class[]{DBEntityCapability.class}, new Class[]{StructureEntityCapability.class, SqlEntityCapability.class});
        ((DFNewTypeWellKnownOptions.SingleDFItem) std.get(0).getOptions()).setNewDFItemNameSafe(name);
        // The name is set on the new type's options before create runs. create returns a
        // collection, and only its first item is kept.
        return std.get(0).create(env).iterator().next();
    }

    /** A many-to-one relationship from a new integer field of {@code from} to the id of {@code to}. */
    DFRelationship relationship(String name, DFEntity from, DFEntity to, DFEnvironmentRW env) {
        // The foreign key is named after the target entity; for example, Compounds gives
        // "Compounds ID".
        DFField fk = DFFields.createIntegerField(from, to.getName() + " ID", null, env);
        // Scans the relationship new types for the first database type whose options are
        // many-to-one. That type is configured with name, source and destination, then created, so
        // at most one relationship results.
        for (DFNewType<DFRelationship> n : ls.schema.getRelationships().getNewTypes()) {
            if (n.getOptions() instanceof DBRelationshipNTO
                    && ((DBRelationshipNTO) n.getOptions()).getRelType() == DFRelationship.Type.MANY_TO_ONE) {
                DBRelationshipNTO o = (DBRelationshipNTO) n.getOptions();
                o.setNewDFItemNameSafe(name);
                o.setSrcField(fk);
                o.setDstField(to.getIdField());
                return n.create(env).iterator().next();
            }
        }
        // Reached only when no many-to-one database relationship type is offered.
        throw new AssertionError("no relationship type");
    }

    DFDataTree tree(String name, DFEntity root) {
        // A one-element array lets the lambda hand the created tree out of withLock.
        DFDataTree[] dt = new DFDataTree[1];
        ls.withLock(env -> dt[0] = DFDataTrees.createDataTree(root, name, env));
        return dt[0];
    }

    /** Runs the user's input on the event thread (dialogs of asynchronous actions open off it). */
    static void onEdt(Runnable input) {
        try {
            // Runs the input directly when already on the event thread, because invokeAndWait
            // called from that thread throws an Error.
            if (EventQueue.isDispatchThread()) {
                input.run();
            } else {
                EventQueue.invokeAndWait(input);
            }
        } catch (Exception ex) {
            // Exceptions thrown by the input reach this point wrapped in
            // InvocationTargetException, and interruptions as InterruptedException. Both are
            // rethrown as AssertionError so the test fails.
            throw new AssertionError(ex);
        }
    }

    /** Opens the schema editor from the schema's popup and returns its folder of the type. */
    Node editorFolder(com.im.ijc.core.nodes.SchemaEditorChildren.FolderType type) throws Exception {
        // Opens the editor the way the schema node's popup would, on the data object's node
        // delegate.
        perform(com.im.ijc.core.api.actions.EditSchemaAction.class, ls.dataObject.getNodeDelegate());
        com.im.ijc.core.ui.SchemaEditorTopComponent[] tc = new com.im.ijc.core.ui.SchemaEditorTopComponent[1];
        // Waits until the registry has an editor open for this schema and its editPanel field is
        // set. The array keeps the component found inside the lambda.
        waitFor("schema editor", () -> (tc[0] = com.im.ijc.core.ui.SchemaEditorTopComponent.getSchemaRegistry().getIfOpened(ls.schema)) != null
                && com.im.ijc.core.test.Components.field(tc[0], "editPanel") != null);
        ExplorerManager em = ((com.im.ijc.core.ui.SchemaEditorPanel) com.im.ijc.core.test.Components.field(tc[0], "editPanel")).getExplorerManager();
        // The root's children are read only after the editor has filled them.
        waitFor("schema in the editor", () -> em.getRootContext().getChildren().getNodesCount() > 0);
        Node[] folder = new Node[1];
        waitFor("folder " + type, () -> {
            // Looks only at the children of the root's first child. When several match the folder
            // type, the last one wins.
            for (Node n : em.getRootContext().getChildren().getNodes(true)[0].getChildren().getNodes(true)) {
                if (n.getLookup().lookup(com.im.ijc.core.nodes.SchemaEditorChildren.FolderType.class) == type) {
                    folder[0] = n;
                }
            }
            return folder[0] != null;
        });
        return folder[0];
    }

    /** The child node of the name, once it shows. */
    static Node child(Node parent, String name) throws Exception {
        // findChild is called again after the wait, so the node returned is the one present at
        // that moment.
        waitFor(name + " under " + parent, () -> parent.getChildren().findChild(name) != null);
        return parent.getChildren().findChild(name);
    }

    /** Chooses the item in the combo of the panel that offers it. */
    static void select(Container panel, Object item) {
        // Items are compared by identity, so item must be the very object the combo holds. Only
        // the first combo that offers it is changed.
        for (javax.swing.JComboBox<?> c : com.im.ijc.core.test.Components.all(panel, javax.swing.JComboBox.class)) {
            for (int i = 0; i < c.getItemCount(); i++) {
                if (c.getItemAt(i) == item) {
                    c.setSelectedIndex(i);
                    return;
                }
            }
        }
        throw new AssertionError("no combo offers " + item);
    }

    static <T extends java.awt.Component> T one(Container root, Class<T> type) {
        // The root itself counts if it has the type; otherwise the first descendant of that type
        // found is returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        List<T> all = com.im.ijc.core.test.Components.all(root, type);
        if (all.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " in " + root);
        }
        return all.get(0);
    }
}
