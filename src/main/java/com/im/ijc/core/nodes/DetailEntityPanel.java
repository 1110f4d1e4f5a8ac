/*
 * Builds a two-tab Swing form where the user picks an entity new-type, names the new entity and
 * sets up the relationship that links the source entity to it. setSourceEntity must run first. It
 * fills the combos from the source entity's schema, binds the chosen new type's options and the
 * options of the schema's first relationship new-type, and then validates. After that, widget
 * edits reported by the DFCustomizerSupport callback go through handleWidgetChanged, which copies
 * the widgets into those option objects and revalidates; "name" changes on the options come back
 * through handlePropertyChanged. Callers read the result through getSelectedNewType,
 * getRelationshipOptions and isDestinationConstraint, since the apply and cancel methods do
 * nothing.
 */
package com.im.ijc.core.nodes;

import chemaxon.jchem.db.TableTypeConstants;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DFCustomizerSupport;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeListener;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Panel for defining a new detail entity and the relationship leading to it from a source entity.
 */
class DetailEntityPanel extends JPanel implements DFCustomizer {

    /**
     * Holds the widget map, the modified and valid flags and the error message shown to the
     * caller; the constructor's anonymous subclass routes its two callbacks to handleWidgetChanged
     * and handlePropertyChanged.
     */
    private final DFCustomizerSupport dfcSupport;

    /**
     * Set in setSourceEntity from the source entity; getLockable dereferences it, so calling that
     * before setSourceEntity fails.
     */
    private DFSchema schema;
    private DFEntity sourceEntity;

    /**
     * New type corresponding to a selected entity type.
     */
    private DFNewType<DFEntity> selectedNewType;
    
    /**
     * New type options corresponding to a selected entity type.
     */
    private DFNewTypeWellKnownOptions.NewDBEntity ntOptions;
    
    /**
     * New type options of a JChem type, currently selected.
     */
    private DFNewTypeWellKnownOptions.NewJChemBaseEntity jchemOptions;
    /**
     * Options of the schema's first relationship new type; applyWidgetStateToNTO fills its name
     * and type from the relationship tab.
     */
    private DFNewTypeWellKnownOptions.NewRelationship relationshipOptions;
    /**
     * Built in setSourceEntity over the schema's relationships; updateValid checks the trimmed
     * relationship name with it and treats a non-null result as a blocking error.
     */
    private DBNameUtils.Validator relationshipValidator;
    
    /**
     * Property keys shared with the DFCustomizerSupport widget map, which reports widget changes
     * under these names; handleWidgetChanged re-fires them as property changes of this panel.
     */
    private static final String PROP_ENTITY_TYPE = "entityType";     //NOI18N
    private static final String PROP_RELATIONSHIP_NAME = "relationshipName" ; //NOI18N
    private static final String PROP_DEST_CONSTRAINT = "destConstraint" ; //NOI18N
    
    /**
     * Weak wrapper around dfcSupport registered on the current ntOptions; it is kept so
     * entityTypeChanged can detach it before binding another options object.
     */
    private PropertyChangeListener weakDfSupport;
    /**
     * Database schema in which the property tables were found, chosen in setSourceEntity;
     * applyWidgetStateToNTO moves the new table name into it and uses it for unqualified property
     * table names.
     */
    private String propertyTableSchemaName;
    
