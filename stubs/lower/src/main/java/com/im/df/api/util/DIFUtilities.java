/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.EnabledItemActionCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.WeakListeners;

/** Static helpers over the data framework's items, data and queries. */
public final class DIFUtilities {

    private static final Logger LOG = Logger.getLogger(DIFUtilities.class.getName());

    private DIFUtilities() {
    }

    // ---- capabilities -------------------------------------------------------------------------

    /** The item's capability of the given type, or null. */
    public static <T> T findCapability(DFItem item, Class<T> type) {
        if (item == null) {
            return null;
        }
        Collection<? extends DFCapability> caps = item.getCapabilities();
        if (caps == null) {
            return null;
        }
        for (DFCapability c : caps) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    /** Whether the action (by its class simple name) applies to the entity; true for no entity. */
    public static boolean isItemActionEnabled(DFEntity entity, String actionName) {
        EnabledItemActionCapability cap = findCapability(entity, EnabledItemActionCapability.class);
        return cap == null || cap.isEnabled(actionName);
    }

    /**
     * Whether rows of the entity may be edited. An entity allowing data edits has a
     * {@link DFDataEditCapability}; the capability has no finer, per-type setting.
     */
    public static boolean isEntityDataEditable(DFEntity entity, DFDataEditCapability.Type type) {
        return findCapability(entity, DFDataEditCapability.class) != null;
    }

    /** The database schema the schema lives in, or null for a schema without a database. */
    public static String getDefaultSchemaName(DFSchema schema) {
        DBSchemaCapability cap = findCapability(schema, DBSchemaCapability.class);
        return cap == null ? null : cap.getDefaultDBSchemaName();
    }

    /** The convertor of values of the given field data type. */
    public static DFDataConvertor findConvertorFor(Class<?> dataTypeCapability) {
        if (dataTypeCapability == DFFieldBooleanCapability.class) {
            return BooleanConvertor.INSTANCE;
        }
        for (com.im.df.impl.db.FieldType type : com.im.df.impl.db.FieldType.values()) {
            if (type.getCapabilityType() == dataTypeCapability) {
                return type.getConvertor();
            }
        }
        throw new IllegalArgumentException("Not a field data type: " + dataTypeCapability.getName());
    }

    // ---- lockables ------------------------------------------------------------------------------

    /** The lockable guarding changes of the item: its schema's, or the user's one for user items. */
    public static DFLockable getLockable(DFItem item) {
        DFSchema schema = DFSchemas.find(item);
        if (item instanceof DFUserItem) {
            return schema.getUserLockable((DFUserItem) item);
        }
        return schema.getLockable();
    }

    /** The lockable of the item's schema; for userItems the one for creating and changing user items. */
    public static DFLockable getLockable(DFItem item, boolean userItems) {
        DFSchema schema = DFSchemas.find(item);
        return userItems ? schema.getUserLockable() : schema.getLockable();
    }

    public static DFLockable getLockable(DFDataTree.Vertex vertex) {
        return getLockable(vertex.getDataTree());
    }

    public static DFLockable getLockable(DFResultSet resultSet) {
        return resultSet.getLockable();
    }

    public static DFLockable getLockable(DFResultSet.VertexState vertexState) {
        return vertexState.getResultSet().getLockable();
    }

    public static DFLockable getLockable(DFEntityDataProvider edp) {
        return edp.getLockable();
    }

    public static DFLockable getLockable(DFRelationDataProvider provider) {
        return provider.getLockable();
    }

    // ---- ownership ------------------------------------------------------------------------------

    /** The user name of the item's owner, or null for an item nobody owns. */
    public static String getOwnerUsername(DFItem item) {
        DFSharedObjectCapability cap = findCapability(item, DFSharedObjectCapability.class);
        return cap == null ? null : cap.getOwner();
    }

    /**
     * Whether the signed-in user owns the item. Items without an owner, and all items of a schema
     * without sign-in (one local user), count as the user's.
     */
    public static boolean amIOwner(DFItem item) {
        String owner = getOwnerUsername(item);
        if (owner == null) {
            return true;
        }
        IJCUserLoginService login = findCapability(DFSchemas.find(item), IJCUserLoginService.class);
        if (login == null) {
            return true;
        }
        String me = login.whoAmI();
        return me != null && owner.equalsIgnoreCase(me);
    }

    /** Whether the user may delete the item: it is not read-only and not owned by someone else. */
    public static boolean canDestroy(DFItem item) {
        return !getLockable(item).isLockedForever() && amIOwner(item);
    }

    // ---- schema readiness -----------------------------------------------------------------------

    /**
     * Told about the state changes of a schema provider and each time it has an open schema. Held
     * weakly by the provider: the registrant keeps it.
     */
    public abstract static class SchemaReadyRunnable {

        private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

        public abstract void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema);

        public void schemaStateChanged(DFSchemaProvider.State oldState, DFSchemaProvider.State newState) {
        }
    }

