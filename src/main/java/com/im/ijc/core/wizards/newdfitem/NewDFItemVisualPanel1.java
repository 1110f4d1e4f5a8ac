/*
 * Lets the user pick one of several DFNewType choices in a combo box and shows that type's options
 * customizer beneath it, reporting validity and error text as bound "valid" and "errorMessage"
 * properties. setNewTypes fills the combo and calls switchNewType, which swaps currentOptions,
 * fetches a cached customizer, attaches weak listeners and hands off to updateCustomizer to
 * install it. prevSelectedNewType, currentOptions and currentCustomizer are shared by all of these
 * and must change together. For URL field types the panel stores static and dynamic alternatives
 * as client properties, and switchCustomizer rebuilds the view for a type chosen outside the
 * combo.
 */
package com.im.ijc.core.wizards.newdfitem;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.commons.ui.beans.BeanUtils;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.WellKnownMimeTypeXAttributes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.WeakListeners;

public final class NewDFItemVisualPanel1<T extends DFItem> extends JPanel {

    /**
     * Client property keys: the panel is stored on URL customizers under SWITCH_CUSTOMIZER, and
     * the static and dynamic URL types found by getNewTypesItems are stored under the other two
     * keys.
     */
    private static final String SWITCH_CUSTOMIZER = "switchCustomizer";
    private static final String SWITCH_CUSTOMIZER_STATIC = "switchCustomizerDBNewFieldURLNT";
    private static final String SWITCH_CUSTOMIZER_DYNAMIC = "switchCustomizerDBNewFieldURLDynamicNT";

    /**
     * Type last handed to switchNewType; matching it lets a repeated selection skip the rebuild.
     */
    private DFNewType<T> prevSelectedNewType;
    private NewDFItemWizardIterator wizIterator;
    private DFNewTypeOptions currentOptions;
    private JComponent currentCustomizer;
    /**
     * Strong reference to the listener registered weakly on currentOptions; without it the
     * listener could be collected, and the identity check inside it mutes listeners left on older
     * options.
     */
    private PropertyChangeListener optionsPCL;
    private boolean valid;
    private String errorMessage;
    private PropertyChangeListener customizerPcl;

    /**
     * Creates new form NewDFItemVisualPanel1
     */
    public NewDFItemVisualPanel1() {
    }

    /**
     * Creates new form NewDFItemVisualPanel1
     *
     * @param wizIterator the wizard iterator providing messages and the wizard descriptor
     */
    public NewDFItemVisualPanel1(NewDFItemWizardIterator<T> wizIterator) {
        this.wizIterator = wizIterator;
        initComponents();
        newTypeCB.setRenderer(new DFObjectListCellRenderer(wizIterator.getMsg("LBL_SelectTypeComboOption")));
        valid = true;
        errorMessage = null;
    }

    @Override
    public String getName() {
        return wizIterator == null ? "" : wizIterator.getMsg("TIT_Panel1Name");
    }

    /**
     * Returns null while the blank placeholder is selected; with change false it returns the last
     * switched type instead of the combo item, so a customizer-driven switch is reported even
     * though the combo still shows another entry.
     */
    DFNewType<T> getSelectedNewType(boolean change) {
        Object selectedItem = newTypeCB.getSelectedItem();
        return selectedItem instanceof DFNewType ? change ? (DFNewType<T>) selectedItem : prevSelectedNewType : null;
    }

    DFNewTypeOptions getOptions() {
        return currentOptions;
    }

    /**
     * With several types a blank "" entry goes first so nothing real is preselected. URL types
     * that are not binary are recorded: calculated ones are hidden from the list and kept under
     * the dynamic key, the others stay listed and are kept under the static key, a later match
     * overwriting an earlier one. Example: [A(URL), B(URL+Calc), C] gives ["", A, C], static A,
     * dynamic B.
     */
    private Object[] getNewTypesItems(List<DFNewType<T>> newTypes) {
        List<Object> result = new ArrayList<>();
        if (newTypes.size() > 1) {
            result.add("");
        }
        for (DFNewType<T> newType : newTypes) {
            List<Class> capTypes = newType.getCapabilityTypes();
            if (capTypes != null && capTypes.contains(DFFieldURLCapability.class) && !capTypes.contains(DFFieldBinaryCapability.class)) {
                if (capTypes.contains(DFFieldCalcCapability.class)) {
                    putClientProperty(SWITCH_CUSTOMIZER_DYNAMIC, newType);
                    continue;
                } else {
                    putClientProperty(SWITCH_CUSTOMIZER_STATIC, newType);
                }
            }
            result.add(newType);
        }
        return result.toArray();
    }

