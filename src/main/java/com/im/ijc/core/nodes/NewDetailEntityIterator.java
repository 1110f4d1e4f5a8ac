/*
 * Runs a one-step wizard that creates a new detail entity and links it to an existing source
 * entity by a new relationship, then adds data-tree edges for that relationship. `show` opens the
 * dialog, `current` lazily builds the single `Panel` around a `DetailEntityPanel`, and
 * `readSettings` hands that panel the source entity once per `initialize`. On finish,
 * `instantiate` reads the relationship choice, picks a matching relationship new type and fills
 * its options. It then starts a background runner under the schema's lock that creates the entity,
 * any foreign-key field and the relationship, and adds the edges. The instance fields `relOpts`,
 * `relationshipNT`, `destConstraint`, `workingEnv` and `detailEntity` are set in that order before
 * the `create*` helpers read them.
 */
package com.im.ijc.core.nodes;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.df.impl.db.DBRelationshipNTO;

import java.awt.Component;
import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * `show` uses `WizardDescriptor` as the `Data` type, so `Panel` receives the descriptor as its
 * settings object.
 */
public final class NewDetailEntityIterator<Data> implements WizardDescriptor.InstantiatingIterator<Data> {

    /**
     * The first entity returned by the chosen entity new type; it stays null until the background
     * phase runs, and every `create*` helper depends on it.
     */
    private DFEntity detailEntity;
    private DFNewTypeWellKnownOptions.NewRelationship relOpts;
    private DFEnvironmentRW workingEnv;
    private DFNewType<DFRelationship> relationshipNT;
    private DFRelationship newRelationship;
    /**
     * Read only by `createOneToOne`: true puts the key field on the detail entity pointing at the
     * source id, and false puts it on the source entity pointing at the detail id.
     */
    private boolean destConstraint;

    private final DFEntity sourceEntity;
    /**
     * May be null, in which case `createEdges` adds an edge at every data-tree vertex that uses
     * the source entity.
     */
    private final DFDataTree.Vertex sourceVertex;
    /**
     * Shared with `Panel`, whose `addChangeListener` and `removeChangeListener` also write to this
     * list.
     */
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    private NewDetailEntityIterator<Data>.Panel<Data> panel;
    /**
     * Set by `initialize` and cleared by the first `readSettings`, so the panel is seeded with the
     * source entity only once per wizard run.
     */
    private boolean firstTime;

    private NewDetailEntityIterator(DFEntity sourceEntity, DFDataTree.Vertex sourceVertex) {
        this.sourceEntity = sourceEntity;
        this.sourceVertex = sourceVertex;
    }

