/*
 * Builds a tabbed Swing panel for one connected schema: a policy tab for the stored login security
 * configuration, an optional user-management tab and a connection-scripts tab. The policy tab's
 * edit button opens a modal editor. In it the user picks from a combo that holds a placeholder, a
 * default-authentication entry and the templates the login service supplies, then edits the XML.
 * On OK the panel either deletes the stored policy or, once the text parses, saves it; both go
 * through background runners that refresh the policy field afterwards. Combo selection, the editor
 * dialog and the save and delete runners share state through currentConfig, configCleared and
 * preDefaultTemplate. The user tab shows a user editor when the user-details service reports its
 * tables exist; otherwise it shows a button that creates the tables and then swaps in the editor.
 */
package com.im.ijc.core.ds;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.MacUtil;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.security.ui.UserPanel;

import java.awt.Component;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.EditorKit;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.xml.XMLUtil;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The constructor needs a non-null login service and a connected schema; the user-details service
 * may be null, in which case no user tab is added.
 */
public final class SecurityConfigurationPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(SecurityConfigurationPanel.class.getName());
    private static final String TEXT_XML_MIME_TYPE = "text/xml";
    private final IJCUserLoginServiceAdmin loginService;
    private final IJCUserDetailsService userDetailsService;
    private final DFSchema schema;
    private UserPanel userDetailsEditor;
    private ConnectionScriptsPanel connectionScriptsPanel;
    /**
     * Policy as last read from or written to the login service; null means none is stored, and the
     * editor then shows the non-specified placeholder.
     */
    private DFServiceConfiguration currentConfig;
    /**
     * Template array loaded on the first edit-button click and kept for the life of the panel, so
     * later clicks reuse the same combo items.
     */
    private DFServiceConfiguration[] templates;
    /**
     * True only while the default-authentication entry is selected in the combo; the OK handler
     * then deletes the stored policy instead of saving editor text.
     */
    private boolean configCleared = false;
    /**
     * Cached bundle text for combo index 0; with the default message below, it is compared against
     * combo items with equals, so both must come from these getters.
     */
    private String selectMessage;
    private String defaultMessage;
    /**
     * XML editor kit installed into policyTP each time it is refilled; fetched once in the
     * constructor.
     */
    private final EditorKit kit;

    // Typical value -> null
    private String preDefaultTemplate;
    /**
     * Query last used by selectTemplate to match the current policy against the templates.
     */
    private String description;

    /**
     * Holds the description of the last template chosen in the combo, or the
     * default-authentication text, until a save or delete resets it to null.
     */
    public String getPreDefaultTemplate() {
        return preDefaultTemplate;
    }

    public void setPreDefaultTemplate(String preDefaultTemplate) {
        this.preDefaultTemplate = preDefaultTemplate;
    }

    /** Creates new form SecurityConfigurationPanel */
    public SecurityConfigurationPanel(SchemaProviderCookie schemaSupport, IJCUserLoginServiceAdmin loginService, IJCUserDetailsService userDetailsService) {
        // Must run first, because the tab-definition calls below write to the components it
        // creates.
        initComponents();
        setPreDefaultTemplate(null);
        description = "";

        // Fails with a NullPointerException carrying this message if no admin login service was
        // given.
        this.loginService = Preconditions.checkNotNull(loginService, "Invalid state. You may not have sufficient access rights");
        this.userDetailsService = userDetailsService;
        // Takes the schema from the provider's current state; it is null when the schema is not
        // connected, which the next check rejects.
        this.schema = schemaSupport.getSchemaProvider(false).getState().getSchema();
        Preconditions.checkState(this.schema != null, "Schema must be connected. This editor must have been called in an incorrect way");

        // Tabs are appended after the policy tab that initComponents adds, so the order is policy,
        // users (if any), scripts.
        defineConfigTab();
        defineUsersTab();
        defineConnectionScriptsTab();
        revalidate();

        // Assigned after the tabs are defined; the kit is used only when the editor is filled from
        // the edit-button path.
        kit = CloneableEditorSupport.getEditorKit(TEXT_XML_MIME_TYPE);
        MacUtil.setTransparent(new JComponent[]{this, tabbedPane, outerConfigPanel, innerConfigPanel});
    }

    public ConnectionScriptsPanel getConnectionScriptsPanel() {
        return connectionScriptsPanel;
    }

    /**
     * Loads the stored policy once and shows its description, or the default-authentication text
     * when nothing is stored.
     */
    private void defineConfigTab() {
        currentConfig = loginService.getSecurityConfig();
        if (currentConfig == null) {
            policyDescriptionTF.setText(getDefaultAuthenticationMessage());
        } else {
            policyDescriptionTF.setText(currentConfig.getDescription());
        }
        DFLockable lockable = DIFUtilities.getLockable(schema);
        // When the schema is locked forever, the edit button is disabled and the explanatory text
        // is replaced, so the editor dialog cannot be opened.
        if (lockable.isLockedForever()) {
            editB.setEnabled(false);
            msgTP.setText(getMessage("LBL_confCanChangeOnlySingleUserMode"));
        }
    }

    /**
     * Three outcomes: no service gives no tab; existing tables give a user editor; missing tables
     * give the create-tables panel, later swapped by showUsersEditorTab.
     */
    private void defineUsersTab() {
        if (userDetailsService != null) {
            if (userDetailsService.tablesExist()) {
                DFLockable lockable = DIFUtilities.getLockable(schema);
                // The second argument is true only when the schema is not locked forever.
                userDetailsEditor = new UserPanel(userDetailsService, !lockable.isLockedForever());
                tabbedPane.add(getMessage("TITLE_userManagement"), userDetailsEditor);
            } else {
                tabbedPane.add(getMessage("TITLE_userManagement"), createTablesPanel);
            }
        }
    }

    private void defineConnectionScriptsTab() {
        connectionScriptsPanel = new ConnectionScriptsPanel();
        tabbedPane.add(getMessage("SecurityConfigurationPanel.TabTitle"), connectionScriptsPanel);
    }

    /**
     * Lazily caches the localized placeholder shown as the first combo item.
     */
    private String getSelectMessage() {
        if (selectMessage == null) {
            selectMessage = getMessage("SecurityConfigurationPanel.LBL_select");
        }
        return selectMessage;
    }

    /**
     * Lazily caches the default-authentication text; clearPolicy reads the cached field directly,
     * which is already filled by then because building the combo calls this getter.
     */
    private String getDefaultAuthenticationMessage() {
        if (defaultMessage == null) {
            defaultMessage = getMessage("SecurityConfigurationPanel.LBL_default");
        }
        return defaultMessage;
    }

    /**
     * Rebuilds the combo model as [placeholder, default entry, template 1, template 2, ...] and
     * returns the raw templates for caching; with three templates the combo has five items.
     */
    private DFServiceConfiguration[] updateAuthenticationTemplates() {
        DFServiceConfiguration[] tmpl = loginService.getSecurityConfigTemplates();
        LinkedList<Object> items = new LinkedList<Object>();
        items.add(getSelectMessage());
        items.add(getDefaultAuthenticationMessage());
        items.addAll(Arrays.asList(tmpl));
        // Replacing the model puts index 0, the placeholder, in front; selectTemplate resets to
        // that index when the user declines a change.
        DefaultComboBoxModel model = new DefaultComboBoxModel(items.toArray());
        templatesCombo.setModel(model);
        return tmpl;
    }

    /**
     * Fills the description field and XML editor from a configuration, or from placeholders when
     * it is null; calls off the event thread are re-posted to it.
     */
    private void updateAuthenticationData(final DFServiceConfiguration config) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Null config shows a read-only placeholder in the editor; saving is skipped in this
            // state because configCleared is set alongside it.
            if (config == null) {
                descTF.setText(getMessage("LBL_SecurityConfigNonSpecified"));
                policyTP.setContentType(TEXT_XML_MIME_TYPE);
                policyTP.setEditable(false);
                // ContentType must be set always before document type
                policyTP.setEditorKit(kit);
                // Set after the editor kit, because installing a kit gives the pane a fresh
                // document and would discard text set earlier.
                policyTP.setText(getMessage("LBL_unspecDefAnonymAuthUsed"));
            } else {
                // A real config makes the editor editable and loads the template's text under its
                // own content type, with the XML kit installed before the text.
                descTF.setText(config.getDescription());
                policyTP.setText("");
                policyTP.setContentType(config.getContentType());
                policyTP.setEditable(true);
                policyTP.setEditorKit(kit);
                policyTP.setText(config.getAsText());
            }
        } else {
            // Re-enters this method on the event thread with the same config, so Swing components
            // are touched only there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateAuthenticationData(config);
                }
            });
        }
    }

    /**
     * Reached only from the create-tables button, whose panel is shown only when the service
     * exists and reported missing tables; a second call after creation fails here.
     */
    private void createTables() {
        if (userDetailsService.tablesExist()) {
            throw new IllegalStateException("Tables seem to be already present");
        }
        new CreateTablesRunner().start();
    }

    /**
     * Deletes the stored policy through the login service under its lock, then shows the default
     * text and an info dialog.
     */
    private void clearPolicy() {
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(loginService.getLockable(), getMessage("SecurityConfigurationPanel.MSG_Updating_Security_Policy"), false) {

            @Override
            public void phase1InRequestProcessor() {
                loginService.deleteSecurityConfig(getEnvironment());
                // Marks that no policy is stored, so the next edit opens with the non-specified
                // placeholder.
                currentConfig = null;
            }

            @Override
            public void phase2InAWT() {
                // The default text is shown because no stored policy remains.
                policyDescriptionTF.setText(defaultMessage);

                // We need to reset the 'setPreDefaultTemplate' once the policy is deleted.
                setPreDefaultTemplate(null);

                Dialogs.showInfo(SecurityConfigurationPanel.getMessage("SecurityConfigurationPanel.MSG_Cfg_Updated"));
            }
        };
        runner.start();
    }

    /**
     * Saves the editor's text, description and content type as a new configuration through the
     * login service, then updates the policy field.
     */
    private void updatePolicy() {
        // Values are read here, before the runner starts, so the saved configuration matches what
        // was on screen when OK was pressed.
        final String txt = policyTP.getText();
        final String desc = descTF.getText();
        final String contentType = policyTP.getContentType();

        final DFServiceConfiguration cfg = new DFServiceConfiguration(desc, txt, contentType);
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(loginService.getLockable(), getMessage("SecurityConfigurationPanel.MSG_Updating_Security_Policy"), false) {

            @Override
            public void phase1InRequestProcessor() {
                loginService.updateSecurityConfig(cfg, getEnvironment());
                // Later edits start from the saved configuration instead of the one loaded at
                // construction.
                currentConfig = cfg;
            }

            @Override
            public void phase2InAWT() {
                policyDescriptionTF.setText(desc);

                // We need to reset the 'setPreDefaultTemplate' once the changes are updated/saved.
                setPreDefaultTemplate(null);

                Dialogs.showInfo(SecurityConfigurationPanel.getMessage("SecurityConfigurationPanel.MSG_Cfg_Updated"));
            }
        };
        runner.start();
    }

    /**
     * Runs on each combo change: it warns before replacing editor text that differs from the
     * template matching the current policy, otherwise it applies the selection directly.
     */
    private void selectTemplate() {
        // With no remembered choice, the stored policy's description is the query; after a pick in
        // the combo, that pick's description is used instead.
        if (getPreDefaultTemplate() == null) {
            description = policyDescriptionTF.getText();
        } else {
            description = getPreDefaultTemplate();
        }

        // Templates whose declared fields contain the query, ignoring case; only the first match's
        // text is compared below.
        DFServiceConfiguration[] sdt = selectInDefaultTemplates(description);
        if (sdt.length > 0) {
            String defaultValue = sdt[0].getAsText();
            // Example: if the first match's text equals the editor content, nothing would be lost,
            // so the selection is applied without asking.
            if (!policyTP.getText().equals(defaultValue)) {
                JButton approveButton = new JButton(getMessage("SecurityConfigurationPanel.MSG_LABLE_Change"));
                // The approve button is passed in, so the returned value is compared against that
                // instance rather than a standard OK option.
                Object retValue = Dialogs.displayOkCancel(getMessage("SecurityConfigurationPanel.MSG_WarnChangeTemplate"), getMessage("SecurityConfigurationPanel.MSG_LABLE_Warning"), approveButton,
                        DialogDescriptor.WARNING_MESSAGE, new HelpCtx("com.im.ijc.widgets.abstractwidget.BindFieldPanel"));

                if (retValue == approveButton) {
                    setSelectedTemplate();
                } else {
                    // On cancel the combo returns to the placeholder, which setSelectedTemplate
                    // ignores, leaving the editor unchanged.
                    templatesCombo.setSelectedItem(templatesCombo.getItemAt(0));
                }
            } else {
                setSelectedTemplate();
            }
        } else {
            // No template matches the query, so there is no reference text to protect and the
            // selection applies at once.
            setSelectedTemplate();
        }
    }

    /**
     * Acts on the combo's current item: a template fills and enables the editor; the default entry
     * flags the policy for deletion; the placeholder changes nothing.
     */
    private void setSelectedTemplate() {
        Object item = templatesCombo.getSelectedItem();
        if (item != null) {
            if (item instanceof DFServiceConfiguration) {
                DFServiceConfiguration config = (DFServiceConfiguration) item;
                updateAuthenticationData(config);
                policyTP.setEnabled(true);
                configCleared = false;
                // Remembers the template's description so the next selectTemplate call compares
                // against this template.
                setPreDefaultTemplate(config.getDescription());
            } else if (item.toString().equals(getDefaultAuthenticationMessage())) {
                configCleared = true;
                updateAuthenticationData(null);
                setPreDefaultTemplate(item.toString());
            }
        }
    }

    /**
     * Copies the service's current templates into a list and filters them by text match on their
     * fields.
     */
    private DFServiceConfiguration[] selectInDefaultTemplates(String description) {
        DFServiceConfiguration[] tmpl = loginService.getSecurityConfigTemplates();
        List<DFServiceConfiguration> items = new ArrayList<DFServiceConfiguration>();
        items.addAll(Arrays.asList(tmpl));
        List<DFServiceConfiguration> result = find(DFServiceConfiguration.class, items, description);
        return result.toArray(new DFServiceConfiguration[0]);
    }

    /**
     * Keeps each object for which at least one field declared on the given class reads as a string
     * containing the query; the break stops at the first matching field, so an object is added at
     * most once.
     */
    private static <DFServiceConfiguration> List<DFServiceConfiguration> find(Class<DFServiceConfiguration> clazz, Collection<DFServiceConfiguration> allObjects, String query) {
        Field[] declaredFields = clazz.getDeclaredFields();
        List<DFServiceConfiguration> acceptedObjects = new ArrayList<DFServiceConfiguration>();
        for (DFServiceConfiguration object : allObjects) {
            for (Field field : declaredFields) {
                if (isFieldAccepted(field, object, query)) {
                    acceptedObjects.add(object);
                    break;
                }
            }
        }
        return acceptedObjects;
    }

    /**
     * Reads the field reflectively and accepts it when its string form is non-empty and contains
     * the query, ignoring case; an empty query matches any non-empty value.
     */
    private static <DFServiceConfiguration> boolean isFieldAccepted(Field field, DFServiceConfiguration object, String query) {
        try {
            // Needed because the declared fields may be private.
            field.setAccessible(true);
            Object value = field.get(object);
            if (value == null) {
                return false;
            }
            // A field holding "LDAP login" matches the query "ldap" after both sides are
            // lowercased.
            String stringValue = String.valueOf(value);
            if (stringValue.isEmpty()) {
                return false;
            }
            if (!stringValue.toLowerCase().contains(query.toLowerCase())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any reflection failure, or a null query reaching toLowerCase, is logged and counts
            // as no match.
            LOG.log(Level.INFO, null, e);
            return false;
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // configEditorP is laid out here but never added to a tab; it is used only as the content
        // of the edit dialog.
        configEditorP = new javax.swing.JPanel();
        templatesCombo = new javax.swing.JComboBox();
        templatesL = new javax.swing.JLabel();
        policyEditorSP = new javax.swing.JScrollPane();
        policyTP = new javax.swing.JEditorPane();
        descL = new javax.swing.JLabel();
        descTF = new javax.swing.JTextField();
        jScrollPane2 = new javax.swing.JScrollPane();
        errorPane = new javax.swing.JTextPane();
        createTablesPanel = new javax.swing.JPanel();
        createTablesButton = new javax.swing.JButton();
        createTablesL = new javax.swing.JLabel();
        tabbedPane = new javax.swing.JTabbedPane();
        outerConfigPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        msgTP = new javax.swing.JTextPane();
        innerConfigPanel = new javax.swing.JPanel();
        currentDescL = new javax.swing.JLabel();
        policyDescriptionTF = new javax.swing.JTextField();
        editB = new javax.swing.JButton();

        templatesCombo.setModel(new javax.swing.DefaultComboBoxModel());
        // The renderer shows templates by description while the model keeps the configuration
        // objects.
        templatesCombo.setRenderer(new TemplatesComboRenderer());
        templatesCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                templatesComboActionPerformed(evt);
            }
        });

        templatesL.setLabelFor(templatesCombo);
        final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/im/ijc/core/ds/Bundle"); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(templatesL, bundle.getString("LBL_templates")); // NOI18N

        policyEditorSP.setViewportView(policyTP);

        descL.setLabelFor(descTF);
        org.openide.awt.Mnemonics.setLocalizedText(descL, bundle.getString("SecurityConfigurationPanel.LBL_description")); // NOI18N

        jScrollPane2.setBorder(null);

        errorPane.setBorder(null);
        errorPane.setEditable(false);
        // Red text; the pane is hidden before each edit dialog and shown only after a parse
        // failure.
        errorPane.setForeground(new java.awt.Color(255, 0, 0));
        errorPane.setOpaque(false);
        jScrollPane2.setViewportView(errorPane);

        final javax.swing.GroupLayout configEditorPLayout = new javax.swing.GroupLayout(configEditorP);
        configEditorP.setLayout(configEditorPLayout);
        configEditorPLayout.setHorizontalGroup(
                configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, configEditorPLayout.createSequentialGroup().addContainerGap().addGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.LEADING).addComponent(policyEditorSP, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 572, Short.MAX_VALUE).addGroup(configEditorPLayout.createSequentialGroup().addGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(templatesL).addComponent(descL)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(descTF).addComponent(templatesCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))).addContainerGap()));
        configEditorPLayout.setVerticalGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(configEditorPLayout.createSequentialGroup().addContainerGap().addGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(templatesL).addComponent(templatesCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(configEditorPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(descL).addComponent(descTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(policyEditorSP, javax.swing.GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)));

        org.openide.awt.Mnemonics.setLocalizedText(createTablesButton, bundle.getString("LBL_createTables")); // NOI18N
        createTablesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTablesButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(createTablesL, bundle.getString("MSG_securityTablesNotPresent")); // NOI18N

        final javax.swing.GroupLayout createTablesPanelLayout = new javax.swing.GroupLayout(createTablesPanel);
        createTablesPanel.setLayout(createTablesPanelLayout);
        createTablesPanelLayout.setHorizontalGroup(
                createTablesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(createTablesPanelLayout.createSequentialGroup().addContainerGap().addGroup(createTablesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(createTablesL, javax.swing.GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE).addComponent(createTablesButton)).addContainerGap()));
        createTablesPanelLayout.setVerticalGroup(
                createTablesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(createTablesPanelLayout.createSequentialGroup().addGap(5, 5, 5).addComponent(createTablesL).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(createTablesButton).addContainerGap(114, Short.MAX_VALUE)));

        // Minimum and preferred sizes in pixels for the whole panel when placed in a window.
        setMinimumSize(new java.awt.Dimension(250, 300));
        setPreferredSize(new java.awt.Dimension(350, 400));
        setRequestFocusEnabled(false);

        tabbedPane.setMinimumSize(new java.awt.Dimension(100, 100));
        tabbedPane.setPreferredSize(new java.awt.Dimension(100, 100));

        jScrollPane1.setBorder(null);

        msgTP.setBorder(null);
        msgTP.setEditable(false);
        // Default explanation on the policy tab; defineConfigTab replaces it when the schema is
        // locked forever.
        msgTP.setText(NbBundle.getMessage(SecurityConfigurationPanel.class, "SecurityConfigurationPanel.CSECURITY_CONFIG_DESC")); // NOI18N
        msgTP.setOpaque(false);
        jScrollPane1.setViewportView(msgTP);

        org.openide.awt.Mnemonics.setLocalizedText(currentDescL, bundle.getString("LBL_authPolicy")); // NOI18N

        // Read-only; it changes only after a save or delete completes.
        policyDescriptionTF.setEditable(false);

        org.openide.awt.Mnemonics.setLocalizedText(editB, bundle.getString("SecurityConfigurationPanel.LBL_edit")); // NOI18N
        // Each click runs the edit flow first and then the second handler.
        editB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editBActionPerformed(evt);
                jButton1ActionPerformed(evt);
            }
        });

        final javax.swing.GroupLayout innerConfigPanelLayout = new javax.swing.GroupLayout(innerConfigPanel);
        innerConfigPanel.setLayout(innerConfigPanelLayout);
        innerConfigPanelLayout.setHorizontalGroup(
                innerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, innerConfigPanelLayout.createSequentialGroup().addComponent(policyDescriptionTF, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(editB)).addComponent(currentDescL, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE));
        innerConfigPanelLayout.setVerticalGroup(
                innerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(innerConfigPanelLayout.createSequentialGroup().addContainerGap().addComponent(currentDescL).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(innerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(editB).addComponent(policyDescriptionTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(169, Short.MAX_VALUE)));

        final javax.swing.GroupLayout outerConfigPanelLayout = new javax.swing.GroupLayout(outerConfigPanel);
        outerConfigPanel.setLayout(outerConfigPanelLayout);
        outerConfigPanelLayout.setHorizontalGroup(
                outerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(outerConfigPanelLayout.createSequentialGroup().addContainerGap().addGroup(outerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(innerConfigPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)).addContainerGap()));
        outerConfigPanelLayout.setVerticalGroup(
                outerConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(outerConfigPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 116, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(innerConfigPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));

        // The policy tab is the first tab; the constructor appends the others after it.
        tabbedPane.addTab(NbBundle.getMessage(SecurityConfigurationPanel.class, "SecurityConfigurationPanel.outerConfigPanel.TabConstraints.tabTitle"), outerConfigPanel); // NOI18N

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton1ActionPerformed
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Opens the policy editor in a modal dialog and, on OK, deletes or saves; invalid XML reopens
     * the same editor panel with an error until it parses or the user cancels.
     */
    private void editBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_editBActionPerformed
        // Templates are fetched from the service only once per panel.
        if (templates == null) {
            templates = updateAuthenticationTemplates();
        }
        // Starts clean each time; only choosing the default entry in this dialog session sets it
        // again.
        configCleared = false;
        // Refills the editor from the stored policy, discarding unsaved text from an earlier
        // cancelled dialog.
        updateAuthenticationData(currentConfig);
        errorPane.setVisible(false);
        DialogDescriptor dd = new DialogDescriptor(configEditorP, getMessage("SecurityConfigurationPanel.TITLE_configEditor"));
        dd.setModal(true);
        dd.setOptionType(DialogDescriptor.OK_CANCEL_OPTION);
        Object option = DialogDisplayer.getDefault().notify(dd);
        if (option == DialogDescriptor.OK_OPTION) {
            // The delete path skips XML checks, since the editor only holds placeholder text then.
            if (configCleared) {
                LOG.info("Security configuration cleared");
                clearPolicy();
            } else {
                String txt = policyTP.getText();
                // The same editor panel is reused, so the user's text survives each reopen; Cancel
                // or closing the dialog ends the loop without saving.
                while (option == DialogDescriptor.OK_OPTION && !isXMLValid(txt)) {
                    LOG.info("Security configuration XML is not valid");
                    dd = new DialogDescriptor(configEditorP, getMessage("SecurityConfigurationPanel.TITLE_configEditor"));
                    // Error text appears below the editor in red on the second and later showings.
                    errorPane.setText(getMessage("MSG_SecurityXMLisNotWellFormed"));
                    errorPane.setVisible(true);

                    option = DialogDisplayer.getDefault().notify(dd);
                    txt = policyTP.getText();
                }
                // Reached with OK only after the text parsed, or with a non-OK option after a
                // cancel inside the loop.
                if (option == DialogDescriptor.OK_OPTION) {
                    LOG.info("Security configuration changed");
                    updatePolicy();
                }
            }
        }
    }//GEN-LAST:event_editBActionPerformed

    /**
     * Button on the placeholder users tab; creates the user tables in the background.
     */
    private void createTablesButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_createTablesButtonActionPerformed
        createTables();
    }//GEN-LAST:event_createTablesButtonActionPerformed

    /**
     * Parses the text with SAX; returns true when parsing completes and false on any SAXException,
     * such as malformed markup.
     */
    private boolean isXMLValid(String xml) {
        // Disable external entity processing in the XML parser.
        try {
            // The arguments request a validating, namespace-aware reader.
            final XMLReader reader = XMLUtil.createXMLReader(true, true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Reads from memory, so the text never touches a file.
            final InputSource is = new InputSource(new StringReader(xml));
            reader.parse(is);
            return true;
        } catch (SAXException ex) {
            return false;
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Error when parsing XML", ex);
            // An I/O failure is reported unchecked, so it propagates out of the edit-button
            // handler instead of counting as invalid XML.
            throw new RuntimeException("Please try again, something in I/O level went wrong");
        }
    }

    /**
     * Every combo selection change routes to selectTemplate, including the reset to the
     * placeholder made inside it.
     */
    private void templatesComboActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_templatesComboActionPerformed
        Object item = templatesCombo.getSelectedItem();
        boolean enable = false;
        if (item != null) {
            if (item instanceof DFServiceConfiguration) {
                enable = true;
            } else if (item.toString().equals(getDefaultAuthenticationMessage())) {
                enable = true;
            }
        }
        selectTemplate();
    }//GEN-LAST:event_templatesComboActionPerformed

    class TemplatesComboRenderer extends DefaultListCellRenderer {

        /**
         * Shows a configuration by its description; strings such as the placeholder and default
         * entry are rendered unchanged.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Object v = null;
            if (value instanceof DFServiceConfiguration) {
                DFServiceConfiguration cfg = (DFServiceConfiguration) value;
                v = cfg.getDescription();
            } else {
                v = value;
            }
            return super.getListCellRendererComponent(list, v, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Replaces the create-tables placeholder tab with a fresh user editor and brings it to the
     * front; called from the runner's AWT phase after the tables exist.
     */
    private void showUsersEditorTab() {
        DFLockable lockable = DIFUtilities.getLockable(schema);
        userDetailsEditor = new UserPanel(userDetailsService, !lockable.isLockedForever());
        // Removing the placeholder first leaves one user tab; the new one is appended after the
        // scripts tab.
        tabbedPane.remove(createTablesPanel);
        tabbedPane.add(getMessage("TITLE_userManagement"), userDetailsEditor);
        revalidate();
        // Selected after revalidation so the user sees the new editor at once.
        tabbedPane.setSelectedComponent(userDetailsEditor);
    }

    /**
     * Background job that creates the user tables under the user-details service's lock, then
     * swaps the user tab and reports success.
     */
    private class CreateTablesRunner extends UIBackgroundRunnerRW {

        private CreateTablesRunner() {
            super(userDetailsService.getLockable(), SecurityConfigurationPanel.getMessage("MSG_creatingTables"), false);
        }

        @Override
        public void phase1InRequestProcessor() {
            // Runs the table creation with the runner's environment; the tab is swapped only in
            // the next phase.
            userDetailsService.createTables(getEnvironment());
        }

        @Override
        public void phase2InAWT() {
            showUsersEditorTab();
            Dialogs.showInfo(SecurityConfigurationPanel.getMessage("MSG_tablesCreated"));
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel configEditorP;
    private javax.swing.JButton createTablesButton;
    private javax.swing.JLabel createTablesL;
    private javax.swing.JPanel createTablesPanel;
    private javax.swing.JLabel currentDescL;
    private javax.swing.JLabel descL;
    private javax.swing.JTextField descTF;
    private javax.swing.JButton editB;
    private javax.swing.JTextPane errorPane;
    private javax.swing.JPanel innerConfigPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextPane msgTP;
    private javax.swing.JPanel outerConfigPanel;
    private javax.swing.JTextField policyDescriptionTF;
    private javax.swing.JScrollPane policyEditorSP;
    /**
     * Holds the XML policy text; read by updatePolicy and by the OK-time validation loop.
     */
    private javax.swing.JEditorPane policyTP;
    private javax.swing.JTabbedPane tabbedPane;
    /**
     * Items are mixed: two localized strings followed by configuration objects, so handlers check
     * item types.
     */
    private javax.swing.JComboBox templatesCombo;
    private javax.swing.JLabel templatesL;
    // End of variables declaration//GEN-END:variables

    private static String getMessage(String key) {
        // Looks the key up in the resource bundle of this class's package.
        return NbBundle.getMessage(SecurityConfigurationPanel.class, key);
    }
}