    /**
     * A single type is shown as-is without the placeholder, and the combo and its label are
     * hidden; the settings area then gets an etched border instead of a titled one.
     */
    void setNewTypes(List<DFNewType<T>> newTypes, DFNewType<T> selectedNewType) {
        boolean singleChoice = newTypes.size() == 1;
        Object[] newTypesItems;
        if (singleChoice) {
            newTypesItems = new Object[]{newTypes.get(0)};
        } else {
            newTypesItems = getNewTypesItems(newTypes);
        }
        newTypeCB.setModel(new DefaultComboBoxModel(newTypesItems));
        if (selectedNewType != null) {
            newTypeCB.setSelectedItem(selectedNewType);
        } else {
            newTypeCB.setSelectedIndex(0);
        }
        // Passing focus true moves keyboard focus into the freshly shown customizer.
        switchNewType(getSelectedNewType(true), true);
        newTypeCB.setVisible(!singleChoice);
        newTypeLBL.setVisible(!singleChoice);
        customizerPanel.setBorder(singleChoice
                ? BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3))
                : BorderFactory.createTitledBorder(wizIterator.getMsg("LBL_SettingsTitledBorder")));
        updateValid();
    }

    /**
     * Focus goes to whatever follows the combo in traversal order; it returns early before the
     * panel has a focus cycle root, i.e. before it is shown.
     */
    private void requestFocusToCustomizer() {
        Container container = this.getFocusCycleRootAncestor();
        if (currentCustomizer == null || container == null) {
            return;
        }
        Component comp = container.getFocusTraversalPolicy().getComponentAfter(container, newTypeCB);
        if (!comp.requestFocusInWindow()) {
            Logger.getLogger(NewDFItemVisualPanel1.class.getName()).log(Level.WARNING, "failed to pass focus to panel");
        }
    }

    private void updateValid() {
        // A one-item model counts as selected; otherwise index 0 is the blank placeholder, so only
        // index 1 or higher is a real type.
        boolean typeSelected = newTypeCB.getModel().getSize() == 1 || newTypeCB.getSelectedIndex() > 0;
        if (!typeSelected) {
            setValid(false);
            setErrorMessage(wizIterator.getMsg("ERR_NoTypeSelected"));
        } else {
            // Once a type is chosen, validity and message come from its options object.
            setValid(currentOptions.isValid());
            setErrorMessage(currentOptions.getErrorMessage());
        }
    }

    /**
     * Returns the mime key that switchNewType sets on URL and binary customizers, or null for
     * other types.
     */
    public String getCustomizerMimeType() {
        return currentCustomizer == null ? null : (String) currentCustomizer.getClientProperty(DFFieldURLCapability.class.getName());
    }

    private void switchNewType(DFNewType<T> nt, boolean focus) {
        // Same type again: nothing is rebuilt, focus is only moved if asked.
        if (nt == prevSelectedNewType) {
            if (focus) {
                requestFocusToCustomizer();
            }
            return;
        }
        prevSelectedNewType = nt;
        // Old customizer is removed before any new one is added so only one sits in the CENTER
        // slot.
        customizerPanel.removeAll();
        if (nt == null) {
            currentOptions = null;
            currentCustomizer = null;
            optionsPCL = null;
            repaint();
        } else {
            DFNewTypeOptions newOptions = nt.getOptions();
            // The customizer is looked up only when the options instance changes; the cache
            // returns the same component for an options object seen before.
            if (newOptions != currentOptions) {
                currentOptions = newOptions;
                currentCustomizer = findUICustomizer(currentOptions);
            }
            List<Class> capTypes = nt.getCapabilityTypes();
            boolean binary = capTypes != null && capTypes.contains(DFFieldBinaryCapability.class);
            // URL and binary customizers get the image mime key; non-binary URL customizers also
            // get this panel and the dynamic type, and both kinds get the static type.
            if (capTypes != null && (capTypes.contains(DFFieldURLCapability.class) || binary)) {
                currentCustomizer.putClientProperty(DFFieldURLCapability.class.getName(), WellKnownMimeTypeXAttributes.IMAGE.getKey());
                if (!binary) {
                    currentCustomizer.putClientProperty(SWITCH_CUSTOMIZER, this);
                    currentCustomizer.putClientProperty(SWITCH_CUSTOMIZER_DYNAMIC, getClientProperty(SWITCH_CUSTOMIZER_DYNAMIC));
                }
                currentCustomizer.putClientProperty(SWITCH_CUSTOMIZER_STATIC, getClientProperty(SWITCH_CUSTOMIZER_STATIC));
            }
            // Each switch makes a new listener and replaces optionsPCL, so events from listeners
            // still attached to earlier options fail the identity check and are ignored.
            optionsPCL = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (this == optionsPCL) {
                        if ("errorMessage".equals(evt.getPropertyName())) {
                            setErrorMessage((String) evt.getNewValue());
                        } else if ("valid".equals(evt.getPropertyName())) {
                            // A "valid" change re-runs updateValid rather than copying the value,
                            // so the placeholder rule still applies.
                            updateValid();
                        }
                    }
                }
            };
            currentOptions.addPropertyChangeListener(WeakListeners.propertyChange(optionsPCL, currentOptions));
            updateCustomizer(focus);
        }
        updateValid();
    }

    private void updateCustomizer(boolean focus) {
        if (currentCustomizer == null) {
            currentCustomizer = findUICustomizer(currentOptions);
        }
        if (currentCustomizer == null) {
            return;
        }

        // Entries of the descriptor's "customizerProperties" map are copied onto the customizer
        // one by one, and the whole map is also stored under "uiProperties".
        Map<Object, Object> props = (Map<Object, Object>) wizIterator.getWizardDescriptor().getProperty("customizerProperties");
        if (props != null && !props.isEmpty()) {
            for (Object k : props.keySet()) {
                currentCustomizer.putClientProperty(k, props.get(k));
            }
            currentCustomizer.putClientProperty("uiProperties", props);
        }
        ((Customizer) currentCustomizer).setObject(currentOptions);
        customizerPanel.add(currentCustomizer, BorderLayout.CENTER);
        customizerPanel.revalidate();
        customizerPanel.repaint();
        if (focus) {
            requestFocusToCustomizer();
        }

        // The customizer's "dataValid" sets valid directly, unlike the options' "valid", which
        // triggers a recomputation; the identity check mutes listeners from earlier installs.
        customizerPcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (this == customizerPcl) {
                    if ("errorMessage".equals(evt.getPropertyName())) {
                        setErrorMessage((String) evt.getNewValue());
                    }
                    if ("dataValid".equals(evt.getPropertyName())) {
                        setValid((Boolean) evt.getNewValue());
                    }
                }
            }
        };
        currentCustomizer.addPropertyChangeListener(WeakListeners.propertyChange(customizerPcl, currentCustomizer));
    }

    String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Fires only when the text really changes, comparing null-safely, so repeated identical
     * messages cause no events.
     */
    private void setErrorMessage(String message) {
        if (message == null ? errorMessage == null : message.equals(errorMessage)) {
            return;
        }
        String oldMessage = errorMessage;
        errorMessage = message;
        firePropertyChange("errorMessage", oldMessage, errorMessage);
    }

    boolean isDataValid() {
        return valid;
    }

    /**
     * Clearing prevSelectedNewType forces a full rebuild even if nt is already shown; the combo
     * selection itself is left untouched.
     */
    public void switchCustomizer(Object nt) {
        prevSelectedNewType = null;
        switchNewType((DFNewType<T>) nt, true);
    }

    /**
     * Fires only on a real change; the old value is then always the opposite of the new one.
     */
    private void setValid(boolean valid) {
        if (valid != this.valid) {
            this.valid = valid;
            firePropertyChange("valid", !valid, valid);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        newTypeLBL = new JLabel();
        newTypeCB = new JComboBox<>();
        customizerPanel = new JPanel();

        setMinimumSize(new Dimension(300, 200));
        setPreferredSize(new Dimension(820, 560));

        Mnemonics.setLocalizedText(newTypeLBL, wizIterator.getMsg("LBL_New")); // NOI18N

        newTypeCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                newTypeCBActionPerformed(evt);
            }
        });

        customizerPanel.setBorder(BorderFactory.createTitledBorder(wizIterator.getMsg("LBL_SettingsTitledBorder"))); // NOI18N
        customizerPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(newTypeLBL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newTypeCB, 0, 405, Short.MAX_VALUE))
            .addComponent(customizerPanel, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(newTypeLBL)
                    .addComponent(newTypeCB, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(customizerPanel, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A user pick switches the customizer without stealing focus from the combo.
     */
    private void newTypeCBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_newTypeCBActionPerformed
        switchNewType(getSelectedNewType(true), false);
    }//GEN-LAST:event_newTypeCBActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private JPanel customizerPanel;
    private JComboBox newTypeCB;
    private JLabel newTypeLBL;
    // End of variables declaration//GEN-END:variables

    private final Map<Object, JComponent> customizersCache = new HashMap<>();

    private JComponent findUICustomizer(Object optionsBean) {
        JComponent customizer = customizersCache.get(optionsBean);
        // A null lookup result is stored too, but get cannot tell it from absence, so such beans
        // are looked up again each time.
        if (customizer == null) {
            customizer = BeanUtils.findUICustomizer(optionsBean, false);
            customizersCache.put(optionsBean, customizer);
        }
        return customizer;
    }
}