    /**
     * Builds a fresh iterator for each call, so no state carries over between dialogs; the entity
     * name fills the title message.
     */
    public static void show(DFEntity entity, DFDataTree.Vertex vertex) {
        NewDetailEntityIterator<WizardDescriptor> iterator = new NewDetailEntityIterator<WizardDescriptor>(entity, vertex);
        WizardDescriptor wizardDescriptor = new WizardDescriptor(iterator);
        wizardDescriptor.setTitleFormat(new MessageFormat("{1}"));
        wizardDescriptor.setTitle(NbBundle.getMessage(NewDetailEntityIterator.class, "TITLE_NewDetailEntity", entity.getName()));
        wizardDescriptor.setHelpCtx(new HelpCtx("editing_datatrees"));
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        dialog.setVisible(true);
        dialog.toFront();
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void initialize(WizardDescriptor wizard) {
        this.firstTime = true;
    }

    public void uninitialize(WizardDescriptor wizard) {
    }

    @Override
    public void previousPanel() {
    }

    @Override
    public void nextPanel() {
    }

    @Override
    public String name() {
        return NbBundle.getMessage(NewIndexIterator.class, "TITLE_NewDetailEntity", sourceEntity.getName());
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    /**
     * The panel is created on first request and the same instance is returned afterwards, which
     * keeps its component and its listener wiring.
     */
    @Override
    public WizardDescriptor.Panel<Data> current() {
        if (panel == null) {
            panel = new Panel<Data>();
        }
        return panel;
    }

    /**
     * Everything is read from the panel on the calling thread before the runner starts; the
     * background phase only uses the captured fields. The returned set holds the single task
     * started by the runner.
     */
    @Override
    public Set instantiate() throws IOException {
        final DetailEntityPanel detailPanel = panel.component;
        detailPanel.updateTbls();
        relOpts = detailPanel.getRelationshipOptions();
        // Must follow the assignment of `relOpts`, because `findRelationshipNewType` reads the
        // selected type from it.
        relationshipNT = findRelationshipNewType();
        destConstraint = detailPanel.isDestinationConstraint();
        // Assumes the relationship new type's options are a `DBRelationshipNTO`; any other options
        // object fails this cast.
        DBRelationshipNTO opts = (DBRelationshipNTO) relationshipNT.getOptions();
        opts.setRelType(relOpts.getRelType());
        opts.setNewDFItemNameSafe(relOpts.getNewDFItemName());
        opts.setCreateConstraints(true);
        final DFNewType<DFEntity> entityNt = detailPanel.getSelectedNewType();
        DFSchema schema = sourceEntity.getSchema();
        DFLockable lockable = DIFUtilities.getLockable(schema);
        String msg = NbBundle.getMessage(NewDetailEntityIterator.class, "MSG_CreateDetailEntity");
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, msg, true) {

            @Override
            public void phase1InRequestProcessor() {
                // Kept in a field because the helper methods create their items in this same
                // environment.
                workingEnv = getEnvironment();
                Collection<DFEntity> newCol = entityNt.create(workingEnv);
                // Only the first created entity is used.
                detailEntity = newCol.iterator().next();
                // `ONE_TO_MANY` is built as a many-to-one relationship from the detail side, as
                // `createOneToMany` shows; any other value ends the phase with an exception.
                switch (relOpts.getRelType()) {
                    case MANY_TO_ONE:
                        newRelationship = createManyToOne();
                        break;
                    case ONE_TO_MANY:
                        newRelationship = createOneToMany();
                        break;
                    case ONE_TO_ONE:
                        newRelationship = createOneToOne();
                        break;
                    case MANY_TO_MANY:
                        newRelationship = createManyToMany();
                        break;
                    default:
                        throw new IllegalStateException("Unknown relationship type: " + relOpts.getRelType());
                }
                // Edges are added only when a relationship was produced.
                if (newRelationship != null) {
                    createEdges(workingEnv, newRelationship);
                }
            }

        };
        return Collections.singleton(runner.start());
    }

    /**
     * Models "one source to many details" as many-to-one from detail to source: the key field goes
     * on the detail entity and points at the source id. `relationshipNT` is already the
     * `MANY_TO_ONE` type here, because `findRelationshipNewType` maps `ONE_TO_MANY` to it.
     */
    private DFRelationship createOneToMany() {
        DFField fkField = createFKField(detailEntity, sourceEntity);
        DFNewTypeWellKnownOptions.NewRelationshipSimple opts = (DFNewTypeWellKnownOptions.NewRelationshipSimple) relationshipNT.getOptions();
        opts.setRelType(DFRelationship.Type.MANY_TO_ONE);
        opts.setSrcField(fkField);
        opts.setDstField(sourceEntity.getIdField());
        setFkNameSafe(opts.getForeignKey(), getDBSchema(fkField));
        return relationshipNT.create(workingEnv).iterator().next();
    }

    /**
     * For example, with `destConstraint` true the detail entity gets a key field named after the
     * source, and the relationship runs from that field to the source id.
     */
    private DFRelationship createOneToOne() {
        DFField fkField = destConstraint ? createFKField(detailEntity, sourceEntity) :
                createFKField(sourceEntity, detailEntity);
        DFNewTypeWellKnownOptions.NewRelationshipSimple opts = (DFNewTypeWellKnownOptions.NewRelationshipSimple) relationshipNT.getOptions();
        opts.setSrcField(fkField);
        getDBSchema(fkField);
        setFkNameSafe(opts.getForeignKey(), getDBSchema(fkField));
        opts.setDstField(destConstraint ? sourceEntity.getIdField() : detailEntity.getIdField());
        return relationshipNT.create(workingEnv).iterator().next();
    }

    /**
     * Returns the database schema capability of the schema that contains the item; its existing
     * constraint names drive FK name normalization.
     */
    private DBSchemaCapability getDBSchema(DFItem item) {
        return DIFUtilities.findCapability(DFSchemas.find(item), DBSchemaCapability.class);
    }

    /**
     * Puts the key field on the source entity and points it at the detail entity's id, so many
     * source rows can share one detail row.
     */
    private DFRelationship createManyToOne() {
        DFField fkField = createFKField(sourceEntity, detailEntity);
        DFNewTypeWellKnownOptions.NewRelationshipSimple opts = (DFNewTypeWellKnownOptions.NewRelationshipSimple) relationshipNT.getOptions();
        opts.setSrcField(fkField);
        opts.setDstField(detailEntity.getIdField());
        setFkNameSafe(opts.getForeignKey(), getDBSchema(fkField));
        return relationshipNT.create(workingEnv).iterator().next();
    }

    /**
     * No key field is created here; the relationship joins the two id fields. Both FK names are
     * normalized against the detail entity's schema capability.
     */
    private DFRelationship createManyToMany() {
        DFNewTypeWellKnownOptions.NewRelationshipMN opts = (DFNewTypeWellKnownOptions.NewRelationshipMN) relationshipNT.getOptions();
        opts.setSrcField(sourceEntity.getIdField());
        opts.setDstField(detailEntity.getIdField());
        DBSchemaCapability dbSchemaCap = getDBSchema(detailEntity);
        setFkNameSafe(opts.getDestFK(), dbSchemaCap);
        setFkNameSafe(opts.getSourceFK(), dbSchemaCap);
        return relationshipNT.create(workingEnv).iterator().next();
    }

    /**
     * Creates a field in `parent` to hold `foreignEntity`'s id. It prefers a new type that creates
     * a single new item and whose type equals the id field's type. Otherwise it falls back to the
     * first listed new type whatever its type, and `next()` throws if the list is empty.
     */
    private DFField createFKField(DFEntity parent, DFEntity foreignEntity) {
        DFField src = foreignEntity.getIdField();
        List<DFNewType<DFField>> newTypes = parent.getFields().getNewTypes();
        DFNewType<DFField> fieldNewType = null;
        for (DFNewType<DFField> fnt : newTypes) {
            if (!fnt.isForCreatingSingleItem() || fnt.isForAddingExistingItem()) {
                continue;
            }
            if (src.getType().equals(fnt.getType())) {
                fieldNewType = fnt;
                break;
            }
        }
        if (fieldNewType == null) {
            fieldNewType = newTypes.iterator().next();
        }
        // Assumes the chosen field new type uses single-item options; the name comes from a bundle
        // pattern filled with the foreign entity's name.
        DFNewTypeWellKnownOptions.SingleDFItem opts = (DFNewTypeWellKnownOptions.SingleDFItem) fieldNewType.getOptions();
        opts.setNewDFItemNameSafe(NbBundle.getMessage(NewDetailEntityIterator.class, "FMT_NewDetailEntityIterator_ForeignKeyField",
                new Object[]{foreignEntity.getName()}));
        return fieldNewType.create(workingEnv).iterator().next();
    }

    /**
     * A given vertex gets the only edge; otherwise every vertex using the source entity gets one,
     * and an empty usage list adds none.
     */
    private void createEdges(DFEnvironmentRW env, DFRelationship rel) {
        if (sourceVertex != null) {
            createEdge(sourceVertex, rel, env);
            return;
        }
        List<DFDataTree.Vertex> vertices = DIFUtilities.findUsagesInDataTrees(sourceEntity);
        for (DFDataTree.Vertex vertex : vertices) {
            createEdge(vertex, rel, env);
        }
    }

    private static void createEdge(DFDataTree.Vertex from, DFRelationship rel, DFEnvironmentRW env) {
        // The direction is worked out from the vertex's own entity, so the edge leads away from
        // the side that vertex shows.
        DFRelationship.Direction direction = DIFUtilities.findDirectionFromOrigin(rel, from.getEntity());
        from.addEdge(direction, env);
    }

    /**
     * Returns the first relationship new type in the source schema whose well-known options report
     * the selected type; options of any other kind are skipped. `ONE_TO_MANY` is first mapped to
     * `MANY_TO_ONE`, and no match throws `IllegalStateException`.
     */
    private DFNewType<DFRelationship> findRelationshipNewType() {
        DFRelationship.Type selectedRelType = relOpts.getRelType();
        if (selectedRelType == DFRelationship.Type.ONE_TO_MANY) {
            selectedRelType = DFRelationship.Type.MANY_TO_ONE;
        }
        DFSchema schema = sourceEntity.getSchema();
        List<DFNewType<DFRelationship>> newTypes = schema.getRelationships().getNewTypes();
        for (DFNewType<DFRelationship> nt : newTypes) {
            DFNewTypeOptions newTypeOptions = nt.getOptions();
            if (newTypeOptions instanceof DFNewTypeWellKnownOptions.NewRelationship) {
                DFNewTypeWellKnownOptions.NewRelationship nrNto=(DFNewTypeWellKnownOptions.NewRelationship) newTypeOptions;
                if (nrNto.getRelType() == selectedRelType) {
                    return nt;
                }
            }
        }
        throw new IllegalStateException("Cannot get relationship New Type for:" + selectedRelType);
    }

    /**
     * A null foreign-key option is left alone; otherwise the proposed name is normalized against
     * the constraint names already in its schema.
     */
    private void setFkNameSafe(DFNewTypeWellKnownOptions.NewRelationshipFK foreignKey, DBSchemaCapability dbSchema) {
        if (foreignKey != null) {
            SchemaQualifiedName name = foreignKey.getName();
            foreignKey.setNameSafe(getFKValidator(name.getSchema(), dbSchema).normalizeName(name));
        }
    }

    /**
     * Collects the unqualified part of each existing constraint name whose schema equals
     * `schemaName`; `Objects.equals` lets two null schemas match.
     */
    private DBNameUtils.DefaultValidator getFKValidator(String schemaName, DBSchemaCapability dbSchema) {
        List<String> constrs = new ArrayList<String>();
        for (SchemaQualifiedName constr : dbSchema.getConstraintNames()) {
            if (Objects.equals(schemaName, constr.getSchema())) {
                constrs.add(constr.getTable());
            }
        }
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.FK, constrs.toArray(new String[constrs.size()]), 32);
    }