    /**
     * Creates new form DetailEntityPanel
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    DetailEntityPanel() {
        // Every widget field is null until initComponents runs, so it must come before any
        // renderer or model setup.
        initComponents();
        entityTypeCombo.setRenderer(new DFObjectListCellRenderer(
                NbBundle.getMessage(
                        DetailEntityPanel.class, 
                        "LBL_SelectTypeComboOption" 
                    )
            ));
        
        tableTypeCombo.setRenderer(new TableTypesComboRenderer());
        
        // The offered table type codes are 0, 1 and 2; TableTypesComboRenderer turns them into
        // labels, and the selected Integer is copied into jchemOptions unchanged.
        Integer[] tableTypes = new Integer[]{0, 1, 2};
        
        ComboBoxModel tableTypesModel = new DefaultComboBoxModel<Integer>(tableTypes);
        tableTypeCombo.setModel(tableTypesModel);
        tableTypeCombo.setSelectedIndex(0);
        // Index 0 of this array is ONE_TO_MANY, the same default that setSourceEntity writes into
        // relationshipOptions, so the combo and the options agree before any user edit.
        DFRelationship.Type[] types = new DFRelationship.Type[] {
                DFRelationship.Type.ONE_TO_MANY,
                DFRelationship.Type.MANY_TO_ONE, 
                DFRelationship.Type.MANY_TO_MANY,
                DFRelationship.Type.ONE_TO_ONE,
        };
        relationshipTypeCombo.setModel(new DefaultComboBoxModel<DFRelationship.Type>(types));
        relationshipTypeCombo.setRenderer(new DFObjectListCellRenderer());
        relationshipTypeCombo.setSelectedIndex(0);
        
        // Keys are the property names under which dfcSupport reports each widget;
        // handleWidgetChanged tests for "relType" and for the entity type combo by component.
        Map<String, JComponent> map = new HashMap<>();
        map.put("newDFItemName", entityNameTF);
        map.put("domain", jChemPropsCombo);
        map.put("jchemTableType", tableTypeCombo);
        
        map.put("relType", relationshipTypeCombo);
        map.put("destConstraint", destConstraint);
        map.put(PROP_RELATIONSHIP_NAME, relationshipNameTF);
        map.put(PROP_ENTITY_TYPE, entityTypeCombo);
        dfcSupport = new DFCustomizerSupport(this, map) {

            @Override
            protected void propertyValueChanged(String propName, JComponent c) {
                handlePropertyChanged(propName);
            }

            @Override
            protected void widgetValueChanged(String propName, JComponent c) {
                handleWidgetChanged(propName, c);
            }
        };
        
        // Runs on any showing change, either shown or hidden, while the panel's own visible flag
        // is set, so the name field gets selection and focus when the dialog appears.
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0 &&
                        DetailEntityPanel.this.isVisible()) {
                    selectAndFocus();
                }
            }
        });
        
        // Keeps the relationship name derived from the entity name on each insert and removal;
        // changedUpdate only reports attribute changes, which a plain text field does not use, so
        // it is ignored.
        entityNameTF.getDocument().addDocumentListener( new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateRelationshipName();
           }

            @Override
            public void removeUpdate(DocumentEvent e) {
                 updateRelationshipName();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }
    
    /**
     * Selecting everything first lets the user's typing replace the proposed entity name instead
     * of appending to it.
     */
    private void selectAndFocus() {
        entityNameTF.selectAll();
        entityNameTF.requestFocus();
    }
    

    /**
     * Derives a table name for the new entity. It takes the database schema of the source entity's
     * first table info and normalizes the options' item name with a table validator that knows
     * every table name in that schema, with a length argument of 32. It then stores the
     * schema-qualified result in ntOptions. sourceEntity, schema and ntOptions must already be set
     * by setSourceEntity.
     */
    void updateTbls(){
                    DBEntityCapability dbEnt = DIFUtilities.findCapability(sourceEntity, 
                            DBEntityCapability.class);
                    String dbSchema = dbEnt.getTableInfos()[0].getSchema();
                    DBSchemaCapability dbSchemaCap =  DIFUtilities.findCapability(schema, DBSchemaCapability.class);
                   
                    DBNameUtils.Validator dbNameValidator = 
                            new DBNameUtils.DefaultValidator(
                                DBNameUtils.VType.TABLE, 
                                dbSchemaCap.getAllTableNames(dbSchema), 32);
                    String tbl = dbNameValidator.normalizeName(
                                ntOptions.getNewDFItemName());
                    SchemaQualifiedName tableName = new SchemaQualifiedName(dbSchema, tbl);
                    ntOptions.setTableName(tableName);
    }
    
    /**
     * False for every relationship type except ONE_TO_ONE, because updateConstraint disables and
     * clears the checkbox for the others.
     */
    boolean isDestinationConstraint() {
        return destConstraint.isSelected();
    }
    
    DFNewType<DFEntity> getSelectedNewType() {
        return selectedNewType;
    }
    
    DFNewTypeWellKnownOptions.NewRelationship getRelationshipOptions() {
        return relationshipOptions;
    }
    
