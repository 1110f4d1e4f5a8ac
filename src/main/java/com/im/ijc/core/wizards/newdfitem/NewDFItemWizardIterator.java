/*
 * Drives a NetBeans wizard that creates a new DF item under a parent item. The constructor builds
 * the WizardDescriptor around this iterator, publishes the parent, the candidate new types, the
 * optional default type and the customizer properties as descriptor properties, and builds the
 * panel array once, with the creation panel first and any extra panels after it. The creation
 * panel reports the item it made through setDFItem, which fires a property change and passes the
 * item to the extra panels that accept it. Stepping back to the first panel deletes the item, and
 * so does closing a dialog opened by the overloads without customizer properties without choosing
 * Finish.
 */
package com.im.ijc.core.wizards.newdfitem;

import com.google.common.collect.Lists;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class NewDFItemWizardIterator<T extends DFItem> implements WizardDescriptor.Iterator<WizardDescriptor> {

    /**
     * Keys of WizardDescriptor properties read back by NewDFItemWizardPanel1 in readSettings and
     * validate; PROP_DFITEM is instead the property name of the change event fired by setDFItem.
     */
    static final String PROP_PARENT_DFITEM = "parentDFItem";
    static final String PROP_NEW_TYPES = "allNewTypes";
    static final String PROP_DEFAULT_NEW_TYPE = "defaultNewType";
    static final String PROP_CUSTOMIZER_PROPERTIES = "customizerProperties";
    public static final String PROP_DFITEM = "dfItemCreated";
    //MSGS
    public static final String MSG_WIZARD_TITLE = "TIT_WizardTitle";
    public static final String MSG_NEW_ITEM = "LBL_New";
    public static final String MSG_SETTINGS_TITLED_BORDER = "LBL_SettingsTitledBorder";
    public static final String MSG_PANEL1_NAME = "TIT_Panel1Name";
    public static final String MSG_PROGRESS_TITLE = "LBL_ProgressAddingNew";
    public static final String MSG_SELECT_DFITEM_TYPE = "LBL_SelectTypeComboOption";
    public static final String MSG_TYPE_NOT_SELECTED = "ERR_NoTypeSelected";
    public static final String MSG_DFITEM_CREATED = "MSG_ItemCreated";
    /**
     * loadMessages looks up each key with the wizard type name as prefix, for example
     * "ENTITY_TIT_WizardTitle", so a key added here needs a bundle entry for DFITEM and for every
     * type a wizard is opened with, or NbBundle.getMessage throws.
     */
    public static final String[] MSGS_KEYS_ARR = new String[]{
        MSG_WIZARD_TITLE, MSG_NEW_ITEM, MSG_SETTINGS_TITLED_BORDER, MSG_PANEL1_NAME, MSG_PROGRESS_TITLE, MSG_SELECT_DFITEM_TYPE, MSG_TYPE_NOT_SELECTED, MSG_DFITEM_CREATED};

    /**
     * Each constant supplies the help ID for the dialog and the first panel, the prefix of its
     * bundle messages, and through isUserSpecific the lock used during creation; FIELD and
     * FIELD_STD, like LIST and QUERY, share a help ID but not messages.
     */
    public static enum WizardType {
        DFITEM("editing_fields"),
        ENTITY("editing_entities"),
        FIELD("fields_standard"),
        FIELD_CT("fields_chem_terms"),
        FIELD_CALCULATED("fields_calc"),
        FIELD_EXTENSION("fields_extension"),
        FIELD_STD("fields_standard"),
        FIELD_CONVERT("converting_types"),
        RELATIONSHIP("about_relationships"),
        DATA_TREE("about_datatrees"),
        VIEW("viewing_data"),
        LIST("lists_and_query_management_sharing"),
        QUERY("lists_and_query_management_sharing"),
        SCRIPT("devel_groovy_scripting");
        private final String helpId;

        WizardType(String helpId) {
            this.helpId = helpId;
        }

        /**
         * Types answering true are created under the schema's user lockable instead of the schema
         * lockable; see NewDFItemWizardPanel1.validate.
         */
        boolean isUserSpecific() {
            return this == VIEW || this == LIST || this == QUERY || this == SCRIPT || this == FIELD_CALCULATED || this == FIELD_EXTENSION;
        }

        HelpCtx getHelpCtx() {
            return new HelpCtx(helpId);
        }
    }
    private final static Map<String, String> DEFAULT_MSGS = new HashMap<String, String>();

    static {
        // Loaded once when the class initializes, so a missing DFITEM_ bundle key makes class
        // initialization fail.
        DEFAULT_MSGS.putAll(loadMessages(WizardType.DFITEM));
    }
    private final WizardType type;
    private int index;
    private WizardDescriptor.Panel[] panels;
    private List<NewDFItemWizardExtraPanel<T>> dfItemExtraPanels;
    private WizardDescriptor wizardDescriptor;
    private Map<String, String> msgs;
    private NewDFItemWizardPanel1<T> instpanel;
    /**
     * Starts as the immutable empty map until setCustomizerProperties replaces it with a mutable
     * copy.
     */
    private Map<Object, Object> customizerProperties = Collections.emptyMap();
    private final List<WizardDescriptor.Panel<WizardDescriptor>> extraPanels;
    private T dfItem;
    /**
     * Used as the schema from which an abandoned item is deleted.
     */
    private final DFItem parent;
    private PropertyChangeSupport propSupport;

    /**
     * Order matters here: extraPanels and wizardDescriptor must be set before getPanels, because
     * createPanels reads the extra panels and hands the descriptor to each extra panel that
     * accepts it.
     */
    NewDFItemWizardIterator(final DFItem parent, final List<DFNewType<T>> newTypes, final DFNewType<T> selectedNewType, final WizardType type,
            List<WizardDescriptor.Panel<WizardDescriptor>> extraPanels) {
        // Copied into a mutable list so addExtraPanel can append to it without touching the
        // caller's list.
        this.extraPanels = Lists.newArrayList(extraPanels);
        assert parent != null;
        assert newTypes != null && !newTypes.isEmpty();
        assert selectedNewType == null || newTypes.contains(selectedNewType);
        this.parent = parent;
        this.type = type;
        msgs = createMessages(type);
        wizardDescriptor = new WizardDescriptor(this);
        // getPanels here builds and caches the panels, so the step count is fixed from this point.
        boolean singleStep = getPanels().length == 1;
        // With one step the title format drops the step name; with more, "{0} ({1})" shows the
        // title followed by the current step name.
        wizardDescriptor.setTitleFormat(new MessageFormat(singleStep ? "" : "{0} ({1})"));
        // A single candidate type names the wizard; several use the type's localized generic
        // title.
        wizardDescriptor.setTitle(newTypes.size() == 1 ? newTypes.get(0).getName() : getMsg(MSG_WIZARD_TITLE));
        wizardDescriptor.putProperty(PROP_PARENT_DFITEM, parent);
        wizardDescriptor.putProperty(PROP_NEW_TYPES, newTypes);
        wizardDescriptor.putProperty(PROP_CUSTOMIZER_PROPERTIES, customizerProperties);
        if (selectedNewType != null) {
            wizardDescriptor.putProperty(PROP_DEFAULT_NEW_TYPE, selectedNewType);
        }
        // A one-step wizard shows only OK and Cancel instead of the step navigation buttons.
        if (singleStep) {
            wizardDescriptor.setOptions(new Object[]{WizardDescriptor.OK_OPTION, WizardDescriptor.CANCEL_OPTION});
        }
    }

    WizardType getWizardType() {
        return type;
    }

    void setCustomizerProperties(Map<Object, Object> customizerProperties) {
        // Keeps a private copy and publishes the map again, replacing the empty map the
        // constructor stored.
        this.customizerProperties = new HashMap<Object, Object>(customizerProperties);
        wizardDescriptor.putProperty(PROP_CUSTOMIZER_PROPERTIES, customizerProperties);
    }

    protected final Map<String, String> createMessages(WizardType type) {
        Map<String, String> myMsgs = new HashMap<String, String>();
        // The type's values are put after the defaults, so for any key both define, the type's
        // value wins.
        myMsgs.putAll(DEFAULT_MSGS);
        myMsgs.putAll(loadMessages(type));
        return myMsgs;
    }

    //<editor-fold defaultstate="collapsed" desc="Listener">
    synchronized PropertyChangeSupport getProperyChangeSupport() {
        // Created on first use; the method is synchronized so concurrent callers share one
        // instance.
        if (propSupport == null) {
            propSupport = new PropertyChangeSupport(this);
        }
        return propSupport;
    }

    public T getDFItem() {
        return dfItem;
    }

    void setDFItem(T dfItem) {
        T old = this.dfItem;
        this.dfItem = dfItem;
        // PropertyChangeSupport fires nothing when the old and new values are equal and not null.
        getProperyChangeSupport().firePropertyChange(PROP_DFITEM, old, dfItem);
        // dfItemExtraPanels is filled in createPanels, which the constructor runs, so it is never
        // null here.
        for (NewDFItemWizardExtraPanel<T> panel : dfItemExtraPanels) {
            panel.setNewDFItem(dfItem);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getProperyChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getProperyChangeSupport().removePropertyChangeListener(listener);
    }
    //</editor-fold>

    public static <T2 extends DFItem> NewDFItemWizardIterator<T2> showWizard(DFItem parent, List<DFNewType<T2>> newTypes, DFNewType<T2> selectedNewType, WizardType type) {
        // Delegates with no extra panels and the dialog's own size.
        return showWizard(parent, newTypes, selectedNewType, type, Collections.<WizardDescriptor.Panel<WizardDescriptor>>emptyList(), null);
    }

    /**
     * WizardDescriptor dialogs are modal by default, so setVisible returns only after the dialog
     * closes and the outcome can then be checked.
     */
    public static <T2 extends DFItem> NewDFItemWizardIterator<T2> showWizard(DFItem parent, List<DFNewType<T2>> newTypes, DFNewType<T2> selectedNewType, WizardType type, List<WizardDescriptor.Panel<WizardDescriptor>> extraPanels, Dimension size) {
        NewDFItemWizardIterator<T2> iterator = new NewDFItemWizardIterator<T2>(parent, newTypes, selectedNewType, type, extraPanels);
        WizardDescriptor wizardDescriptor = iterator.getWizardDescriptor();
        wizardDescriptor.setHelpCtx(type.getHelpCtx());
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        if (size != null) {
            dialog.setSize(size);
        }
        dialog.setVisible(true);
        dialog.toFront();
        // Any ending other than Finish, such as Cancel or closing the window, removes the item the
        // first panel created; deleteDFItem ignores a null item.
        if (wizardDescriptor.getValue() != WizardDescriptor.FINISH_OPTION) {
            deleteDFItem(iterator.parent, iterator.dfItem);
        }
        return iterator;
    }

    /**
     * This overload sets no help context and no size, and does not delete the item when the dialog
     * ends without Finish.
     */
    public static <T2 extends DFItem> NewDFItemWizardIterator<T2> showWizard(DFItem parent, List<DFNewType<T2>> newTypes, DFNewType<T2> selectedNewType, Map<Object, Object> customizerProperties, WizardType type) {
        NewDFItemWizardIterator<T2> iterator = new NewDFItemWizardIterator<T2>(parent, newTypes, selectedNewType, type, Collections.<WizardDescriptor.Panel<WizardDescriptor>>emptyList());
        iterator.setCustomizerProperties(customizerProperties);
        WizardDescriptor wizardDescriptor = iterator.getWizardDescriptor();
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        dialog.setVisible(true);
        dialog.toFront();
        return iterator;
    }

    private static Map<String, String> loadMessages(WizardType type) {
        // Enum toString is not overridden here, so the prefix is the constant name, for example
        // "FIELD_CT_".
        String prefix = type.toString() + "_";
        Map<String, String> map = new HashMap<String, String>();
        for (String key : MSGS_KEYS_ARR) {
            String resourceBundleKey = prefix + key;
            map.put(key, NbBundle.getMessage(NewDFItemWizardIterator.class, resourceBundleKey));
        }
        return map;
    }

    public T getNewItem() {
        // instpanel is set in createPanels during construction; the result stays null until the
        // first panel's validation has run the creation step.
        return instpanel.getResultItem();
    }

    public Task getCreationTask() {
        // Null until the first panel has validated; callers can use the task to wait for the
        // background creation.
        return instpanel.getTask();
    }

    protected final void setMsgs(Map<String, String> msgs) {
        this.msgs = msgs;
    }

    protected final String getMsg(String key) {
        return msgs.get(key);
    }

    private WizardDescriptor.Panel[] getPanels() {
        if (panels == null) {
            panels = createPanels();
            // All panels share this one steps array, so each panel's step list holds every name
            // once the loop finishes.
            String[] steps = new String[panels.length];
            for (int i = 0; i < panels.length; i++) {
                Component c = panels[i].getComponent();
                steps[i] = c.getName();
                if (c instanceof JComponent) { // assume Swing components
                    JComponent jc = (JComponent) c;
                    // Step #.
                    jc.putClientProperty("WizardPanel_contentSelectedIndex", Integer.valueOf(i));
                    // Step name (actually the whole list for reference).
                    jc.putClientProperty("WizardPanel_contentData", steps);
                    // Step list and step numbers are shown only when there is more than one panel.
                    jc.putClientProperty("WizardPanel_autoWizardStyle", true);
                    jc.putClientProperty("WizardPanel_contentDisplayed", panels.length > 1);
                    jc.putClientProperty("WizardPanel_contentNumbered", panels.length > 1);
                }
            }
        }
        return panels;
    }

    /**
     * The constructor has already built and cached the panel array, so a panel added through this
     * method is not among the wizard's steps.
     */
    public void addExtraPanel(WizardDescriptor.Panel<WizardDescriptor> panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Extra panel is null");
        }
        extraPanels.add(panel);
    }

    /**
     * A subclass that overrides this must still set instpanel and dfItemExtraPanels, since
     * getNewItem, getCreationTask and setDFItem use them.
     */
    protected WizardDescriptor.Panel[] createPanels() {
        instpanel = new NewDFItemWizardPanel1<T>(this);
        int extraPanelsSize = extraPanels.size();
        WizardDescriptor.Panel[] wizardPanels = new WizardDescriptor.Panel[1 + extraPanelsSize];
        wizardPanels[0] = instpanel;
        dfItemExtraPanels = new ArrayList<NewDFItemWizardExtraPanel<T>>();
        for (int i = 0; i < extraPanelsSize; i++) {
            WizardDescriptor.Panel<WizardDescriptor> extraPanel = extraPanels.get(i);
            // Extra panels keep their order after the creation panel; for example, two extras of
            // which one is a NewDFItemWizardExtraPanel give three steps and one panel receiving
            // the item.
            wizardPanels[1 + i] = extraPanel;
            if (extraPanel instanceof NewDFItemWizardExtraPanel<?>) {
                NewDFItemWizardExtraPanel<T> dfItemExtraPanel = (NewDFItemWizardExtraPanel<T>) extraPanel;
                dfItemExtraPanel.setWizardDescriptor(wizardDescriptor);
                dfItemExtraPanels.add(dfItemExtraPanel);
            }
        }
        return wizardPanels;
    }

    // <editor-fold defaultstate="collapsed" desc="Iterator implementation">
    @Override
    public WizardDescriptor.Panel<WizardDescriptor> current() {
        return getPanels()[index];
    }

    @Override
    public String name() {
        // Arguments are the one-based step and the total, for example index 0 of 3 panels gives 1
        // and 3.
        return NbBundle.getMessage(NewDFItemWizardIterator.class, "NAME_numFromNum", index + 1, getPanels().length);
    }

    @Override
    public boolean hasNext() {
        // With a single panel this is 0 < 0, so Next is never offered.
        return index < getPanels().length - 1;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public void nextPanel() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
    }

    @Override
    public void previousPanel() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        index--;
        //remove item
        if (index == 0) {
            deleteDFItem(parent, dfItem);
            // Cleared directly rather than through setDFItem, so no property change fires and
            // extra panels keep the item they last received.
            dfItem = null;
        }
    }
    // </editor-fold>

    protected void setWizardDescriptor(WizardDescriptor wizardDescriptor) {
        this.wizardDescriptor = wizardDescriptor;
    }

    public WizardDescriptor getWizardDescriptor() {
        return wizardDescriptor;
    }

    /**
     * Listeners are not stored because the panel set never changes once built.
     */
    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
    }

    /**
     * Only entities, data trees and relationships are removed; any other item type is left in
     * place, and parent must be a DFSchema for those three, or the cast throws.
     */
    private static void deleteDFItem(final DFItem parent, final DFItem item) {
        if (item == null || parent == null) {
            return;
        }

        //FIXME can be done in common way?
        BackgroundRunner runner = null;
        if (item instanceof DFEntity) {
            final DFSchema schema = (DFSchema) parent;
            runner = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(NewDFItemWizardIterator.class, "MSG_NewDFItemWizardIterator_Deleting"), false) {
                @Override
                public void phase1InRequestProcessor() {
                    schema.getEntities().remove((DFEntity) item, false, getEnvironment());
                }
            };
        } else if (item instanceof DFDataTree) {
            final DFSchema schema = (DFSchema) parent;
            runner = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(NewDFItemWizardIterator.class, "MSG_NewDFItemWizardIterator_Deleting"), false) {
                @Override
                public void phase1InRequestProcessor() {
                    schema.getDataTrees().remove((DFDataTree) item, false, getEnvironment());
                }
            };
        } else if (item instanceof DFRelationship) {
            final DFSchema schema = (DFSchema) parent;
            runner = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(NewDFItemWizardIterator.class, "MSG_NewDFItemWizardIterator_Deleting"), false) {
                @Override
                public void phase1InRequestProcessor() {
                    schema.getRelationships().remove((DFRelationship) item, false, getEnvironment());
                }
            };
        }

        if (runner != null) {
            // Waits for the removal, so it has finished before showWizard returns or previousPanel
            // clears the item.
            runner.start().waitFinished();
        }
    }
}
