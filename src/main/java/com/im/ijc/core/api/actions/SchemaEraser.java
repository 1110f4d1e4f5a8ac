/*
 * Deletes a schema's entities, optionally its JChem property tables, and then the schema itself
 * through its provider. prepare must run first. It looks up the DB and JChem capabilities that
 * delete and the table logic rely on, splits the managed tables into ordinary, deletable-property
 * and protected sets, and records whether this is the only stored schema. Callers may adjust the
 * three delete flags between the two calls. delete releases the passed environment's lock and
 * takes the provider's lock for the final schema deletion.
 */
package com.im.ijc.core.api.actions;

import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Erases a schema: deletes its entities, optionally its property tables, and the schema itself.
 * The tables to delete are collected in {@link #prepare()}, the deletion is done in {@link #delete()}.
 */
final class SchemaEraser {

    private final DFSchemaProvider provider;
    private final DFSchema schema;
    private DBSchemaCapability dbSchema;
    private JChemSchemaCapability jchemSchema;
    private Set<String> tables = new HashSet<String>();
    private Set<String> properties = new HashSet<String>();
    /**
     * Property tables linked to tables outside this schema's managed set; they are never added to
     * properties, so delete never removes them.
     */
    private final Set<String> protectedProperties = new HashSet<String>();
    /**
     * Tables of this schema that protected property tables are linked to.
     */
    private Set<String> protectedTables = new HashSet<String>();
    private boolean deleteTables = true;
    private boolean deleteProperties = false;
    private boolean deleteIjcTables = true;
    /**
     * True only when the persistence lists exactly one schema and its id equals this schema's id.
     */
    private boolean lastSchema;
    private final DFEnvironmentRW env;
    /**
     * Filled by delete with each property table it has removed.
     */
    private final Collection<String> deletedProperties = new ArrayList<String>();

    public SchemaEraser(DFSchemaProvider provider, DFEnvironmentRW env) {
        this.env = env;
        this.provider = provider;
        this.schema = provider.getState().getSchema();
    }

    public void prepare() {
        dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
        jchemSchema = DIFUtilities.findCapability(schema, JChemSchemaCapability.class);
        collectTables();
        collectPropertyTables();
        DBSchemaPersistence p = DIFUtilities.findCapability(schema, DBSchemaPersistence.class);
        Collection<IjcSchemaDto> allSchemas = p.getAllSchemas(env);
        // With a null default, Iterables.find returns null when no dto matches. For example, a
        // single stored schema with another id gives false.
        lastSchema = allSchemas.size() == 1 && Iterables.find(allSchemas, new Predicate<IjcSchemaDto>() {

            @Override
            public boolean apply(IjcSchemaDto dto) {
                return dto.getItemId().equals(schema.getId());
            }
        }, null) != null;
    }

    public void delete() throws IOException {
        if (deleteTables) {
            for (DFEntity en : schema.getEntities().getItems()) {
                String msg = NbBundle.getMessage(SchemaEraser.class, "MSG_DeletingEntity", en.getName());
                env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                schema.getEntities().remove(en, true, env);
            }
            // jchemSchema is set in prepare, so delete depends on prepare having run.
            String s = jchemSchema.getDefaultDBSchemaName();
            // Property tables are removed only when deleteTables and deleteProperties are both
            // true.
            if (deleteProperties) {
                for (String tab : properties) {
                    String msg = NbBundle.getMessage(SchemaEraser.class, "MSG_DeletingPropertyTable", tab);
                    env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                    jchemSchema.removeJChemPropertyTable(s, tab, env);
                    deletedProperties.add(tab);
                }
            }
        }
        // The caller's lock is released before the provider lock is obtained; sub wraps env with
        // that new lock for the schema deletion.
        env.getLock().release();
        String lockableMsg = NbBundle.getMessage(SchemaEraser.class, "MSG_DeleteSchema");
        DFEnvironmentRW sub = EnvUtils.createRWFromRO(env, provider.getLockable().obtainLock(lockableMsg));
        try {
            String msg = NbBundle.getMessage(SchemaEraser.class, "MSG_DeletingSchemaItems");
            env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
            // IJC tables are dropped only when requested and this is the last schema.
            provider.deleteSchema(sub, deleteIjcTables && lastSchema);
        } finally {
            // The provider lock is released even when deleteSchema throws.
            sub.getLock().release();
        }
    }

    private void collectTables() {
        String s = dbSchema.getDefaultDBSchemaName();
        // Ordinary tables are the managed tables minus the JChem property tables and the system
        // tables. For example, managed {A,B,P}, property {P} and system {B} leave {A}.
        Set<String> al = new HashSet<String>(dbSchema.getManagedTables(s));
        al.removeAll(jchemSchema.getJChemPropertyTables(s));
        al.removeAll(dbSchema.getSystemTables());
        tables = al;
    }

    private void collectPropertyTables() {
        String s = dbSchema.getDefaultDBSchemaName();
        Set<String> myTables = dbSchema.getManagedTables(s);
        Set<String> propTables = new HashSet<String>(jchemSchema.getJChemPropertyTables(s));
        Set<String> noDelete = new HashSet<String>();
        for (Iterator<String> it = propTables.iterator(); it.hasNext();) {
            String pName = it.next();
            Set<String> associated = jchemSchema.getAssociatedTables(new SchemaQualifiedName(s, pName));
            // A property table is deletable only if every table it is linked to is managed here.
            // For example, managed {A,P} with P linked to {A,X}: X is not managed, so P becomes
            // protected, leaves propTables, and adds {A,X} to noDelete.
            if (!myTables.containsAll(associated)) {
                protectedProperties.add(pName);
                noDelete.addAll(associated);
                it.remove();
            }
        }
        // Keeping only managed tables trims the example's noDelete from {A,X} to {A}.
        noDelete.retainAll(myTables);
        protectedTables = noDelete;
        properties = propTables;
    }

    public DFSchemaProvider getProvider() {
        return provider;
    }

    public DFSchema getSchema() {
        return schema;
    }

    /**
     * This set is empty until prepare has run collectTables.
     */
    public Set<String> getTables() {
        return tables;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public Set<String> getProtectedProperties() {
        return protectedProperties;
    }

    public Set<String> getProtectedTables() {
        return protectedTables;
    }

    public boolean isDeleteTables() {
        return deleteTables;
    }

    public void setDeleteTables(boolean deleteTables) {
        this.deleteTables = deleteTables;
    }

    public boolean isDeleteProperties() {
        return deleteProperties;
    }

    public void setDeleteProperties(boolean deleteProperties) {
        this.deleteProperties = deleteProperties;
    }

    public boolean isDeleteIjcTables() {
        return deleteIjcTables;
    }

    public void setDeleteIjcTables(boolean deleteIjcTables) {
        this.deleteIjcTables = deleteIjcTables;
    }

    public boolean isLastSchema() {
        return lastSchema;
    }

    public Collection<String> getDeletedProperties() {
        return deletedProperties;
    }
}