    /**
     * Relays the detail panel's "columns" and "dataValid" property changes as `ChangeEvent`s to
     * the iterator's listeners, so the wizard re-checks `isValid`.
     */
    private class Panel<Data> implements WizardDescriptor.ValidatingPanel<Data>, PropertyChangeListener {

        private DetailEntityPanel component;

        Panel() {
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void storeSettings(Data settings) {
        }

        @Override
        public void readSettings(Data settings) {
            // Ensures the component exists before it is used.
            getComponent();
            if (firstTime) {
                component.setSourceEntity(sourceEntity);
            }
            firstTime = false;
        }

        /**
         * False until the component exists; it then needs valid data and an error message that is
         * null or empty.
         */
        @Override
        public boolean isValid() {
            return component != null
                    && component.isDataValid()
                    && (component.getErrorMessage() == null
                    || component.getErrorMessage().length() == 0);
        }

        @Override
        public HelpCtx getHelp() {
            return new HelpCtx("com.im.ijc.core.nodes.NewDetailEntityIterator$Panel");
        }

        @Override
        public Component getComponent() {
            if (component == null) {
                component = new DetailEntityPanel();
                component.addPropertyChangeListener(this);
                // Client properties for the wizard frame: a single, numbered step whose name comes
                // from the bundle, with the step list hidden.
                component.putClientProperty("WizardPanel_contentSelectedIndex", 0);
                component.putClientProperty("WizardPanel_contentData",
                        new String[]{NbBundle.getMessage(NewIndexIterator.class, "TITLE_NewDetailEntity")});
                component.putClientProperty("WizardPanel_autoWizardStyle", false);
                component.putClientProperty("WizardPanel_contentDisplayed", false);
                component.putClientProperty("WizardPanel_contentNumbered", true);
            }
            return component;
        }

        @Override
        public void validate() throws WizardValidationException {
            getComponent();
            String eMsg = component.getErrorMessage();
            // Any message other than null or the empty string blocks finishing.
            if (eMsg != null && !"".equals(eMsg)) {
                throw new WizardValidationException(null, null, eMsg);
            }
        }

        /**
         * Copies the listeners under a lock and notifies outside it, so a listener that adds or
         * removes listeners does not disturb the loop; with no listeners it returns at once.
         */
        private void fireStateChanged() {
            ChangeListener[] snapshot;
            synchronized (this) {
                if (listeners.isEmpty()) {
                    return;
                }
                snapshot = listeners.toArray(new ChangeListener[listeners.size()]);
            }
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener listener : snapshot) {
                listener.stateChanged(event);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any other property name is ignored.
            if ("columns".equals(evt.getPropertyName())) {
                fireStateChanged();
            } else if ("dataValid".equals(evt.getPropertyName())) {
                fireStateChanged();
            }
        }
    }
}
