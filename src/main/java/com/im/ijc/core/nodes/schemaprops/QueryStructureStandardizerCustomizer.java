/*
 * Edits one query-structure standardizer configuration per structural search operator of a schema
 * and stores each one as an XAttribute. setObject loads every operator's XML into two maps: one
 * snapshot as loaded, and one working copy. Only the selected operator's XML is shown in the
 * ConfigBuilderPanel wrapped by StandardizerConfigPanel. Switching operators, or applying, first
 * copies the panel's XML back into the working map. Writing fails when the panel has disabled
 * items or its XML can't be produced. Edits made in the panel set the shared modified flag through
 * a listener. Changes made by the code itself are hidden from it by a guard flag.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.chemaxon.alchemist.configbuilder.Item;
import com.chemaxon.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.chemaxon.df.ui.util.SlowJChemInstancesProvider;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.openide.util.NbBundle;

/**
 * This customizer edits the query structure standardizers of a schema, one
 * for each structural search operator.<br/>
 *
 * Each standardizer is stored as an XML configuration in an XAttribute of the
 * schema.<br/>
 *
 * A search type selector at the top of this customizer is used to switch
 * between the search operators and displays the corresponding standardizer
 * configuration. Before switching, the configuration of the current search
 * type is kept in memory, so that all standardizers are up to date before
 * they are applied to the data schema.
 */
