/*
 * Builds a new JChem-based entity, data tree and view from the rows of an R-group structure query,
 * with each source structure split into a core and its R-group ligands. create() runs two
 * background runners one after the other and waits for each. DataTreeCreator clones the queried
 * entity's JChem settings and adds R1..Rn text columns, optional "Rn ID" integer columns and
 * copies of the chosen fields. RowsCopier then standardizes and decomposes every exported row and
 * inserts one or more new rows per source row. The single RGroupDecomposition is shared: the first
 * runner sets its query and the second sets each target, so the setters and the run order must be
 * in place before create() is called.
 */
package com.im.ijc.core.wizards.rgrouptable;

import chemaxon.formats.MolExporter;
import chemaxon.license.LicenseException;
import chemaxon.sss.search.RGroupDecomposition;
import chemaxon.sss.search.SearchException;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.customproperties.DFCustomProperties;
import com.im.df.api.friend.extraproperties.FieldMimeType;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.IdGenerator;
import com.im.ijc.df.api.friend.extraproperties.FieldMimeTypeProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Keeps the settings for building an R-group table; create() stores both runners in fields, so
 * getNewView reflects the most recent call.
 */
public final class RGroupTableCreator {

    private static final Logger LOG = Logger.getLogger(RGroupTableCreator.class.getName());
    /**
     * Prefix for the R-group column names, so the i-th aligned R position becomes column "R" + i,
     * e.g. R1, R2.
     */
    private static final String RGROUP_COLUMN_NAME_PREFIX = "R";
    /**
     * Prepended repeatedly until a copied field name is unique, e.g. "Name" becomes "original
     * Name", then "original original Name" if that is also taken.
     */
    private static final String COLLIDING_COLUMN_NAME_PREFIX = "original ";
    /**
     * Formatted with the 1-based R index, e.g. 2 gives "R2 ID".
     */
    private static final String RGROUP_ID_COLUMN_NAME_TEMPLATE = "R%d ID";
    /**
     * Module preference key for the text size of each R-group column; DEFAULT_RG_SIZE (15000) is
     * used when it is unset.
     */
    public static final String PREF_RG_SIZE = "rgrouptable.rgroupSize";
    public static final int DEFAULT_RG_SIZE = 15000;

    private final DFResultSet.VertexState vertexState;
    private final DFSchema newEntitySchema;
    private final String dataTreeName;
    private final String entityName;
    private final String dtDescription;
    private final List<? extends DFField> copiedFields;
    /**
     * Shared by both runners: DataTreeCreator sets the query core and RowsCopier sets each target
     * molecule against that query.
     */
    private final RGroupDecomposition rgd;
    private final DFEntity queriedEntity;
    private final DFTermExpression lastExecutedQuery;

    private boolean includeAllRows = true;
    /**
     * Format name passed to MolExporter.exportToFormat when filling R-group cells.
     */
    private String rgFormat = "mrv";
    private RowsCopier copier;
    private DataTreeCreator dtCreator;
    private boolean useTextRenderersForRGroups = false;
    private boolean generateIDs = false;

    public RGroupTableCreator(DFResultSet.VertexState vertexState,
            DFSchema newEntitySchema, String dataTreeName,
            String entityName, String dtDescription, List<? extends DFField> copiedFields) {
        this.vertexState = vertexState;
        this.newEntitySchema = newEntitySchema;
        this.dataTreeName = dataTreeName;
        this.entityName = entityName;
        this.dtDescription = dtDescription;
        this.copiedFields = copiedFields;
        rgd = new RGroupDecomposition();
        // Align means it also corresponds to what user sees as an R-group table.
        // In other words, R number N corresponds to the N-th variable position defined
        // in the base structure.
        rgd.setAlign(true);
        // Entity and query are captured at construction, so a query run on the result set after
        // this point is not seen.
        queriedEntity = vertexState.getVertex().getEntity();
        lastExecutedQuery = vertexState.getResultSet().getLastExecutedQuery();
    }

