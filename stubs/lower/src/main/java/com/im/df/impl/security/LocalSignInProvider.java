/* Stand-in for the absent sign-in and sharing services of the data framework (com.im.df): offered by every
 * open schema of the JDBC framework (registered in META-INF/services). */
package com.im.df.impl.security;

import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBItem;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.DBSchemaCapabilityProvider;
import com.im.df.api.ddl.DFCapability;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Gives each schema its sign-in services ({@link SchemaSignIn}) and each user item (view, query,
 * list, script, calculated field) its owner and sharing, also to the items made later.
 */
public final class LocalSignInProvider implements DBSchemaCapabilityProvider {

    private static final Set<String> CONTAINERS = Set.of("entities", "fields", "dataTrees", "scripts", "views", "queries", "lists");

    @Override
    public Collection<? extends DFCapability> createCapabilities(DBSchema schema) {
        SchemaSignIn signIn = new SchemaSignIn(schema);
        new Watcher(schema, signIn).attachAll();
        return List.of(signIn);
    }

    /** Adds the sharing to the user items that lack it, and watches the schema and each container owner for new items. */
    private static final class Watcher implements PropertyChangeListener {

        private final DBSchema schema;
        private final SchemaSignIn signIn;

        Watcher(DBSchema schema, SchemaSignIn signIn) {
            this.schema = schema;
            this.signIn = signIn;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (CONTAINERS.contains(e.getPropertyName())) {
                attachAll();
            }
        }

        void attachAll() {
            schema.removePropertyChangeListener(this);
            schema.addPropertyChangeListener(this);
            attach(schema.getScripts().getItems(), signIn);
            for (DFDataTree dt : schema.getDataTrees().getItems()) {
                watch(dt, this);
                attach(dt.getViews().getItems(), signIn);
                attach(dt.getQueries().getItems(), signIn);
                attach(dt.getScripts().getItems(), signIn);
            }
            for (DFEntity e : schema.getEntities().getItems()) {
                watch(e, this);
                attach(e.getLists().getItems(), signIn);
                attach(e.getFields().getItems(), signIn);
            }
        }
    }

    private static void watch(DFItem owner, PropertyChangeListener l) {
        owner.removePropertyChangeListener(l);
        owner.addPropertyChangeListener(l);
    }

    private static void attach(List<? extends DFItem> items, SchemaSignIn signIn) {
        for (DFItem item : items) {
            if (item instanceof DFUserItem && item instanceof DBItem
                    && DIFUtilities.findCapability(item, DFSharedObjectCapability.class) == null) {
                ItemSharing.attach((DBItem) item, signIn);
            }
        }
    }
}
