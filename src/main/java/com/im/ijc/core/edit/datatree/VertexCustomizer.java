/*
 * Edits one vertex of a data tree in a Swing panel. The entity's own customizer fills the first
 * tab, and when the vertex has an incoming edge, the relationship's customizer fills the second
 * tab. A vertex without an incoming edge also shows the tree's name and description, and the root
 * vertex also shows two checkboxes backed by extended attributes of the tree. setObject must run
 * first, because most other methods read the vertex and child customizers it sets. Child
 * customizer events, edits in the registered widgets and checkbox toggles all lead into
 * updateValid, updateErrorMessage and updateModified, which merge child state with this panel's
 * own and publish the result through DFCustomizerSupport. Both apply paths finish by reloading
 * through setObject.
 */
package com.im.ijc.core.edit.datatree;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.Colors;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DFCustomizerSupport;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.SimpleProgressPanelRW;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 * Implements DFCustomizer by delegating its state flags (modified, valid, error message) to
 * dfcSupport, which the update methods keep current.
 */
public class VertexCustomizer extends JPanel implements DFCustomizer {
    /** The customizer which displays relationship properties */
    private DFCustomizer relationshipCustomizer;
    /** The customizer which displays entity properties */
    private DFCustomizer entityCustomizer;
    
    /** The vertex for which this customizer displays properties */
    private DFDataTree.Vertex vertex;
    
    /** Listens to property changes from customizer */
    private PropertyChangeListener changeListener;
    
    /** Used to validate data tree name */
    private DBNameUtils.Validator dataTreeNameValidator;
    
    /** Description and name update */
    private PropertyChangeListener dataTreeListener;
    
    /** If true, search results should be filtered */
    private boolean filterSearchResults;
    
    /** If true, the search definition should load all linked child rows */
    private boolean loadAllChildRows;
    
    /** All support for iJC dialogs */
    private final DFCustomizerSupport dfcSupport;
    
    // <editor-fold defaultstate="collapsed" desc=" Construction ">
    
    public VertexCustomizer()
    {
        // The name field, its label and the description panel start hidden; setObject's deferred
        // runnable shows them only for a vertex with no incoming edge.
        initComponents();
        descriptionPanel.setVisible(false);
        nameField.setVisible(false);
        nameLabel.setVisible(false);
        
        // Keys map the text widgets to property names so the support object can report edits in
        // them through widgetValueChanged.
        Map<String,JComponent> comps = new HashMap<String, JComponent>();
        comps.put("description", description);
        comps.put("name", nameField);
        
        dfcSupport = new DFCustomizerSupport(this, comps)
        {
            @Override
            protected void propertyValueChanged(String propName, JComponent c)
            {
                // When the support reports a "newDFItemName" change, the name field is reset to
                // the tree's current name, and only if the two differ, so an equal value is not
                // rewritten.
                if ("newDFItemName".equals(propName)) {
                    if (!nameField.getText().equals(vertex.getDataTree().getName())) {
                        nameField.setText(vertex.getDataTree().getName());
                    }
                }
            }
            
            // Any edit in a registered widget re-checks validity and the message (the tree's name).
            @Override
            protected void widgetValueChanged(String propName, JComponent comp)
            {
                updateValid();
                updateErrorMessage();
            }
        };
        
        // Makes the panel and its sub-panels transparent through MacUtil.
        MacUtil.setTransparent(new JComponent[]{this, descriptionPanel, tabs, entityPanel, relationshipPanel});
    }