    /**
     * Sets whether to include all rows or only the selected rows.
     * By default includes all rows.
     *
     * @param includeAllRows If true, including all rows.
     */
    public void setIncludeAllRows(boolean includeAllRows) {
        this.includeAllRows = includeAllRows;
    }

    /**
     * If true, the R-group fields are set up to use the text renderer.
     *
     * @param useTextRenderersForRGroups
     */
    public void setUseTextRenderersForRGroups(boolean useTextRenderersForRGroups) {
        this.useTextRenderersForRGroups = useTextRenderersForRGroups;
    }

    /**
     * Sets the export format for R groups.
     * @param rgFormat
     */
    public void setRgFormat(String rgFormat) {
        this.rgFormat = rgFormat;
    }

    /**
     * If true, new columns with IDs for unique R groups are also created.
     *
     * @param generateIDs
     */
    public void setGenerateIDs(boolean generateIDs) {
        this.generateIDs = generateIDs;
    }

    /**
     * The setters only take effect if called before this, because both runners read the flags
     * during their own phase.
     */
    public void create() {
        dtCreator = new DataTreeCreator();
        // Blocks until the new entity and its fields exist; if the data tree phase did not reach
        // its end, no rows are copied.
        dtCreator.start().waitFinished();
        if (!dtCreator.isFinishedOK()) {
            return;
        }
        DFEntity newEntity = dtCreator.getNewEntity();
        // Rows are inserted through the data provider of the freshly created entity.
        DFEntityDataProvider newEtyDataProvider = newEntity.getSchema().getDataProvider().getEntityDataProvider(newEntity);
        DFField newStructureField = dtCreator.getNewStructureField();
        copier = new RowsCopier(
                newEtyDataProvider,
                newStructureField,
                dtCreator.getRgFields(),
                dtCreator.getRgIdFields(),
                dtCreator.getAdditionalFieldsMapping());
        copier.start().waitFinished();
        // Runs after copying so that renderer and order changes apply to the finished view.
        updateNewViewSettings(newStructureField, newEntity);
    }