    /**
     * Nothing is applied here: widget edits are written into the option objects as they happen,
     * and the owner reads them through the getters.
     */
    @Override
    public void applyChanges() {
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
    }

    @Override
    public void cancelChanges() {
        
    }

    /**
     * Holds the text last set by updateValid: the options' message, the relationship validator's
     * message, or null once both checks pass.
     */
    @Override
    public String getErrorMessage() {
        return dfcSupport.getErrorMessage();
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public boolean isDataValid() {
        return dfcSupport.isDataValid();
    }

    @Override
    public boolean isModified() {
        return dfcSupport.isModified();
    }

    /**
     * The bean is ignored; the panel is configured only through setSourceEntity.
     */
    @Override
    public void setObject(Object bean) {
    }

    /**
     * Rebinds the panel to the options of selectedNewType. It detaches the listener from the
     * previous options, attaches a fresh weak dfcSupport listener, shows or hides the
     * property-table widgets and loads the entity name. When selectedNewType is null it returns
     * after the detach, and ntOptions keeps pointing at the old object.
     */
    private void entityTypeChanged(){
        if(ntOptions != null)
            ntOptions.removePropertyChangeListener(weakDfSupport); 
        
        if(selectedNewType == null)
            return;
        
        DFNewTypeWellKnownOptions.NewDBEntity locNtOptions = 
                (DFNewTypeWellKnownOptions.NewDBEntity) 
                selectedNewType.getOptions();
        
        // getOptions can hand back the object that was bound before, for example when the same
        // type is picked again; the listener was just removed, so re-adding it below keeps one
        // registration, and the log only records the case.
        if(locNtOptions == ntOptions){
            Logger.getLogger(getClass().getName()).info("The same ntOptions instance registered two times.");
        }
        ntOptions = locNtOptions;
        weakDfSupport = WeakListeners.propertyChange(dfcSupport, ntOptions);
        ntOptions.addPropertyChangeListener(weakDfSupport);
        
        // Only NewJChemBaseEntity options get the table type and property table widgets; for other
        // types jchemOptions is cleared, so applyWidgetStateToNTO skips those fields.
        if (ntOptions instanceof DFNewTypeWellKnownOptions.NewJChemBaseEntity) {
            jchemOptions = (DFNewTypeWellKnownOptions.NewJChemBaseEntity) ntOptions;

            tableTypeCombo.setSelectedItem(jchemOptions.getJchemTableType());
            // Matches the combo by the table part of the stored name; if nothing ends up selected,
            // the first listed table is taken, so options with a null property table and a
            // two-entry list select the first entry.
            jChemPropsCombo.setSelectedItem(jchemOptions.getJChemPropertyTable() == null ? null : jchemOptions.getJChemPropertyTable().getTable());
            if(jChemPropsCombo.getSelectedItem() == null && jChemPropsCombo.getItemCount() > 0)
                jChemPropsCombo.setSelectedIndex(0);
            
            tableTypeLabel.setVisible(true);
            jchemPropLabel.setVisible(true);
            jChemPropsCombo.setVisible(true);
            tableTypeCombo.setVisible(true);
        }
        else {
            jchemOptions = null;
            jchemPropLabel.setVisible(false);
            jChemPropsCombo.setVisible(false);
            tableTypeCombo.setVisible(false);
            tableTypeLabel.setVisible(false);
        }
        
        // A null item name is shown as an empty field so the document listener and later trim
        // calls have text to work on.
        entityNameTF.setText(ntOptions.getNewDFItemName() == null ? "" : ntOptions.getNewDFItemName());
        entityNameTF.selectAll();
        entityNameTF.requestFocus();
    }

    /**
     * Must be called before the panel is shown. The entity needs a DBEntityCapability with at
     * least one table info, the schema needs a JChemSchemaCapability and at least one relationship
     * new type, and the filtered entity new types must include an index 0, or the lookups and
     * setSelectedIndex below fail.
     */
    public void setSourceEntity(DFEntity entity) {
        schema = entity.getSchema();

        sourceEntity = entity;
        DBEntityCapability dbEnt = 
                DIFUtilities.findCapability(sourceEntity, DBEntityCapability.class);
        String dbSchema = dbEnt.getTableInfos()[0].getSchema();
        
        // Widget notifications stay off while the combos are filled in code, so setModel and
        // setSelectedIndex do not reach handleWidgetChanged before ntOptions is bound; the finally
        // block turns them back on.
        dfcSupport.setIgnoreWidgetChanges(true);
        
        relationshipOptions = (DFNewTypeWellKnownOptions.NewRelationship) schema.getRelationships().getNewTypes().get(0).getOptions();
        relationshipOptions.setRelType(DFRelationship.Type.ONE_TO_MANY);
        relationshipValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.RELATIONSHIP, schema.getRelationships());
        List<DFNewType<DFEntity>> newtypes = DIFUtilities.findAllAppropriateNewTypes(
                schema.getEntities().getNewTypes(),
                false, 
                null,
                SqlEntityCapability.class,
                VirtualEntityCapability.class
                );
      
        DefaultComboBoxModel mdl = 
                new DefaultComboBoxModel<>(newtypes.toArray());
        
        // The model's initial selection is cleared and index 0 is then chosen explicitly; because
        // widget callbacks are off, selectedNewType is read back directly instead of through
        // handleWidgetChanged.
        mdl.setSelectedItem(null);
        entityTypeCombo.setModel(mdl);
        entityTypeCombo.setSelectedIndex(0);
        selectedNewType = (DFNewType<DFEntity>) entityTypeCombo.getSelectedItem();
        
        relationshipTypeCombo.setSelectedItem(relationshipOptions.getRelType());
        JChemSchemaCapability jcSchema = 
                DIFUtilities.findCapability(schema, JChemSchemaCapability.class);
        // Property tables are looked up first in the source entity's own database schema; only if
        // it has none does the default schema get used, and propertyTableSchemaName records which
        // one was chosen.
        Collection<String> chemProps = jcSchema.getJChemPropertyTables(dbSchema);
        propertyTableSchemaName = dbSchema;
        if (chemProps.isEmpty()) {
            propertyTableSchemaName = DIFUtilities.getDefaultSchemaName(schema);
            chemProps = jcSchema.getJChemPropertyTables(propertyTableSchemaName);
        }
        
        jChemPropsCombo.setModel(new DefaultComboBoxModel<>(chemProps.toArray()));
        
        // keep only fields mapped to a single integer-like column
        List<DFField> fields = sourceEntity.getFields().getItems();
        for(Iterator<DFField> it = fields.iterator();it.hasNext(); ){
            DFField field = it.next();
            DBFieldCapability dbfcap = 
                    DIFUtilities.findCapability(field, DBFieldCapability.class);
            // Fields without a DBFieldCapability stay in the list; for example, a field with two
            // columns is removed, and so is a single VARCHAR or BIGINT column, because only
            // INTEGER, DECIMAL, SMALLINT and NUMERIC pass.
            if(dbfcap != null){
                List<DBFieldCapability.DBColumn> cols = dbfcap.getColumns();
                if (cols.size() != 1) {
                    it.remove();
                } else {
                    int type = cols.get(0).getJdbcType();
                    if (!ImmutableList.of(Types.INTEGER, Types.DECIMAL, Types.SMALLINT, Types.NUMERIC).contains(type))
                        it.remove();
                }
            }
        }
        
        // Order matters: entityTypeChanged binds ntOptions, which updateValid dereferences, and
        // updateConstraint then disables the checkbox for the default ONE_TO_MANY.
        entityTypeChanged();
        updateValid();
        updateConstraint();
        try{
            ntOptions.addPropertyChangeListener((WeakListeners.propertyChange(dfcSupport, ntOptions)));
            // The setup above counts as no user edit, so the modified flag is reset before
            // validating again.
            dfcSupport.setModified(false);
            updateValid();
        }
        finally{
            dfcSupport.setIgnoreWidgetChanges(false);
        }
        updateRelationshipName();

        entityNameTF.selectAll();
        entityNameTF.requestFocus();
    }
    
