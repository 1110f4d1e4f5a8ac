/*
 * Builds a small test schema and offers helpers that create permanent lists and queries through
 * the same new-type mechanism the application uses. create makes a LocalSchema and then, inside
 * one withLock call, adds the entity, a text field, a data tree and the rows. The finished object
 * leaves through an AtomicReference because the lambda cannot assign a local variable. Each later
 * helper takes the schema lock again for its own work, so once create has returned they can be
 * called in any order. The name lookups in list and values read the entity directly without the
 * lock.
 */
package com.im.ijc.core.test.lists;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.ijc.core.test.LocalSchema;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.ContextGlobalProvider;

/** A local schema with one entity "Compounds" (id, text field "Name"), its data tree and five rows. */
final class ListsSchema {

    final LocalSchema local;
    final DFEntity entity;
    final DFField name;
    final DFDataTree dataTree;

    private ListsSchema(LocalSchema local, DFEntity entity, DFField name, DFDataTree dataTree) {
        this.local = local;
        this.entity = entity;
        this.name = name;
        this.dataTree = dataTree;
    }

    static ListsSchema create(File dir) throws Exception {
        LocalSchema local = LocalSchema.create(dir, "s1");
        AtomicReference<ListsSchema> made = new AtomicReference<>();
        local.withLock(env -> {
            // Filters the schema's entity new types by the two capability class lists and uses the
            // first result, naming it before create so the entity is made as "Compounds".
            List<DFNewType<DFEntity>> std = DIFUtilities.findAllAppropriateNewTypes(local.schema.getEntities().getNewTypes(),
                    false, new Class[]{DBEntityCapability.class}, new Class[]{StructureEntityCapability.class, SqlEntityCapability.class});
            ((DFNewTypeWellKnownOptions.SingleDFItem) std.get(0).getOptions()).setNewDFItemNameSafe("Compounds");
            // create returns a collection, and its first item is the new entity.
            DFEntity e = std.get(0).create(env).iterator().next();
            DFNewType<DFField> text = null;
            for (DFNewType<DFField> nt : e.getFields().getNewTypes()) {
                // Chooses the field new type whose type name is the id field's type with "Integer"
                // replaced by "Text", skipping types that only add an existing item; if several
                // match, the last one wins.
                if (nt.getType().equals(e.getIdField().getType().replace("Integer", "Text")) && !nt.isForAddingExistingItem()) {
                    text = nt;
                }
            }
            ((DFNewTypeWellKnownOptions.SingleDFItem) text.getOptions()).setNewDFItemName("Name");
            DFField name = text.create(env).iterator().next();
            // The data tree is rooted at the new entity, so resultSet and the queries work on
            // these rows.
            DFDataTree dt = DFDataTrees.createDataTree(e, "Compounds", env);
            for (String n : new String[]{"a", "b", "c", "d", "e"}) {
                Map<String, Object> row = new HashMap<>();
                // Rows are keyed by the field id, not its display name, and hold one letter each,
                // so the entity ends up with the five values a to e.
                row.put(name.getId(), n);
                local.schema.getDataProvider().getEntityDataProvider(e).insert(row, null, env);
            }
            // The reference is filled only after all inserts, so the object create returns already
            // has its rows.
            made.set(new ListsSchema(local, e, name, dt));
        });
        return made.get();
    }

    /** The data tree's default result set, filled with all rows. */
    DFResultSet resultSet() {
        AtomicReference<DFResultSet> rs = new AtomicReference<>();
        local.withLock(env -> rs.set(dataTree.getDefaultResultSet(true, env)));
        return rs.get();
    }

    /** A permanent list of the entity, made as the module's creators make one. */
    DFList permanentList(String listName, DFField field, List<?> values) {
        AtomicReference<DFList> l = new AtomicReference<>();
        local.withLock(env -> {
            // The options object belongs to the new type, so the name, field and values set on it
            // below are what the following create call uses.
            DFNewType<DFList> nt = entity.getLists().getNewTypes().get(0);
            DFNewTypeWellKnownOptions.NewList o = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
            o.setNewDFItemName(listName);
            o.setField(field);
            o.setValues(values);
            l.set(nt.create(env).iterator().next());
        });
        return l.get();
    }

    /** A permanent query of the data tree: the named field equals the value. */
    DFQuery permanentQuery(String queryName, String value) {
        return permanentQuery(dataTree, queryName, value);
    }

    /**
     * Works on any data tree, but the expression always compares this schema's Name field,
     * whatever tree is passed.
     */
    DFQuery permanentQuery(DFDataTree tree, String queryName, String value) {
        AtomicReference<DFQuery> q = new AtomicReference<>();
        local.withLock(env -> {
            DFNewType<DFQuery> nt = tree.getQueries().getNewTypes().get(0);
            DFNewTypeWellKnownOptions.NewQuery o = (DFNewTypeWellKnownOptions.NewQuery) nt.getOptions();
            o.setNewDFItemName(queryName);
            o.setExpression(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, value));
            q.set(nt.create(env).iterator().next());
        });
        return q.get();
    }

    /** The entity's permanent list of that name, or null. */
    DFList list(String listName) {
        // Unlike the creating helpers, this takes no schema lock.
        return entity.getLists().findItemByName(listName);
    }

    /** The values of the entity's list of that name, read from one lookup; null while there is none. */
    List<Comparable<?>> values(String listName) {
        DFList list = list(listName);
        // A missing list gives null rather than an empty list, so callers can tell "no list" from
        // "list with no values".
        return list == null ? null : list.getValues();
    }

    /** The global selection the lists window follows (the program's window system supplies it). */
    public static final class Context implements ContextGlobalProvider {

        /**
         * Static, so a test can add or remove objects here and every holder of the lookup below
         * sees the change.
         */
        static final InstanceContent CONTENT = new InstanceContent();
        private static final Lookup LOOKUP = new AbstractLookup(CONTENT);

        @Override
        public Lookup createGlobalContext() {
            // Returns the same lookup on every call, backed by the shared content above.
            return LOOKUP;
        }
    }
}