final class QueryStructureStandardizerCustomizer extends JPanel implements
        DFCustomizer {

    private static final Logger LOG = Logger.getLogger(QueryStructureStandardizerCustomizer.class.getName());
    private DFSchema schema;
    /**
     * Shared by the outer class and the inner config panel listener. Apply and cancel reset it.
     */
    private boolean modified;
    private XAttributeCapability schemaXAttrCap;
    /**
     * Persist name of the operator whose configuration is in the panel right now. It starts as the
     * first structural operator.
     */
    private String searchType;
    /**
     * Snapshot of the XAttribute values as last loaded, keyed by operator persist name.
     */
    private Map<String, String> schemaStandardizers;
    /**
     * Working copy that collects edits for every operator. It is compared to schemaStandardizers
     * to detect changes.
     */
    private Map<String, String> searchType2Standardizer;
    private final StandardizerConfigPanel standardizerConfigPanel;

    /**
     * Order matters: initComponents creates standardizerPanel and searchTypeCombo. initComponents2
     * then fills the combo and sets searchType. Only after that is the config panel built and
     * placed inside standardizerPanel.
     */
    QueryStructureStandardizerCustomizer() {
        initComponents();
        initComponents2();
        schemaStandardizers = Maps.newHashMap();
        searchType2Standardizer = Maps.newHashMap();
        standardizerConfigPanel = new StandardizerConfigPanel(this);
        replacePanelContent(standardizerPanel,
                standardizerConfigPanel.getConfigBuilderPanel());
        MacUtil.setTransparent(new JComponent[]{this, editorPanel, standardizerPanel});
    }

    private String getMessage(String label) {
        return NbBundle.getMessage(QueryStructureStandardizerCustomizer.class,
                label);
    }

    private void replacePanelContent(JPanel panel, Component content) {
        panel.removeAll();
        panel.add(content);
        panel.revalidate();
        panel.repaint();
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public void setObject(Object bean) {
        // Passing the same schema again returns early, so the current panel content and working
        // map are kept instead of being reloaded.
        if (schema == bean) {
            return;
        }

        schema = (DFSchema) bean;

        boolean enabled;
        if (schema != null) {
            schemaXAttrCap = DIFUtilities.findCapability(
                    schema, XAttributeCapability.class);
            loadStandardizers();
            // Editing is allowed only when the schema is not permanently locked. With no schema,
            // the combo is disabled.
            enabled = !getLockable().isLockedForever();
        } else {
            enabled = false;
        }

        UIUtilities.setEnabled(enabled, new JComponent[]{searchTypeCombo});
        // The flag is raised only when the working map differs from the loaded snapshot. Right
        // after loadStandardizers the two are equal copies, so no event fires.
        if (!searchType2Standardizer.equals(schemaStandardizers)) {
            modified = true;
            firePropertyChange("modified", !modified, modified);
        }
    }

    /**
     * Loads standardizers:
     * <ul>
     * <li>Loads all query standardizer XAttributes of the data schema, one
     * for each structural search type.</li>
     * <li>Shows the standardizer XML configuration for the currently selected
     * search type.</li>
     * </ul>
     */
    private void loadStandardizers() {
        schemaStandardizers = loadSchemaStandardizers();
        // The working map is a separate copy, so edits never touch the snapshot used for
        // comparison.
        searchType2Standardizer = Maps.newHashMap(schemaStandardizers);

        String standardizer = searchType2Standardizer.get(searchType);
        standardizerConfigPanel.setXML(standardizer);
    }

    private Map<String, String> loadSchemaStandardizers() {
        Map<String, String> type2Standardizer = Maps.newHashMap();

        // Every structural operator gets an entry, even when its XAttribute returns no value, so
        // applyChanges goes over each type.
        for (DFOperator operator : Operators.getAllStructural()) {
            String type = operator.getPersistName();
            String xAttrKey = getXAttrKey(type);
            String standardizer = schemaXAttrCap.getXAttribute(xAttrKey);
            type2Standardizer.put(type, standardizer);
        }

        return type2Standardizer;
    }

    /**
     * Builds the XAttribute key by appending the persist name, so type "T" maps to
     * "XATTR_SCHEMA_QUERY_STRUCTURE_STANDARDIZER_T".
     */
    private static String getXAttrKey(String type) {
        return "XATTR_SCHEMA_QUERY_STRUCTURE_STANDARDIZER_" + type;
    }

    @Override
    public void cancelChanges() {
        // Reloading from the schema drops all unsaved work, including changes stored for operators
        // that are not shown.
        loadStandardizers();
        modified = false;
        firePropertyChange("modified", !modified, modified);

    }

    @Override
    public void applyChanges() {
        String msg = getMessage("ExtraPropsCustomizer.msg.writtingXAttrs");
        // The lock is released in finally even if writing fails.
        DFLock lock = getLockable().obtainLock(msg);
        DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg,
                false);
        try {
            applyChanges(env);
        } finally {
            lock.release();
        }
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        // The panel may hold edits for the current operator that are not yet in the working map,
        // so they are copied in first. If that fails, nothing is written and the flag stays set.
        if (!storeCurrentStandardizer()) {
            return;
        }

        for (Map.Entry<String, String> entry : searchType2Standardizer.entrySet()) {
            String type = entry.getKey();
            String standardizer = entry.getValue();

            String xAttrKey = getXAttrKey(type);
            // A null or empty configuration, for example from a panel with no items, clears the
            // attribute instead of storing an empty value.
            if (Strings.isNullOrEmpty(standardizer)) {
                schemaXAttrCap.clearXAttribute(xAttrKey, env);
            } else {
                schemaXAttrCap.putXAttribute(xAttrKey, standardizer, env);
            }
        }
        modified = false;
        firePropertyChange("modified", !modified, modified);
    }

    private boolean storeCurrentStandardizer() {
        // A configuration with any disabled item is refused. An error dialog is shown on the AWT
        // thread and this returns false. The dialog callable's result is not used.
        if (panelContainsDisabledItems()) {
            try {
                UIUtilities.invokeAndWaitCheckAwt(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dialogs.showError(getMessage("Disabled_message"));
                        return false;
                    }
                });
            } catch (Exception ex) {
                LOG.log(Level.WARNING, ex.getMessage(), ex);
            }
            return false;
        }
        try {
            String standardizer = standardizerConfigPanel.getXML();
            searchType2Standardizer.put(searchType, standardizer);
        } catch (IOException ex) {
            LOG.log(Level.WARNING,
                    "Could not get standardizer configuration", ex);
            return false;
        }
        return true;
    }

    private boolean panelContainsDisabledItems() {
        for (Item item : standardizerConfigPanel.getConfigBuilderPanel().getItems()) {
            if (!item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the ConfigBuilderPanel and converts between its items and an XML string. It marks the
     * outer customizer modified when the user changes items.
     */
    private final class StandardizerConfigPanel {

        private JComponent component;
        /**
         * True while setXML loads items, so listener events caused by clearing and adding items
         * are not counted as user edits.
         */
        private boolean settingConfigBuilderPanel;
        private ConfigBuilderPanel configBuilderPanel;

        private StandardizerConfigPanel(JComponent component) {
            this.component = component;
            configBuilderPanel = (ConfigBuilderPanel) SlowJChemInstancesProvider.getStandardizerProvider().getNew();
            // Only "itemsChanged" events are watched. The listener field is assigned during field
            // initialization, before this constructor body runs, so it is not null here.
            configBuilderPanel.addPropertyChangeListener("itemsChanged", configListener);
        }
        private PropertyChangeListener configListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (!settingConfigBuilderPanel) {
                    modified = true;
                    // Fires on the outer customizer, which is the component passed to the
                    // constructor, so its listeners see the change.
                    component.firePropertyChange("modified", !modified, modified);
                }
            }
        };

        private ConfigBuilderPanel getConfigBuilderPanel() {
            return configBuilderPanel;
        }

        /**
         * Always clears the panel first. Null or empty XML leaves it empty, otherwise the items
         * parsed from the string are added.
         */
        private void setXML(String xml) {
            settingConfigBuilderPanel = true;
            configBuilderPanel.clear();
            if (!Strings.isNullOrEmpty(xml)) {
                // String.getBytes uses the platform default charset, the same one toString uses in
                // getXML.
                InputStream input = new ByteArrayInputStream(xml.getBytes());
                List<Item> items = configBuilderPanel.getConfigurationHandler().readConfiguration(input);
                configBuilderPanel.addItems(items);
            }
            settingConfigBuilderPanel = false;
        }

        private String getXML() throws IOException {
            List<Item> items = configBuilderPanel.getItemList();
            // An empty panel gives null instead of an empty document, which applyChanges turns
            // into clearing the attribute.
            if (items.isEmpty()) {
                return null;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            configBuilderPanel.getConfigurationHandler().writeConfiguration(items, outputStream);
            return outputStream.toString();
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

    editorPanel = new javax.swing.JPanel();
    searchTypeCombo = new javax.swing.JComboBox<String>();
    standardizerPanel = new javax.swing.JPanel();

    // The outer panel's minimum and preferred sizes are smaller than editorPanel's, so the editor
    // is shrunk inside a scroll-less host when space is short.
    setMinimumSize(new java.awt.Dimension(250, 180));
    setPreferredSize(new java.awt.Dimension(400, 200));

    editorPanel.setMinimumSize(new java.awt.Dimension(424, 250));
    editorPanel.setPreferredSize(new java.awt.Dimension(424, 541));

    searchTypeCombo.setMinimumSize(new java.awt.Dimension(100, 20));
    searchTypeCombo.setPreferredSize(new java.awt.Dimension(400, 20));

    standardizerPanel.setMinimumSize(new java.awt.Dimension(400, 200));
    standardizerPanel.setPreferredSize(new java.awt.Dimension(400, 500));
    standardizerPanel.setLayout(new java.awt.BorderLayout());

    javax.swing.GroupLayout editorPanelLayout = new javax.swing.GroupLayout(editorPanel);
    editorPanel.setLayout(editorPanelLayout);
    // The combo box sits above standardizerPanel, both stretch across the width, and only the
    // standardizer area grows vertically.
    editorPanelLayout.setHorizontalGroup(
      editorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
      .addGroup(editorPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(editorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(standardizerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(searchTypeCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        )
        .addContainerGap()
      )
    );
    editorPanelLayout.setVerticalGroup(
      editorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, editorPanelLayout.createSequentialGroup()
        .addComponent(searchTypeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(standardizerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap()
      )
    );

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(editorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap()
      )
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(editorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
        .addGap(31, 31, 31)
      )
    );
  }// </editor-fold>//GEN-END:initComponents

    /**
     * Fills the combo with persist names in the order given by Operators.getAllStructural and
     * selects the first one. This needs at least one structural operator, because values[0] is
     * read directly.
     */
    private void initComponents2() {

        List<String> searchTypes = new ArrayList<String>();
        for (DFOperator operator : Operators.getAllStructural()) {
            searchTypes.add(operator.getPersistName());
        }

        String[] values = searchTypes.toArray(new String[searchTypes.size()]);
        searchType = values[0];
        searchTypeCombo.setModel(new DefaultComboBoxModel<String>(values));

        searchTypeCombo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JComboBox combo = (JComboBox) evt.getSource();
                String newSearchType = (String) combo.getSelectedItem();
                // Choosing the same type again does nothing. When the panel content can't be
                // stored, the previous type is selected again. That re-fires this listener, but
                // searchType then equals the selection, so it returns without another store.
                if (!searchType.equals(newSearchType)) {
                    if (!storeCurrentStandardizer()) {
                        newSearchType = searchType;
                        combo.setSelectedItem(newSearchType);
                        return;
                    }

                    searchType = newSearchType;
                    // The new type's configuration is loaded with setXML, which does not raise the
                    // modified flag. A type with no stored value shows an empty panel.
                    String standardizer = searchType2Standardizer.get(newSearchType);
                    standardizerConfigPanel.setXML(standardizer);
                }
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JPanel editorPanel;
  private javax.swing.JComboBox<String> searchTypeCombo;
  private javax.swing.JPanel standardizerPanel;
  // End of variables declaration//GEN-END:variables

}