    /**
     * Builds "<source entity name>_<trimmed entity name>", so source "Compounds" with name "
     * Batches " gives "Compounds_Batches"; before a source entity is set, it falls back to the
     * relationship options' own name.
     */
    private void updateRelationshipName(){
        if(sourceEntity != null)
        {
            String name = sourceEntity.getName() + "_" + entityNameTF.getText().trim();
            relationshipNameTF.setText(name);
        }
        else {
            relationshipNameTF.setText(relationshipOptions.getNewDFItemName());
        }
        relationshipNameTF.selectAll();
    }

    /**
     * The destination constraint is only offered for ONE_TO_ONE; any other type also clears the
     * checkbox so no stale selection survives a type change.
     */
    private void updateConstraint() {
        Object tp = relationshipTypeCombo.getSelectedItem();
        destConstraint.setEnabled(tp == DFRelationship.Type.ONE_TO_ONE);
        if(!destConstraint.isEnabled())
            destConstraint.setSelected(false);
    }
    
    /**
     * Re-fires the change as a property of this panel, with a combo's selected item as the new
     * value and null for other widgets. An entity type change rebinds ntOptions before the widgets
     * are written, so the name lands in the new options object, and a "relType" change updates the
     * checkbox. Every path then copies all widget state and revalidates.
     */
    private void handleWidgetChanged(String propName, JComponent comp) {
        Object val = null;
        if(comp instanceof JComboBox) {
            val = ((JComboBox)comp).getSelectedItem();
        }
        
        firePropertyChange(propName, null, val);
        
        if(comp == entityTypeCombo ){
            selectedNewType = (DFNewType<DFEntity>) entityTypeCombo.getSelectedItem();
            entityTypeChanged();
        }
        else if("relType".equals(propName)) {
            updateConstraint();
        }
        
        applyWidgetStateToNTO();
        updateValid();
    }