    private void updateNewViewSettings(DFField newStructureField, DFEntity newEntity) {
        DFView newView = getNewView();
        if (newView != null) {
            // The new structure field always uses the structure renderer.
            setStructFieldRenderer(newStructureField, false);
            List<DFField> rgFields = dtCreator.getRgFields();
            for (DFField rgField : rgFields) {
                setStructFieldRenderer(rgField, useTextRenderersForRGroups);
            }

            // Change table field order and move the new structure field and
            // the new RGroup fields to the front.
            DFLock lock = DIFUtilities.getLockable(newEntity).obtainLock(NbBundle.getMessage(RGroupTableCreator.class, "LOCK_FieldOrderUpdate"));
            DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock,
                    NbBundle.getMessage(RGroupTableCreator.class, "LBL_changingContainer"), false);
            // Example: with fields [ID, Structure, Name, R1, R2] the new order is [Structure, R1,
            // R2, ID, Name]; the remaining fields keep their relative order and any R ID fields
            // stay among them.
            List<DFField> orderedFields = Lists.newArrayList(newStructureField);
            orderedFields.addAll(rgFields);
            try {
                DFContainer<DFField> fieldsContainer = newEntity.getFields();
                List<DFField> fields = fieldsContainer.getItems();
                fields.removeAll(orderedFields);
                orderedFields.addAll(fields);
                fieldsContainer.setItemsOrder(orderedFields, env);
            } finally {
                env.getFeedback().finish();
                lock.release();
            }
        }
    }

    /**
     * Sets the {@code RGROUP_FIELD_RENDERER} custom property of the field to
     * the text or the structure renderer.
     *
     * @param field
     */
    private static void setStructFieldRenderer(DFField field, boolean textRenderer) {
        final StructureRendererCapability.RGroupRenderer renderer;
        if (textRenderer) {
            renderer = StructureRendererCapability.RGroupRenderer.TEXT;
        } else {
            renderer = StructureRendererCapability.RGroupRenderer.STRUCTURE;
        }
        DFCustomProperties.of(field).set(StructureRendererCapability.RGROUP_FIELD_RENDERER, renderer);
    }

    /**
     * Returns a view containing the new data tree.
     * Returns null before the {@link #create()} method has been run.
     */
    public DFView getNewView() {
        if (dtCreator != null) {
            return dtCreator.getNewView();
        }
        return null;
    }

    /**
     * Runs under the target schema's lock and creates the entity, data tree, view and every new
     * column; finishedOK stays false unless all steps pass.
     */
    private final class DataTreeCreator extends UIBackgroundRunnerRW {

        private final List<DFField> rgFields = new ArrayList<>();
        private final DFField oldStructureField;
        private DFField newStructureField;
        private DFEntity newEntity;
        private Map<DFField, DFField> additionalFieldsMapping;
        private DFView newView;
        private final List<DFField> rgIdFields = new ArrayList<>();

        private DataTreeCreator() {
            super(newEntitySchema.getLockable(),
                    getMessage("MSG_CREATING", dataTreeName), false);
            // get() fails here if the queried entity has no structure field.
            oldStructureField = ChemUtils.getStructureField(queriedEntity).get();
        }

        public DFView getNewView() {
            return newView;
        }

        private DFEntity getNewEntity() {
            return newEntity;
        }

        private List<DFField> getRgFields() {
            return rgFields;
        }

        private DFField getNewStructureField() {
            return newStructureField;
        }

        private List<DFField> getRgIdFields() {
            return rgIdFields;
        }

        private Map<DFField, DFField> getAdditionalFieldsMapping() {
            return additionalFieldsMapping;
        }

        public boolean isFinishedOK() {
            return finishedOK;
        }
        /**
         * Set only as the last step of the phase and read by create() after waitFinished.
         */
        private boolean finishedOK = false;

        /**
         * Order matters: the R fields must exist before the ID fields, whose count follows them,
         * and both before the copied fields, whose names are checked against every field already
         * on the new entity.
         */
        @Override
        public void phase1InRequestProcessor() {
            JChemEntityCapability originalEntCap = DIFUtilities.findCapability(queriedEntity, JChemEntityCapability.class);
            newEntity = cloneJChemBaseEntity(newEntitySchema, entityName, getEnvironment(), originalEntCap);
            DFDataTree newDataTree = DFDataTrees.createDataTree(newEntity, dataTreeName, getEnvironment());
            newDataTree.setDescription(dtDescription, getEnvironment());
            newView = DFViewsUtils.createViewForDataTree(newDataTree, null, getEnvironment());
            newStructureField = ChemUtils.getStructureField(newEntity).get();
            createFieldsForRGroups();
            if (generateIDs) {
                createFieldsForRGroupIds();
            }
            try {
                createAdditionalFields();
            } catch (UnknownItemMappingException ex) {
                LOG.log(Level.SEVERE, getMessage("ERR_CREATE_FIELDS"), ex);
                return;
            }
            finishedOK = true;
        }

        private void createFieldsForRGroupIds() {
            // One ID column per R column, numbered from 1: three R fields give "R1 ID", "R2 ID"
            // and "R3 ID".
            for (int i = 1; i <= rgFields.size(); i++) {
                String colName = String.format(RGROUP_ID_COLUMN_NAME_TEMPLATE, i);
                rgIdFields.add(DFFields.createIntegerField(newEntity, colName, colName, getEnvironment()));
            }
        }

        /**
         * Finds the query core searched on the old structure field in the last executed query and
         * makes it the decomposition query that RowsCopier later relies on.
         */
        private void createFieldsForRGroups() {
            ChemUtils.MolCoreDescriptor mcd =
                    ChemUtils.findMolCoreDescriptor(lastExecutedQuery, oldStructureField);
            Molecule queryStructure = mcd.getMoleculeCore();
            assert mcd.getMoleculeCore().isQuery() : "This action is available only for results of R-group queries.";
            rgd.setQuery(queryStructure);
            Molecule[] header = rgd.getLigandTableHeader(1, 2);
            FieldMimeTypeProperty mimeTypeProp = new FieldMimeTypeProperty();
            int rgSize = NbPreferences.forModule(RGroupTableCreator.class).getInt(PREF_RG_SIZE, DEFAULT_RG_SIZE);
            // Entry 0 of the header is skipped as the core, matching the layout addStructureData
            // fills; a header of length 4 yields R1, R2 and R3.
            for (int i = 1; i < header.length; i++) {
                String name = RGROUP_COLUMN_NAME_PREFIX + i;
                DFField rgField = DFFields.createTextField(newEntity, name, name, rgSize, getEnvironment());
                // Marks the text column with the structure MIME type attribute.
                rgField.putXAttribute(mimeTypeProp.getPropertyName(), FieldMimeType.STRUCTURE.getValue(), getEnvironment());
                rgFields.add(rgField);
            }
        }

        /**
         * Seeds the taken-name set with all fields already on the new entity, including the
         * structure and R columns, then copies each chosen field definition under a free name.
         */
        private void createAdditionalFields() throws UnknownItemMappingException {
            Set<String> fieldNames = new HashSet<>();
            additionalFieldsMapping = new HashMap<>();
            for (DFField field : newEntity.getFields().getItems()) {
                fieldNames.add(field.getName());
            }
            for (DFField field : copiedFields) {
                String newName = field.getName();
                while (fieldNames.contains(newName)) {
                    newName = COLLIDING_COLUMN_NAME_PREFIX + newName;
                }
                // Recording the chosen name stops two copied fields from ending up with the same
                // name.
                fieldNames.add(newName);
                DFField newField = FieldsMigration.copyFieldDefinition(field, newName, newEntity, getEnvironment());
                // Chemical terms fields are created on the new entity but left out of the mapping,
                // so copyAdditionalFields never writes values for them.
                if (!DFFields.isChemicalTerms(newField)) {
                    additionalFieldsMapping.put(field, newField);
                }
            }
        }
    }

    /**
     * Runs under the new entity's data provider lock, reads the chosen rows of the queried vertex,
     * decomposes each structure and inserts the resulting rows.
     */
    private final class RowsCopier extends UIBackgroundRunnerRW {

        /**
         * The canonical export of an R group serves as the lookup key for its ID.
         */
        private static final String CANONICAL_FORMAT = "smiles:u,r1";
        private final DFField newStructureField;
        private final DFField oldStructureField;
        private final List<DFField> rgFields;
        private final DFEntityDataProvider newEntityDataProvider;
        private final Map<DFField, DFField> additionalFieldsMap;
        private final List<DFField> rgIdFields;
        /**
         * 1-based counter advanced as each source row starts; used for progress and in error
         * messages.
         */
        private int currentRow;
        /**
         * One generator for the whole copy run, queried per ID field with the canonical R-group
         * string.
         */
        private final IdGenerator<DFField, String> idGenerator;
        private final Standardizer standardizer;

        private RowsCopier(DFEntityDataProvider newEntityDataProvider,
                DFField newStructureField,
                List<DFField> rgFields,
                List<DFField> rgIdFields,
                Map<DFField, DFField> additionalFieldsMap) {
            super(newEntityDataProvider.getLockable(),
                    getMessage("MSG_COPYING", dataTreeName), true);
            this.newEntityDataProvider = newEntityDataProvider;
            this.newStructureField = newStructureField;
            oldStructureField = ChemUtils.getStructureField(queriedEntity).get();
            this.rgFields = rgFields;
            this.additionalFieldsMap = additionalFieldsMap;
            this.rgIdFields = rgIdFields;
            idGenerator = new IdGenerator<>();
            JChemEntityCapability cap = DIFUtilities.findCapability(
                    oldStructureField.getEntity(),
                    JChemEntityCapability.class);
            // The source entity's standardizer is applied to each molecule before decomposition.
            standardizer = (cap != null) ? cap.getStandardizer() : null;
        }

        @Override
        public void phase1InRequestProcessor() {
            List<? extends Comparable<?>> idsToExport;
            if (includeAllRows) {
                idsToExport = vertexState.getIds();
            } else {
                idsToExport = vertexState.getSelectedRowsIds();
            }
            // All requested rows are fetched in one call; progress counts source rows, not
            // inserted rows.
            Map<Comparable<?>, Map<String, Object>> data = vertexState.getData(idsToExport, getEnvironment());
            getEnvironment().getFeedback().switchToDeterminate(data.size());
            // All-hits mode is on only if the first structure query on the old field carries
            // jchemSearchExtraOptions with rgroupAllHits true; a missing query, map or value
            // leaves it false.
            boolean allHits = false;
            DFTermExpression structQuery = findFirstStructureQuery(lastExecutedQuery, oldStructureField);
            if (structQuery != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> extraOptions = (Map<String, Object>) structQuery.getOptions().get("jchemSearchExtraOptions");
                if (extraOptions != null) {
                    Boolean value = (Boolean) extraOptions.get("rgroupAllHits");
                    allHits = (value != null) && value;
                }
            }
            currentRow = 1;
            for (Map<String, Object> row : data.values()) {
                // Checked before each source row; rows from earlier iterations have already been
                // passed to insert.
                if (getEnvironment().getFeedback().isCancelled()) {
                    throw new CancelException(getMessage("MSG_COPY_INTERRUPTED", dataTreeName));
                }
                getEnvironment().getFeedback().progress(currentRow++);
                // Row values are keyed by field ID.
                MarvinStructure oldStructure = (MarvinStructure) row.get(oldStructureField.getId());
                List<Map<String, Object>> newRows;
                if (oldStructure == null) {
                    // An empty structure cell gives one row holding only the copied fields.
                    newRows = new ArrayList<>();
                    newRows.add(new HashMap<String, Object>());
                } else {
                    Molecule standardizedMolecule = standardizeMolecule(oldStructure.getNative());
                    newRows = decomposeStructure(standardizedMolecule, allHits);
                }
                // Every new row of one source row gets the same copied values, so multiple hits
                // repeat the source row's other columns.
                for (Map<String, Object> newRow : newRows) {
                    copyAdditionalFields(row, newRow);
                }
                // All rows produced for one source row are inserted in a single call.
                newEntityDataProvider.insert(newRows, null, getEnvironment());
            }
        }

        /**
         * Collects the structural operators for the field once and passes them down the recursive
         * search.
         */
        private DFTermExpression findFirstStructureQuery(DFTermExpression expr, DFField field) {
            List<DFOperator> structOperators = Operators.getAllStructural(field);
            return findFirstStructureQueryImpl(expr, field, structOperators);
        }

        /**
         * Depth-first, left to right: for (A AND (B OR S)) where S is a structure search on the
         * field, S is returned; operands of logical expressions are cast to expressions.
         */
        private DFTermExpression findFirstStructureQueryImpl(DFTermExpression expr, DFField field, List<DFOperator> structOperators) {
            if (DFTermExpressions.isLogical(expr)) {
                for (DFTerm operand : expr.getOperands()) {
                    @SuppressWarnings("unchecked")
                    final DFTermExpression operandExpr = (DFTermExpression) operand;
                    DFTermExpression structQuery = findFirstStructureQueryImpl(operandExpr, field, structOperators);
                    if (structQuery != null) {
                        return structQuery;
                    }
                }
            } else if (structOperators.contains(expr.getOperator())
                    && field.equals(DFTermExpressions.getField(expr))) {
                return expr;
            }
            return null;
        }

        /**
         * Standardizes in place and returns the same object; after a license problem the dialog is
         * shown and the unstandardized molecule is used.
         */
        private Molecule standardizeMolecule(Molecule molecule) {
            try {
                standardizer.standardize(molecule);
            } catch (LicenseException ex) {
                IJCCoreUtils.showLicenseExpiredDialog(ex, false);
            } catch (IllegalArgumentException ex) {
                // The molecule is kept unstandardized and the problem is logged.
                LOG.log(Level.WARNING,
                        Bundle.STANDARDIZER_ERROR(currentRow),
                        ex);
            }
            return molecule;
        }

        /**
         * The shared decomposition gets this molecule as target and runs against the query set in
         * createFieldsForRGroups.
         */
        private List<Map<String, Object>> decomposeStructure(Molecule molecule, boolean allHits) {
            rgd.setTarget(molecule);
            // One new row per decomposition hit; at least one row is always returned.
            List<Map<String, Object>> ret = new ArrayList<>();
            Map<String, Object> newRow = new HashMap<>();
            ret.add(newRow);
            if (allHits) {
                final Molecule[][] table;
                try {
                    // Each table row is one hit laid out as structure followed by ligands; the
                    // first hit fills the row already in the list and each further hit adds a row,
                    // so three hits give three rows.
                    table = rgd.findLigandTable(0, 1);
                } catch (SearchException e) {
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.ERROR, getMessage("ERR_RGroup_Decomposition"), e);
                    // On failure the error is reported and the single returned row has no
                    // structure or R values, only the copied fields added later.
                    return ret;
                }
                if (table == null) {
                    // With no table, the row keeps the undecomposed molecule as its structure and
                    // no R values.
                    addStructureData(newRow, new Molecule[] { molecule });
                    return ret;
                }
                for (int row = 0; row < table.length; row++) {
                    Molecule[] structureAndRgroups = table[row];
                    // Throws IllegalStateException if a hit has more ligands than R columns, since
                    // addStructureData indexes rgFields by position.
                    Preconditions.checkState(structureAndRgroups.length <= rgFields.size() + 1,
                        "Decomposed molecules must fit into R-group fields");
                    if (row > 0) {
                        newRow = new HashMap<>();
                        ret.add(newRow);
                    }
                    addStructureData(newRow, structureAndRgroups);
                }
            } else {
                Molecule[] structureAndRgroups;
                try {
                    structureAndRgroups = rgd.findLigandTableRow(1);
                } catch (SearchException e) {
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.ERROR, getMessage("ERR_RGroup_Decomposition"), e);
                    return ret;
                }
                // With no match the row holds the original molecule and no R values.
                if (structureAndRgroups == null) {
                    structureAndRgroups = new Molecule[] { molecule };
                }
                Preconditions.checkState(structureAndRgroups.length <= rgFields.size() + 1,
                    "Decomposed molecules must fit into R-group fields");
                addStructureData(newRow, structureAndRgroups);
            }
            return ret;
        }

        /**
         * Element 0 goes to the new structure field and element k to column Rk; an array of length
         * 3 fills structure, R1 and R2.
         */
        private void addStructureData(Map<String, Object> newRowData, Molecule[] structureAndRgroups) {
            newRowData.put(newStructureField.getId(), new MarvinStructure(structureAndRgroups[0]));
            for (int rGroupNumber = 1; rGroupNumber < structureAndRgroups.length; rGroupNumber++) {
                int rGroupIndex = rGroupNumber - 1;
                DFField field = rgFields.get(rGroupIndex);
                final Molecule rGroup = structureAndRgroups[rGroupNumber];
                try {
                    newRowData.put(field.getId(),
                            MolExporter.exportToFormat(rGroup, rgFormat));
                } catch (IOException e) {
                    getEnvironment().getFeedback().addMessage(
                            DFFeedback.Type.ERROR,
                            getMessage("ERR_Export"),
                            e);
                }
                if (generateIDs) {
                    DFField rgIdfield = rgIdFields.get(rGroupIndex);
                    newRowData.put(rgIdfield.getId(), getRGroupId(rgIdfield, rGroup));
                }
            }
        }

        /**
         * Looks up each original value by field ID; a value absent from the source row is written
         * as null.
         */
        private void copyAdditionalFields(Map<String, Object> originalRow, Map<String, Object> newRow) {
            for (Map.Entry<DFField, DFField> e : additionalFieldsMap.entrySet()) {
                DFField originalField = e.getKey();
                DFField newField = e.getValue();
                Object originalValue = originalRow.get(originalField.getId());
                newRow.put(newField.getId(), originalValue);
            }
        }

        /**
         * If canonical export fails, a null key is still passed to the generator after the error
         * is reported.
         */
        private int getRGroupId(DFField rgIdfield, Molecule rGroup) {
            String canonicalMolString;
            try {
                canonicalMolString = MolExporter.exportToFormat(rGroup, CANONICAL_FORMAT);
            } catch (IOException e) {
                getEnvironment().getFeedback().addMessage(
                        DFFeedback.Type.ERROR,
                        getMessage("ERR_Canonical_Export", currentRow),
                        e);
                canonicalMolString = null;
            }
            return idGenerator.getId(rgIdfield, canonicalMolString);
        }
    }

    /**
     * Picks the new-type for the JChem base entity implementation and copies the original's JChem
     * options into it before creating one entity in the schema.
     */
    private static DFEntity cloneJChemBaseEntity(
            DFSchema schema,
            String entityName,
            DFEnvironmentRW env,
            JChemEntityCapability original) {
        List<DFNewType<DFEntity>> nts = schema.getEntities().getNewTypes();
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(
                nts,
                false,
                "IJC_Default_Implementation_v1_DBEntityJChemBase");
        DFNewTypeWellKnownOptions.NewJChemBaseEntity opts = (DFNewTypeWellKnownOptions.NewJChemBaseEntity) nt.getOptions();
        opts.setNewDFItemNameSafe(entityName);
        // The table type is copied only when it is among the valid types; otherwise the option's
        // own value is kept.
        for (int validType : opts.getValidJchemTableTypes()) {
            if (original.getJchemTableType() == validType) {
                opts.setJchemTableType(original.getJchemTableType());
                break;
            }
        }
        opts.setAbsoluteStereo(original.isAbsoluteStereo());
        opts.setDuplicateFiltering(original.isDuplicateFiltering());
        opts.setEmptyStructuresAllowed(original.isEmptyStructuresAllowed());
        // If one fingerprint setter throws, the setters after it in this block are skipped, e.g. a
        // bad int count leaves the edges set but the ones count not.
        try {
            opts.setNumberOfEdges(original.getNumberOfEdges());
            opts.setNumberOfInts(original.getNumberOfInts());
            opts.setNumberOfOnes(original.getNumberOfOnes());
        } catch (IllegalArgumentException ex) {
            LOG.log(
                    Level.INFO,
                    "Invalid fingerprint parameters, ignoring them.",
                    ex);
        }
        opts.setStandardizerConfig(original.getStandardizerConfig());
        opts.setTautomerDuplicateChecking(original.isTautomerDuplicateChecking());
        // Returns the first item the new-type creates.
        return nt.create(env).iterator().next();
    }

    /**
     * Resolves a message from this class's resource bundle with the given parameters.
     */
    private String getMessage(String key, Object... params) {
        return NbBundle.getMessage(RGroupTableCreator.class, key, params);
    }
}