    @Override
    public void setObject(Object bean)
    {
        // A fresh listener is made on every call, so wrappers registered on child customizers
        // during earlier calls keep the older instances.
        changeListener = createPropertyChangeListener();
        
        // The bean is cast directly, so any object that is not a DFDataTree.Vertex fails here with
        // a ClassCastException.
        vertex = (DFDataTree.Vertex) bean;

        // An invalid vertex or a vertex detached from a tree leaves the panel as it was, with no
        // child customizers loaded on a first call.
        if (!vertex.isValid()) {
            return;
        }
  
        DFDataTree dataTree = vertex.getDataTree();
        if (dataTree == null) {
            return;
        }
        
        final DFSchema schema = DFSchemas.find(dataTree);
        DFDataTree.Edge incoming = vertex.getIncomingEdge();

        // entity
        entityCustomizer = (DFCustomizer) BeanUtils.findUICustomizer(vertex.getEntity(), false);
        entityCustomizer.addPropertyChangeListener(WeakListeners.propertyChange(changeListener, entityCustomizer));
        entityCustomizer.setObject(vertex.getEntity());
        // Tab index 0 is the entity placeholder made in initComponents, and is replaced here by
        // the real customizer.
        tabs.setComponentAt(0, (Component) entityCustomizer);

        // relationship
        if (incoming != null) {
            // The relationship customizer is built only once and reused on later reloads, so its
            // listener is registered only once and its loaded object is not refreshed here.
            if (relationshipCustomizer == null) {
                UIUtilities.checkEDT();
                relationshipCustomizer = (DFCustomizer) BeanUtils.findUICustomizer(
                    incoming.getRelationshipDir().getOwner(), false);
                relationshipCustomizer.addPropertyChangeListener(
                        WeakListeners.propertyChange(changeListener, relationshipCustomizer));
                relationshipCustomizer.setObject(incoming.getRelationshipDir().getOwner());
                ((JComponent) relationshipCustomizer).putClientProperty(
                    "forceReadOnly", Boolean.TRUE);
            }
            
            tabs.setComponentAt(1, (Component) relationshipCustomizer);
        } else {
            // Without an incoming edge the relationship placeholder tab is dropped, but only while
            // both tabs are still there, so a repeated reload does not remove the entity tab.
            if (tabs.getComponentCount() == 2) {
                tabs.remove(1);
            }
            // Deferred to the event thread. Widget-change notifications are switched off around
            // the programmatic text loads, so filling the fields neither marks the panel modified
            // nor starts validation.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dfcSupport.setIgnoreWidgetChanges(true);
                    try {
                        description.setText(vertex.getDataTree().getDescription());
                        descriptionPanel.setVisible(true);
                        nameLabel.setVisible(true);
                        nameField.setVisible(true);
                        nameField.setText(vertex.getDataTree().getName());
                    } finally {
                        dfcSupport.setIgnoreWidgetChanges(false);
                    }
                }
            });
            // The name and description become editable only when the tree's lockable reports it is
            // not locked forever.
            DFLockable lck = DIFUtilities.getLockable(vertex.getDataTree(), false);
            boolean locked = !lck.isLockedForever();
            description.setEditable(locked);
            nameField.setEditable(locked);
        }

        // A freshly loaded object counts as unmodified, including after apply or cancel reloads
        // it.
        dfcSupport.setModified(false);

        // The validator is given the schema's existing data trees and the tree's current name.
        // updateValid and updateErrorMessage later check the edited name against it.
        dataTreeNameValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.DATATREE, schema.getDataTrees(),
            dataTree.getName());

        // Keeps the name field in step when the tree's "name" property changes elsewhere.
        dataTreeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The earlier ignore flag is saved and restored, not reset to false, so an event
                // that arrives during another suppressed update does not turn notifications back
                // on early.
                boolean ignoreWidget = dfcSupport.isIgnoreWidgetChanges();
                
                dfcSupport.setIgnoreWidgetChanges(true);
                
                try {
                    // Each reload adds a new listener to the tree, and earlier ones stay attached
                    // until their weak wrappers are cleared. Only the listener that is still
                    // current acts, so stale ones do nothing.
                    if (dataTreeListener == this) {
                        if ("name".equals(evt.getPropertyName())) {
                            // The field is compared in trimmed form, so a field showing "Tree "
                            // while the tree's name is "Tree" is left untouched.
                            if (!vertex.getDataTree().getName().equals(nameField.getText().trim())) {
                                nameField.setText(vertex.getDataTree().getName());
                            }
                        }
                    }
                } finally {
                    dfcSupport.setIgnoreWidgetChanges(ignoreWidget);
                }
            }
        };
        
        dataTree.addPropertyChangeListener(WeakListeners.propertyChange(dataTreeListener, dataTree));
        
        // Only the root vertex shows the two checkboxes and reads their stored state.
        if (vertex == vertex.getDataTree().getRootVertex()) {
            XAttributeCapability xAttr = DIFUtilities.findCapability(
                dataTree, XAttributeCapability.class);
            
            String filterXAttr = xAttr.getXAttribute("filterSearchResults");
            // Boolean.parseBoolean gives false for a missing attribute or for any text other than
            // "true" in any case, so an unset attribute loads as unchecked.
            filterSearchResults = Boolean.parseBoolean(filterXAttr);
            // The cached booleans hold the stored values, and updateModified compares the
            // checkboxes against them.
            filterSearchResultsCB.setSelected(filterSearchResults);

            String loadXAttr = xAttr.getXAttribute("loadAllConvergent");
            loadAllChildRows = Boolean.parseBoolean(loadXAttr);
            loadAllChildCB.setSelected(loadAllChildRows);
        } else {
            // For non-root vertices the checkboxes are hidden and stay unchecked, so they never
            // make updateModified report a change.
            filterSearchResultsCB.setVisible(false);
            loadAllChildCB.setVisible(false);
        }
    }

    /**
     * Sends the three DFCustomizer state properties raised by child customizers to the matching
     * recompute method. Any other property name is ignored.
     */
    private PropertyChangeListener createPropertyChangeListener() {
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("dataValid".equals(evt.getPropertyName())) {
                    updateValid();
                } else if ("errorMessage".equals(evt.getPropertyName())) {
                    updateErrorMessage();
                } else if ("modified".equals(evt.getPropertyName())) {
                    updateModified();
                }
            }
        };
    }

    /**
     * Valid only if the entity is valid, for the root the trimmed name is non-empty and the name
     * validator returns null, and the relationship, when present, is valid.
     */
    private void updateValid() {
        // The name checks apply only to the root. For example, a root name of "   " trims to ""
        // and fails at once, while a non-root vertex ignores the name field entirely.
        boolean valid = entityCustomizer.isDataValid();
        String name = nameField.getText().trim();
        // Only the root vertex shows and edits the data tree's name.
        valid = valid && (!isRootVertex() || name.length() > 0);
        
        if (valid && dataTreeNameValidator != null && isRootVertex()) {
            // The validator returns null for an acceptable name. Any non-null result is a problem
            // message, as updateErrorMessage shows.
            valid = dataTreeNameValidator.validate(name) == null;
        }

        // The relationship customizer's validity counts only once it exists, that is after some
        // reload saw an incoming edge.
        if (valid && relationshipCustomizer != null) {
            valid = relationshipCustomizer.isDataValid();
        }
        
        dfcSupport.setDataValid(valid);
    }

    /**
     * Reports the first problem found, in this order: entity, then relationship, then the root's
     * name check. A later source is consulted only while every earlier one returned null.
     */
    private void updateErrorMessage() {
        String msg = entityCustomizer.getErrorMessage();
        if (msg == null && relationshipCustomizer != null) {
            msg = relationshipCustomizer.getErrorMessage();
        }

        String name = nameField.getText().trim();
        if (msg == null && isRootVertex()) {
            msg = dataTreeNameValidator.validate(name);
        }
    
        dfcSupport.setErrorMessage(msg);
    }

    /**
     * A null tree description counts as empty text, so an empty text area is not seen as a change.
     * Only the root vertex shows the description.
     */
    private void updateModified() {
        String dataTreeDescription = vertex.getDataTree().getDescription();
        if (dataTreeDescription == null) {
            dataTreeDescription = "";
        }
        
        // The description counts as changed only for the root vertex. For example, a null tree
        // description with an empty text area gives "" equals "", so nothing is modified.
        boolean modified = isRootVertex() && !description.getText().equals(dataTreeDescription);
        modified = modified || entityCustomizer.isModified();
        // A change is reported when either checkbox differs from the value cached at load or at
        // the last applyChanges(env).
        modified = modified || !(filterSearchResultsCB.isSelected() == filterSearchResults &&
            loadAllChildCB.isSelected() == loadAllChildRows);
        
        if (relationshipCustomizer != null) {
            modified = modified || relationshipCustomizer.isModified();
        }

        dfcSupport.setModified(modified);
    }

    /**
     * Writes all pending edits within the given environment: first the child customizers, then the
     * two extended attributes, then, for the root, the description and name.
     */
    @Override
    public void applyChanges(DFEnvironmentRW env)
    {
        entityCustomizer.applyChanges(env);
        if (relationshipCustomizer != null) {
            relationshipCustomizer.applyChanges(env);
        }

        XAttributeCapability xAttr = DIFUtilities.findCapability(
            vertex.getDataTree(), XAttributeCapability.class);
        
        // Each attribute is written only when its checkbox differs from the cached value. The
        // cache is updated first, so later modified checks compare against the saved state.
        if (filterSearchResults != filterSearchResultsCB.isSelected()) {
            filterSearchResults = filterSearchResultsCB.isSelected();
            xAttr.putXAttribute("filterSearchResults", Boolean.toString(filterSearchResults), env);
        }

        if (loadAllChildRows != loadAllChildCB.isSelected()) {
            loadAllChildRows = loadAllChildCB.isSelected();
            xAttr.putXAttribute("loadAllConvergent", Boolean.toString(loadAllChildRows), env);
        }

        if (isRootVertex()) {
            // The text is compared as typed here, while the name below is compared and stored
            // trimmed.
            if (!description.getText().equals(vertex.getDataTree().getDescription())) {
                vertex.getDataTree().setDescription(description.getText(), env);
            }

            String name = nameField.getText().trim();
            if (!name.equals(vertex.getDataTree().getName())) {
                vertex.getDataTree().setName(name, env);
            }
        }
        
        // Reloading rebuilds the validator, the listeners and the modified flag from the updated
        // tree.
        setObject(vertex);
    }

    /**
     * A vertex detached from any tree is never treated as root.
     */
    private boolean isRootVertex() {
        DFDataTree dataTree = vertex.getDataTree();
        if (dataTree != null) {
            return dataTree.getRootVertex() == vertex;
        }
        return false;
    }

    @Override
    public boolean isModified() { return dfcSupport.isModified(); }

    @Override
    public boolean isDataValid() { return dfcSupport.isDataValid(); }

    /**
     * Uses the single-argument getLockable overload, unlike setObject and
     * updateDescriptionAndName, which pass false.
     */
    @Override
    public DFLockable getLockable() { return DIFUtilities.getLockable(vertex.getDataTree()); }

    @Override
    public String getErrorMessage() { return dfcSupport.getErrorMessage(); }

    /**
     * Cancelling reloads the fields from the vertex and discards widget edits.
     */
    @Override
    public void cancelChanges() { setObject(vertex); }

    /**
     * For the root, the name and description writes are handed to a background task, and this
     * method goes on to apply the child customizers and reload without waiting for that task.
     */
    @Override
    public void applyChanges()
    {
        if (isRootVertex()) {
            updateDescriptionAndName();
        }
        
        updateCustomizer(entityCustomizer);
        updateCustomizer(relationshipCustomizer);
        dfcSupport.setModified(false);
        setObject(vertex);
    }

    /**
     * Skips a missing customizer, such as the relationship one for a vertex with no incoming edge,
     * and any customizer without changes.
     */
    private void updateCustomizer(DFCustomizer customizer) {
        if (customizer != null && customizer.isModified()) {
            customizer.applyChanges();
        }
    }

    private void updateDescriptionAndName() {
        // The lock is taken on the calling thread before any work is queued, and the background
        // task releases it in its finally block.
        final DFLock lock = DIFUtilities.getLockable(vertex.getDataTree(), false).obtainLock(NbBundle.getMessage(
            VertexCustomizer.class, "LOCK_VertexCustomizer_setDescription")); // NOI18N
        // A one-element array lets the event-thread runnables share the dialog they create, since
        // inner classes can only capture final variables.
        final JDialog[] modalProgressDlg = new JDialog[1];
        String msg = NbBundle.getMessage(VertexCustomizer.class, "PROGRESS_VertexCustomizer_setDescription");

        final SimpleProgressPanelRW progressPanel = new SimpleProgressPanelRW(lock, msg, false);

        progressPanel.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
        final DialogDescriptor dd = new DialogDescriptor(progressPanel,
            NbBundle.getMessage(VertexCustomizer.class, "MSG_Please_wait")); // NOI18N
        dd.setModal(true);
        // With no options and, below, DO_NOTHING_ON_CLOSE, the user cannot dismiss the dialog;
        // only the completion runnable hides it.
        dd.setOptions(new Object[0]);

        // The modal dialog is opened later on the event thread because a modal setVisible(true)
        // blocks its caller until the dialog closes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                modalProgressDlg[0] = (JDialog)DialogDisplayer.getDefault().createDialog(dd);
                modalProgressDlg[0].pack();
                modalProgressDlg[0].setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                modalProgressDlg[0].setVisible(true);
            }
        });

        // The widget values are read here on the calling thread, before setObject reloads them.
        final String descriptionText = description.getText();
        final String nameText = nameField.getText().trim();

        // The tree updates run on the RequestProcessor worker thread and report progress to the
        // panel's feedback.
        RequestProcessor.getDefault().post(new Runnable() {
            @Override
            public void run() {
                // Holds any failure from the worker so the event-thread runnable below can report
                // it.
                final Exception[] exception = new RuntimeException[1];

                try {
                    String text = descriptionText;
                    text = text.trim();
                    // A description that is empty after trimming is stored as null, so "  " clears
                    // the description instead of saving blanks.
                    if ("".equals(text)) {
                        text = null;
                    }

                    vertex.getDataTree().setDescription(text, progressPanel);
                    
                    String name = nameText;
                    // The name is written only when it differs from the current tree name, so an
                    // unchanged name causes no rename.
                    if (!name.equals(vertex.getDataTree().getName())) {
                        vertex.getDataTree().setName(name, progressPanel);
                    }
                } catch (Exception exc) {
                    exception[0] = exc;
                } finally {
                    // The feedback is finished and the lock released whether or not the writes
                    // succeeded.
                    progressPanel.getFeedback().finish();
                    lock.release();
                }

                // Closing runs on the event thread after the show runnable, which was queued
                // earlier. A modal dialog keeps dispatching events while shown, so this runnable
                // can run while it is open and finds the dialog already created.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressPanel.finish();
                        modalProgressDlg[0].setVisible(false);
                        modalProgressDlg[0].dispose();

                        // Any failure is logged at SEVERE and shown to the user. The localized
                        // message is inserted into the bundle's pattern through MessageFormat.
                        if (exception[0] != null) {
                            String errorMsg = NbBundle.getMessage(VertexCustomizer.class, // NOI18N
                                "EXC_VertexCustomizer_setting_changes"); // NOI18N
                            Logger.getLogger(VertexCustomizer.class.getName()).log(Level.SEVERE,
                                errorMsg, exception[0]);
                            String msg = MessageFormat.format(errorMsg, exception[0].getLocalizedMessage());
                            NotifyDescriptor.Exception exc = new NotifyDescriptor.Exception(exception[0], msg);
                            DialogDisplayer.getDefault().notify(exc);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Accessors for tests that expose the cached attribute values and the checkbox widgets.
     */
    @VisibleForTesting
    boolean isFilterSearchResults() { return filterSearchResults; }
    
    @VisibleForTesting
    boolean isLoadAllChild() { return loadAllChildRows; }
    
    @VisibleForTesting
    JCheckBox getFilterSearchResultsCB() { return filterSearchResultsCB; }
    
    @VisibleForTesting
    JCheckBox getLoadAllChildCB() { return loadAllChildCB; }
    // </editor-fold>
    
    // This method is called from within the constructor to
    /* initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor. */
    private void initComponents()
    {

        nameLabel = new JLabel();
        nameField = new JTextField();
        descriptionPanel = new JPanel();
        descriptionLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        // The description starts read-only. setObject makes it editable depending on the tree's
        // lock state.
        description = new JTextArea();
        tabs = new JTabbedPane();
        entityPanel = new JPanel();
        relationshipPanel = new JPanel();
        errorLabel = new JLabel();
        filterSearchResultsCB = new JCheckBox();
        loadAllChildCB = new JCheckBox();

        nameLabel.setText(NbBundle.getBundle(VertexCustomizer.class).getString("VertexCustomizer.nameLabel.text")); // NOI18N

        nameField.setText(NbBundle.getBundle(VertexCustomizer.class).getString("VertexCustomizer.nameField.text")); // NOI18N

        descriptionLabel.setText(NbBundle.getMessage(VertexCustomizer.class, "LBL_Description")); // NOI18N

        description.setColumns(20);
        description.setEditable(false);
        description.setRows(4);
        jScrollPane1.setViewportView(description);

        GroupLayout descriptionPanelLayout = new GroupLayout(descriptionPanel);
        descriptionPanel.setLayout(descriptionPanelLayout);
        descriptionPanelLayout.setHorizontalGroup(
            descriptionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(descriptionPanelLayout.createSequentialGroup()
                .addComponent(descriptionLabel)
                .addContainerGap())
            .addComponent(jScrollPane1)
        );
        descriptionPanelLayout.setVerticalGroup(
            descriptionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(descriptionPanelLayout.createSequentialGroup()
                .addComponent(descriptionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout entityPanelLayout = new GroupLayout(entityPanel);
        entityPanel.setLayout(entityPanelLayout);
        entityPanelLayout.setHorizontalGroup(
            entityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 487, Short.MAX_VALUE)
        );
        entityPanelLayout.setVerticalGroup(
            entityPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 49, Short.MAX_VALUE)
        );

        // Tab order matters: setObject replaces index 0 with the entity customizer and index 1
        // with the relationship customizer.
        tabs.addTab(NbBundle.getMessage(VertexCustomizer.class, "TAB_VertexCustomizer_Entity"), entityPanel); // NOI18N

        GroupLayout relationshipPanelLayout = new GroupLayout(relationshipPanel);
        relationshipPanel.setLayout(relationshipPanelLayout);
        relationshipPanelLayout.setHorizontalGroup(
            relationshipPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 487, Short.MAX_VALUE)
        );
        relationshipPanelLayout.setVerticalGroup(
            relationshipPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 49, Short.MAX_VALUE)
        );

        // The relationship tab exists only as a placeholder until setObject either fills it or
        // removes it.
        tabs.addTab(NbBundle.getMessage(VertexCustomizer.class, "TAB_VertexCustomizer_Relationship"), relationshipPanel); // NOI18N

        errorLabel.setForeground(Colors.NB_ERROR_FOREGROUND);

        filterSearchResultsCB.setText(NbBundle.getMessage(VertexCustomizer.class, "VertexCustomizer.filterSearchResultsCB.text")); // NOI18N
        // Both checkboxes report every state change, so toggling one recomputes the modified flag
        // right away.
        filterSearchResultsCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                filterSearchResultsCBItemStateChanged(evt);
            }
        });

        loadAllChildCB.setText(NbBundle.getMessage(VertexCustomizer.class, "VertexCustomizer.loadAllChildCB.text")); // NOI18N
        loadAllChildCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                loadAllChildCBItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(tabs)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(descriptionPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(nameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(nameField))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(loadAllChildCB)
                            .addComponent(filterSearchResultsCB))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(descriptionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterSearchResultsCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(loadAllChildCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                    .addComponent(tabs))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Recomputes the modified flag whenever the checkbox changes, including programmatic selection
     * in setObject.
     */
    private void filterSearchResultsCBItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_filterSearchResultsCBItemStateChanged
        updateModified();
    }//GEN-LAST:event_filterSearchResultsCBItemStateChanged

    /**
     * Same as the filter checkbox: any change recomputes the modified flag against the cached
     * loadAllChildRows value.
     */
    private void loadAllChildCBItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_loadAllChildCBItemStateChanged
        updateModified();
    }//GEN-LAST:event_loadAllChildCBItemStateChanged
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextArea description;
    private JLabel descriptionLabel;
    private JPanel descriptionPanel;
    private JPanel entityPanel;
    private JLabel errorLabel;
    /**
     * Shown only for the root vertex. Its state is stored in the tree's "filterSearchResults"
     * extended attribute.
     */
    private JCheckBox filterSearchResultsCB;
    private JScrollPane jScrollPane1;
    /**
     * Shown only for the root vertex. Its state is stored in the tree's "loadAllConvergent"
     * extended attribute.
     */
    private JCheckBox loadAllChildCB;
    /**
     * Holds the tree name. The panel trims its text before validating, comparing and saving it.
     */
    private JTextField nameField;
    private JLabel nameLabel;
    private JPanel relationshipPanel;
    private JTabbedPane tabs;
    // End of variables declaration//GEN-END:variables
}