    /**
     * Writes every widget value into ntOptions, jchemOptions and relationshipOptions; dfcSupport's
     * bean-change handling is switched off between the two setIgnoreBeanChanges calls, which wrap
     * all the writes.
     */
    private void applyWidgetStateToNTO() {
        dfcSupport.setIgnoreBeanChanges(true);
        
        ntOptions.setNewDFItemName(entityNameTF.getText());
        
        // ntOptions must already hold a table name. If its schema differs from
        // propertyTableSchemaName (null-safe compare), the table moves to that schema, so ("A",
        // "T") with schema "B" becomes ("B", "T"), and the item name is written again after the
        // move.
        SchemaQualifiedName tableName = ntOptions.getTableName();
        if(!Objects.equal(tableName.getSchema(),propertyTableSchemaName)){
            tableName = new SchemaQualifiedName(propertyTableSchemaName,
                    tableName.getTable());
            ntOptions.setTableName(tableName);
            ntOptions.setNewDFItemName(entityNameTF.getText());
        }
        
        if(jchemOptions != null){
            Object type = tableTypeCombo.getSelectedItem();
            if(type instanceof Integer)
                jchemOptions.setJchemTableType((int) type);
            Object propTable = jChemPropsCombo.getSelectedItem();
            if(propTable != null){
                // An unqualified entry gets propertyTableSchemaName as its schema, so "PROPS" is
                // stored as that schema plus "PROPS", while a qualified entry keeps its own
                // schema.
                String[] splitSchemaFromTable = SchemaQualifiedName.splitSchemaFromTable(propTable.toString());
                if(splitSchemaFromTable[0] == null)
                    splitSchemaFromTable[0] = propertyTableSchemaName;

                jchemOptions.setJChemPropertyTable(
                    new SchemaQualifiedName(splitSchemaFromTable[0], 
                       splitSchemaFromTable[1]));
            }
        }
        
        // The relationship name is stored trimmed, the same form that updateValid checks and
        // updateRelationshipName builds.
        relationshipOptions.setNewDFItemName(relationshipNameTF.getText().trim());
        relationshipOptions.setRelType((DFRelationship.Type) relationshipTypeCombo.getSelectedItem());
        dfcSupport.setIgnoreBeanChanges(false);
    }
    
    /**
     * Reacts only to "name": the options' name is pushed into the field when it differs, which
     * fires the document listener and so also re-derives the relationship name; the options' name
     * must not be null here.
     */
    private void handlePropertyChanged(String propName) {
        if (propName.equals("name")) {
            String newName = ntOptions.getNewDFItemName();
            if (!newName.equals(entityNameTF.getText())) {
                entityNameTF.setText(newName);
                entityNameTF.selectAll();
            }
        }
    }