    /** Calls the runnable at once if the schema is open, and again on each later state change. */
    public static void registerWhenSchemaReady(final DFSchemaProvider provider, final SchemaReadyRunnable runnable) {
        PropertyChangeListener l = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (!"state".equals(evt.getPropertyName())) { // NOI18N
                    return;
                }
                DFSchemaProvider.State oldState = evt.getOldValue() instanceof DFSchemaProvider.State
                        ? (DFSchemaProvider.State) evt.getOldValue() : null;
                DFSchemaProvider.State newState = evt.getNewValue() instanceof DFSchemaProvider.State
                        ? (DFSchemaProvider.State) evt.getNewValue() : provider.getState();
                runnable.schemaStateChanged(oldState, newState);
                if (newState != null && newState.getSchema() != null) {
                    runnable.schemaReady(provider, newState.getSchema());
                }
            }
        };
        runnable.listeners.add(l);
        provider.addPropertyChangeListener(WeakListeners.propertyChange(l, provider));
        DFSchemaProvider.State state = provider.getState();
        if (state != null && state.getSchema() != null) {
            runnable.schemaReady(provider, state.getSchema());
        }
    }

    // ---- listeners ------------------------------------------------------------------------------

    /** A listener that hands events on to the given one while it is reachable, then unregisters. */
    public static DFEntityDataListener weakEntityDataListener(DFEntityDataListener listener, DFEntityDataProvider edp) {
        return new WeakEntityDataListener(listener, edp);
    }

    /**
     * Registers the listener on the data tree and on all its vertices (also those added later), so
     * it hears e.g. "fields" and "edges". The registrations last as long as the returned object is
     * kept.
     */
    public static Object registerListenerToDataTree(DFDataTree dataTree, PropertyChangeListener listener) {
        return new DataTreeRegistration(dataTree, listener);
    }

    // ---- items of the schema --------------------------------------------------------------------

    /** The vertices of all data trees of the entity's schema that show the entity. */
    public static List<DFDataTree.Vertex> findUsagesInDataTrees(DFEntity entity) {
        List<DFDataTree.Vertex> result = new ArrayList<>();
        for (DFDataTree dt : entity.getSchema().getDataTrees().getItems()) {
            for (DFDataTree.Vertex v : allVertices(dt.getRootVertex())) {
                if (entity.equals(v.getEntity())) {
                    result.add(v);
                }
            }
        }
        return result;
    }

    /** The relationships that have the entity at either end. */
    public static List<DFRelationship> findUsagesInRelationships(DFEntity entity) {
        List<DFRelationship> result = new ArrayList<>();
        for (DFRelationship rel : entity.getSchema().getRelationships().getItems()) {
            DFRelationship.Direction f = rel.getForward();
            if (entity.equals(f.getSrcField().getEntity()) || entity.equals(f.getDestField().getEntity())) {
                result.add(rel);
            }
        }
        return result;
    }

    /** The data tree edges (in all data trees of the schema) built on the relationship. */
    public static List<DFDataTree.Edge> findUsages(DFRelationship relationship) {
        List<DFDataTree.Edge> result = new ArrayList<>();
        DFSchema schema = DFSchemas.find(relationship);
        for (DFDataTree dt : schema.getDataTrees().getItems()) {
            for (DFDataTree.Vertex v : allVertices(dt.getRootVertex())) {
                for (DFDataTree.Edge e : v.getEdges()) {
                    if (relationship.equals(e.getRelationshipDir().getOwner())) {
                        result.add(e);
                    }
                }
            }
        }
        return result;
    }

    /** The lists of the fields' entities that hold values of one of the fields. */
    public static List<DFList> findDependentLists(Collection<? extends DFField> fields) {
        Set<DFEntity> entities = new LinkedHashSet<>();
        for (DFField f : fields) {
            entities.add(f.getEntity());
        }
        List<DFList> result = new ArrayList<>();
        for (DFEntity e : entities) {
            for (DFList list : e.getLists().getItems()) {
                if (fields.contains(list.getField())) {
                    result.add(list);
                }
            }
        }
        return result;
    }

    /** The first vertex (depth first from the given one) showing the entity, or null. */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex root, DFEntity entity) {
        for (DFDataTree.Vertex v : allVertices(root)) {
            if (entity.equals(v.getEntity())) {
                return v;
            }
        }
        return null;
    }

    /** The entities of the vertex and of all vertices below it. */
    public static Set<DFEntity> findAllTreeEntities(DFDataTree.Vertex root) {
        Set<DFEntity> result = new LinkedHashSet<>();
        for (DFDataTree.Vertex v : allVertices(root)) {
            result.add(v.getEntity());
        }
        return result;
    }

    /** The direction of the relationship that starts at the entity (forward when both do). */
    public static DFRelationship.Direction findDirectionFromOrigin(DFRelationship relationship, DFEntity origin) {
        if (origin.equals(relationship.getForward().getSrcField().getEntity())) {
            return relationship.getForward();
        }
        if (origin.equals(relationship.getReverse().getSrcField().getEntity())) {
            return relationship.getReverse();
        }
        throw new IllegalArgumentException("Relationship " + relationship.getName() + " does not start at "
                + origin.getName());
    }

    /** The direction of the relationship leading away from the entity. */
    public static DFRelationship.Direction getOutgoingDirection(DFEntity entity, DFRelationship relationship) {
        return findDirectionFromOrigin(relationship, entity);
    }

    private static List<DFDataTree.Vertex> allVertices(DFDataTree.Vertex root) {
        List<DFDataTree.Vertex> result = new ArrayList<>();
        if (root != null) {
            addVertices(root, result);
        }
        return result;
    }

    private static void addVertices(DFDataTree.Vertex v, List<DFDataTree.Vertex> result) {
        result.add(v);
        for (DFDataTree.Edge e : v.getEdges()) {
            addVertices(e.getDestination(), result);
        }
    }

    // ---- new types ------------------------------------------------------------------------------

    /**
     * The new types for adding existing items (forExisting) or for creating new ones, that have a
     * capability of each required type and none of an excluded type. Null arrays require or exclude
     * nothing.
     */
    public static <T> List<DFNewType<T>> findAllAppropriateNewTypes(List<DFNewType<T>> newTypes, boolean forExisting,
            Class<?>[] required, Class<?>... excluded) {
        List<DFNewType<T>> result = new ArrayList<>();
        for (DFNewType<T> nt : newTypes) {
            if (nt.isForAddingExistingItem() == forExisting
                    && hasAll(nt.getCapabilityTypes(), required) && hasNone(nt.getCapabilityTypes(), excluded)) {
                result.add(nt);
            }
        }
        return result;
    }

    /** The first of {@link #findAllAppropriateNewTypes}, or null. */
    public static <T> DFNewType<T> findFirstAppropriateNewType(List<DFNewType<T>> newTypes, boolean forExisting,
            Class<?>[] required, Class<?>... excluded) {
        List<DFNewType<T>> all = findAllAppropriateNewTypes(newTypes, forExisting, required, excluded);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The first new type of the given type key (for existing or new items), or null. */
    public static <T> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> newTypes, boolean forExisting, String type) {
        for (DFNewType<T> nt : newTypes) {
            if (nt.isForAddingExistingItem() == forExisting && Objects.equals(type, nt.getType())) {
                return nt;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static boolean hasAll(List<Class> capabilityTypes, Class<?>[] required) {
        if (required == null) {
            return true;
        }
        for (Class<?> r : required) {
            if (!hasCapability(capabilityTypes, r)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("rawtypes")
    private static boolean hasNone(List<Class> capabilityTypes, Class<?>[] excluded) {
        if (excluded == null) {
            return true;
        }
        for (Class<?> x : excluded) {
            if (hasCapability(capabilityTypes, x)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean hasCapability(List<Class> capabilityTypes, Class<?> wanted) {
        if (capabilityTypes != null) {
            for (Class c : capabilityTypes) {
                if (wanted.isAssignableFrom(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- values ---------------------------------------------------------------------------------

    /**
     * The values converted by the field's convertor; values it does not accept (and nulls) are left
     * out. listName only names the list in the log.
     */
    public static List<Object> convertValuesToCorrectType(DFField field, List<?> values, String listName) {
        DFDataConvertor convertor = field.getConvertor();
        List<Object> result = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v == null) {
                continue;
            }
            if (convertor == null) {
                result.add(v);
            } else if (convertor.checkDataAcceptance(v, null)) {
                result.add(convertor.convert(v, null));
            } else {
                LOG.log(Level.INFO, "List {0}: value {1} is not valid for field {2}, left out",
                        new Object[]{listName, v, field.getName()});
            }
        }
        return result;
    }

    /**
     * The values of targetField in the rows whose sourceField has one of the given values, in the
     * order of the given values, without duplicates. When both fields are the same the values are
     * only converted, unless forceValidation asks to keep only values found in the database.
     */
    public static List<? extends Object> convertListValues(DFField sourceField, DFField targetField,
            List<? extends Object> sourceValues, boolean forceValidation, DFEnvironmentRO env) {
        List<Object> typed = convertValuesToCorrectType(sourceField, sourceValues, null);
        if (sourceField.equals(targetField) && !forceValidation) {
            return new ArrayList<>(new LinkedHashSet<>(typed));
        }
        DFEntity entity = sourceField.getEntity();
        if (!entity.equals(targetField.getEntity())) {
            throw new IllegalArgumentException("Fields of different entities: " + sourceField.getName()
                    + ", " + targetField.getName());
        }
        if (typed.isEmpty()) {
            return new ArrayList<>();
        }
        DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        List<? extends Comparable<?>> ids;
        if (sourceField.equals(entity.getIdField())) {
            List<Comparable<?>> l = new ArrayList<>();
            for (Object v : typed) {
                l.add((Comparable<?>) v);
            }
            ids = l;
        } else {
            List<DFTermExpression> terms = new ArrayList<>();
            for (Object v : new LinkedHashSet<>(typed)) {
                terms.add(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, sourceField,
                        new HashMap<String, Object>(), v));
            }
            ids = edp.queryForIds(DFTermsFactory.createExprAndOr(Operators.OR, terms, null), SortDirective.EMPTY, env);
        }
        Set<DFField> fields = new HashSet<>(Arrays.asList(sourceField, targetField));
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(ids, fields, env);
        Map<Object, List<Object>> bySource = new LinkedHashMap<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : data.entrySet()) {
            Object src = sourceField.equals(entity.getIdField()) ? row.getKey() : row.getValue().get(sourceField.getId());
            bySource.computeIfAbsent(src, k -> new ArrayList<>()).add(row.getValue().get(targetField.getId()));
        }
        Set<Object> result = new LinkedHashSet<>();
        for (Object v : typed) {
            List<Object> targets = bySource.get(v);
            if (targets != null) {
                for (Object t : targets) {
                    if (t != null) {
                        result.add(t);
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** Null-safe equality of two lists. */
    public static boolean safeEqualsLists(List<?> a, List<?> b) {
        return Objects.equals(a, b);
    }

    // ---- data -----------------------------------------------------------------------------------

    /** Links the row myId (at the origin of the direction) to the row peerId (at its end). */
    public static void connectRelationalData(DFRelationship.Direction direction, Comparable<?> myId,
            Comparable<?> peerId, DFEnvironmentRW env) {
        DFSchema schema = DFSchemas.find(direction.getOwner());
        DFRelationDataProvider provider = schema.getDataProvider().getRelationshipDataProvider(direction);
        provider.addRelation(myId, Collections.singleton(peerId), env);
    }

    // ---- queries --------------------------------------------------------------------------------

    /** The expressions (not AND/OR, not ignored) of the query that test the field. */
    public static List<DFTermExpression> findSimpleFieldUsagesInQuery(DFTermExpression query, DFField field) {
        List<DFTermExpression> result = new ArrayList<>();
        if (query != null) {
            collectFieldUsages(query, field, result);
        }
        return result;
    }

    private static void collectFieldUsages(DFTermExpression expr, DFField field, List<DFTermExpression> result) {
        if (DFTermExpressions.isLogical(expr)) {
            for (DFTerm t : expr.getOperands()) {
                if (t instanceof DFTermExpression) {
                    collectFieldUsages((DFTermExpression) t, field, result);
                }
            }
        } else if (expr.getOperator() != Operators.IGNORE && field.equals(DFTermExpressions.getField(expr))) {
            result.add(expr);
        }
    }

    /**
     * The query extended by the expression: ANDed to the query (added to it when it is an AND);
     * the query's own options stay on the result.
     */
    public static DFTermExpression addNewExpression(DFTermExpression query, DFTermExpression expression,
            DFDataTree dataTree) {
        if (query == null) {
            return DFTermsFactory.createExprAndOr(Operators.AND, Collections.singletonList(expression), null);
        }
        List<DFTermExpression> items = new ArrayList<>();
        if (query.isAllData()) {
            items.add(expression);
        } else if (query.getOperator() == Operators.AND) {
            for (DFTerm t : query.getOperands()) {
                items.add((DFTermExpression) t);
            }
            items.add(expression);
        } else {
            items.add(query.changeOptions(Collections.<String, Object>emptyMap()));
            items.add(expression);
        }
        return DFTermsFactory.createExprAndOr(Operators.AND, items, query.getOptions());
    }

    // ---- helper classes -------------------------------------------------------------------------

    private static final class WeakEntityDataListener implements DFEntityDataListener {

        private final WeakReference<DFEntityDataListener> ref;
        private final DFEntityDataProvider edp;

        WeakEntityDataListener(DFEntityDataListener listener, DFEntityDataProvider edp) {
            this.ref = new WeakReference<>(listener);
            this.edp = edp;
        }

        private DFEntityDataListener get() {
            DFEntityDataListener l = ref.get();
            if (l == null) {
                edp.removeDFEntityDataListener(this);
            }
            return l;
        }

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsAdded(evt);
            }
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsDeleted(evt);
            }
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsUpdated(evt);
            }
        }
    }

    private static final class DataTreeRegistration implements PropertyChangeListener {

        private final PropertyChangeListener listener;
        private final Set<Object> registered = Collections.synchronizedSet(new HashSet<Object>());

        DataTreeRegistration(DFDataTree dataTree, PropertyChangeListener listener) {
            this.listener = listener;
            dataTree.addPropertyChangeListener(WeakListeners.propertyChange(this, dataTree));
            registerVertices(dataTree.getRootVertex());
        }

        private void registerVertices(DFDataTree.Vertex root) {
            for (DFDataTree.Vertex v : allVertices(root)) {
                if (registered.add(v)) {
                    v.addPropertyChangeListener(WeakListeners.propertyChange(this, v));
                }
                if (registered.add(v.getEntity())) { // the vertex's fields are the entity's: relay its "fields"
                    v.getEntity().addPropertyChangeListener(WeakListeners.propertyChange(this, v.getEntity()));
                }
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() instanceof DFEntity && !"fields".equals(evt.getPropertyName())) { // NOI18N
                return;
            }
            if ("edges".equals(evt.getPropertyName()) && evt.getSource() instanceof DFDataTree.Vertex) { // NOI18N
                registerVertices((DFDataTree.Vertex) evt.getSource());
            }
            listener.propertyChange(evt);
        }
    }

    private static final class BooleanConvertor implements DFDataConvertor {

        static final BooleanConvertor INSTANCE = new BooleanConvertor();

        @Override
        public Object createOptions() {
            return null;
        }

        @Override
        public boolean checkDataAcceptance(Object value, Object options) {
            return toBoolean(value) != null;
        }

        @Override
        public Object convert(Object value, Object options) {
            if (value == null) {
                return null;
            }
            Boolean b = toBoolean(value);
            if (b == null) {
                throw new IllegalArgumentException("Not a boolean value: " + value);
            }
            return b;
        }

        private static Boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                return d == 1 ? Boolean.TRUE : d == 0 ? Boolean.FALSE : null;
            }
            if (value instanceof String) {
                switch (((String) value).trim().toLowerCase(Locale.ROOT)) {
                    case "true": case "yes": case "y": case "1": // NOI18N
                        return Boolean.TRUE;
                    case "false": case "no": case "n": case "0": // NOI18N
                        return Boolean.FALSE;
                    default:
                        return null;
                }
            }
            return null;
        }
    }
}