    /**
     * Checks the options first and the relationship name second; data is marked valid only when
     * both pass. In that case any message the options still report is shown in black as
     * information, with null shown as empty text, while either failure shows its message in red.
     */
    private void updateValid() {
        boolean basicValid = ntOptions.isValid();
        if (!basicValid) {
            dfcSupport.setDataValid(false);
            dfcSupport.setErrorMessage(ntOptions.getErrorMessage());
            errMessage.setForeground(Color.red);
            errMessage.setText(ntOptions.getErrorMessage());
        } else {
            String msg = relationshipValidator.validate(relationshipNameTF.getText().trim());
            if(msg != null){
                errMessage.setForeground(Color.red);
                dfcSupport.setDataValid(false);
                dfcSupport.setErrorMessage(msg);
                errMessage.setText(msg);
                return;
            }
            String errorMessage = ntOptions.getErrorMessage();
            dfcSupport.setErrorMessage(errorMessage);
            dfcSupport.setDataValid(true);
            if(errorMessage == null)
                errorMessage= "";
            errMessage.setForeground(Color.black);
            errMessage.setText(errorMessage);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Widget construction and layout only: an entity tab and a relationship tab stacked above
        // the error label.
        errMessage = new JLabel();
        jTabbedPane1 = new JTabbedPane();
        entityPanel = new JPanel();
        entityTypeLabel = new JLabel();
        entityTypeCombo = new JComboBox<>();
        entityNameLabel = new JLabel();
        entityNameTF = new JTextField();
        tableTypeLabel = new JLabel();
        tableTypeCombo = new JComboBox<>();
        jchemPropLabel = new JLabel();
        jChemPropsCombo = new JComboBox<>();
        relationshipPanel = new JPanel();
        relationshipTypeLabel = new JLabel();
        relationshipTypeCombo = new JComboBox<>();
        destConstraint = new JCheckBox();
        relationshipNameLabel = new JLabel();
        relationshipNameTF = new JTextField();

        errMessage.setForeground(Color.red);
        // The label starts red with bundle text until setSourceEntity runs updateValid and
        // replaces it.
        errMessage.setText(NbBundle.getMessage(DetailEntityPanel.class, "DetailEntityPanel.errMessage.text")); // NOI18N

        entityPanel.setName("");

        entityTypeLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_EntityType")); // NOI18N

        entityNameLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_EntityName")); // NOI18N

        tableTypeLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_Contents")); // NOI18N

        jchemPropLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_PropertyTable")); // NOI18N

        GroupLayout entityPanelLayout = new GroupLayout(entityPanel);
        entityPanel.setLayout(entityPanelLayout);
        entityPanelLayout.setHorizontalGroup(
            entityPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(entityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(entityNameLabel)
                    .addComponent(entityTypeLabel)
                    .addComponent(tableTypeLabel)
                    .addComponent(jchemPropLabel))
                .addGap(11, 11, 11)
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(entityTypeCombo, 0, 359, Short.MAX_VALUE)
                    .addComponent(entityNameTF, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
                    .addComponent(tableTypeCombo, 0, 359, Short.MAX_VALUE)
                    .addComponent(jChemPropsCombo, 0, 359, Short.MAX_VALUE))
                .addContainerGap())
        );
        entityPanelLayout.setVerticalGroup(
            entityPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(entityPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(entityTypeLabel)
                    .addComponent(entityTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(entityNameLabel)
                    .addComponent(entityNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(tableTypeLabel)
                    .addComponent(tableTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(entityPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jchemPropLabel)
                    .addComponent(jChemPropsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jTabbedPane1.addTab(NbBundle.getMessage(DetailEntityPanel.class, "Tab_entity"), entityPanel); // NOI18N

        relationshipTypeLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_RelationType")); // NOI18N

        destConstraint.setText(NbBundle.getMessage(DetailEntityPanel.class, "OPTION_DetailEntityPanel_DestConstraint")); // NOI18N

        relationshipNameLabel.setText(NbBundle.getMessage(DetailEntityPanel.class, "LBL_DetailEntityPanel_Relationship")); // NOI18N

        GroupLayout relationshipPanelLayout = new GroupLayout(relationshipPanel);
        relationshipPanel.setLayout(relationshipPanelLayout);
        relationshipPanelLayout.setHorizontalGroup(
            relationshipPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(relationshipPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(relationshipPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(relationshipPanelLayout.createSequentialGroup()
                        .addComponent(relationshipTypeLabel)
                        .addGap(18, 18, 18)
                        .addComponent(relationshipTypeCombo, 0, 346, Short.MAX_VALUE))
                    .addGroup(relationshipPanelLayout.createSequentialGroup()
                        .addComponent(relationshipNameLabel)
                        .addGroup(relationshipPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(relationshipPanelLayout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(destConstraint, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE))
                            .addGroup(relationshipPanelLayout.createSequentialGroup()
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(relationshipNameTF, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        relationshipPanelLayout.setVerticalGroup(
            relationshipPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(relationshipPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(relationshipPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(relationshipTypeLabel)
                    .addComponent(relationshipTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(relationshipPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(relationshipNameLabel)
                    .addComponent(relationshipNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(destConstraint)
                .addGap(128, 128, 128))
        );

        jTabbedPane1.addTab(NbBundle.getMessage(DetailEntityPanel.class, "Tab_relationship"), relationshipPanel); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addComponent(errMessage))
                .addContainerGap())
        );
        // The tab pane height is fixed at 222 with a 24-pixel top gap, and the error label sits
        // directly below it.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(errMessage)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    private JCheckBox destConstraint;
    private JLabel entityNameLabel;
    private JTextField entityNameTF;
    private JPanel entityPanel;
    /**
     * Raw combo holding the DFNewType items from setSourceEntity, shown with the
     * DFObjectListCellRenderer set in the constructor.
     */
    private JComboBox entityTypeCombo;
    private JLabel entityTypeLabel;
    private JLabel errMessage;
    /**
     * Raw combo whose items come from getJChemPropertyTables; applyWidgetStateToNTO splits the
     * selected item's string form into schema and table.
     */
    private JComboBox jChemPropsCombo;
    private JTabbedPane jTabbedPane1;
    private JLabel jchemPropLabel;
    private JLabel relationshipNameLabel;
    private JTextField relationshipNameTF;
    private JPanel relationshipPanel;
    private JComboBox relationshipTypeCombo;
    private JLabel relationshipTypeLabel;
    /**
     * Holds the Integer codes 0 to 2 set in the constructor, rendered by TableTypesComboRenderer.
     */
    private JComboBox tableTypeCombo;
    private JLabel tableTypeLabel;
    // End of variables declaration//GEN-END:variables

    @SuppressWarnings("rawtypes")
    private static class TableTypesComboRenderer extends DefaultListCellRenderer {
        /**
         * Maps each code to the entry at the same index of TableTypeConstants.TABLE_TYPE_NAMES;
         * the codes 0 to 3 are registered, while the combo only offers 0 to 2.
         */
        private static final Map<Integer, String> TABLE_TYPE_NAMES = new HashMap<>();
        static {                     
            TABLE_TYPE_NAMES.put(2, 
                    TableTypeConstants.TABLE_TYPE_NAMES[2]);
            
            TABLE_TYPE_NAMES.put(0, 
                    TableTypeConstants.TABLE_TYPE_NAMES[0]);
            
            TABLE_TYPE_NAMES.put(0, 
                    TableTypeConstants.TABLE_TYPE_NAMES[0]);
            
            
            TABLE_TYPE_NAMES.put(1, 
                    TableTypeConstants.TABLE_TYPE_NAMES[1]);
            
            TABLE_TYPE_NAMES.put(3, 
                    TableTypeConstants.TABLE_TYPE_NAMES[3]);
            
        }

        /**
         * A registered Integer shows its mapped name; null, non-Integer values and unregistered
         * codes show the bundle message DESC_unknownEntityType formatted with the value.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, 
                                                      boolean isSelected, boolean cellHasFocus) {
            JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String txt = null;
            if (value instanceof Integer) {
               txt = TABLE_TYPE_NAMES.get((Integer) value);
            }
            if (txt == null) {
                l.setText(NbBundle.getMessage(DetailEntityPanel.class, "DESC_unknownEntityType", new Object[]{value}));
            } else {
                l.setText(txt);
            }
            return l;
        }
    }
}
