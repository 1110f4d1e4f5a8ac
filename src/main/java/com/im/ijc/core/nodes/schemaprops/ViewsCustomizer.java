/*
 * Edits a schema's print settings: the header/footer configuration with its custom image path, and
 * the n-up column count, row count and print order. All of them are stored through an
 * `HFSchemaConfigManager` over the schema's `XAttributeCapability`. `setObject` creates the
 * manager and builds the UI from the saved values. Any change in either sub-panel runs
 * `updateStatus`, which compares the UI with the saved values and sets `modified` to match.
 * `applyChanges` writes all five values, `cancelChanges` rebuilds from the saved state, and the
 * reset button rebuilds from defaults without saving.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.chemaxon.df.ui.printing.HFConfiguration;
import com.chemaxon.df.ui.printing.HFEnvironment;
import com.chemaxon.df.ui.printing.HFFieldItem;
import com.chemaxon.df.ui.printing.NUPrintingPanel;
import com.chemaxon.df.ui.printing.PrintHeaderFooterPanel;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.HFSchemaConfigManager;
import com.im.ijc.versionprovider.api.IjcVersion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * <code>ViewsCustomizer</code> customizes the header/footer settings and the
 * n-up printing numbers/settings of a DFSchema
 */
public final class ViewsCustomizer extends JPanel implements DFCustomizer {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private DFSchema schema;
    /**
     * Changed only through `fireModified`, so every transition fires exactly one property change.
     */
    private boolean modified;
    private XAttributeCapability schemaXAttrCap;
    private HFSchemaConfigManager hfCfgMgr;
    private PrintHeaderFooterPanel printHeaderFooterPanel;
    private NUPrintingPanel nupPanel;
    private JButton resetToDefaultButton;
    /**
     * Kept in a final field because both panels register it through `WeakListeners`; the strong
     * reference keeps it alive for the customizer's lifetime.
     */
    private final ChangeListener listener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            updateStatus();
        }
    };
    // </editor-fold>

    /**
     * Creates a new <code>ViewsCustomizer</code> instance.
     */
    public ViewsCustomizer() {
    }

    /**
     * Initializes the components.
     *
     * @param resetDefault {@code true} if the UI components need to be set to
     * default; {@code false} if the state of components has to be based on the
     * last saved state.
     */
    private void initComponents(boolean resetDefault) {
        UIUtilities.checkEDT();
        // Rebuilds the whole form: clears all children and drops the old sub-panels and button.
        // Each call from `setObject`, cancel or reset therefore replaces the components rather
        // than adding to them.
        this.removeAll();
        this.revalidate();
        this.repaint();
        printHeaderFooterPanel = null;
        nupPanel = null;
        resetToDefaultButton = null;

        final HFConfiguration hfConf;
        final String customImagePath;
        final int columnCount;
        final int rowCount;
        final String printOrder;

        // Default state: a freshly created default configuration, an empty image path, 1 column, a
        // row count of -1 and the "Vertical" print order.
        if (resetDefault) {
            hfConf = HFConfiguration.createDefault();
            customImagePath = "";
            columnCount = 1;
            rowCount = -1;
            printOrder = "Vertical";
        } else {
            // Saved state, read back from the schema's extended attributes through the manager.
            hfConf = hfCfgMgr.getCurrentConfiguration();
            customImagePath = hfCfgMgr.getCustomImageUserPreference();
            columnCount = hfCfgMgr.getNUpColumnCount();
            rowCount = hfCfgMgr.getNUpRowCount();
            printOrder = hfCfgMgr.getNUpPrintOrder();
        }

        this.printHeaderFooterPanel = new PrintHeaderFooterPanel(hfConf, customImagePath, createHFEnvironment());
        // The weak listener is tied to this panel instance. Once a rebuild discards the panel, its
        // registration no longer reaches the customizer.
        this.printHeaderFooterPanel.addChangeListener(WeakListeners.change(listener, printHeaderFooterPanel));

        this.nupPanel = new NUPrintingPanel(columnCount, rowCount, printOrder);
        this.nupPanel.addChangeListener(WeakListeners.change(listener, nupPanel));

        this.resetToDefaultButton = new JButton(getMsg("ViewsCustomizer.resetToDefaultButton.text"));
        this.resetToDefaultButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Reset only rebuilds the UI with defaults. `updateStatus` then compares them with
                // the saved values, so the customizer becomes modified only if the defaults differ
                // from what is stored. Nothing is written until apply.
                initComponents(true);
                updateStatus();
            }
        });

        // layout stuff
        final BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        this.setLayout(layout);
        this.add(printHeaderFooterPanel);
        this.add(nupPanel);
        this.add(resetToDefaultButton);

        MacUtil.setTransparent(this);
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public boolean isModified() {
        return this.modified;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public void applyChanges() {
        final String msg = getMsg("ViewsCustomizer.applyingChanges");
        // Same pattern as the other customizers: the schema lock is held for the duration of the
        // write and released in `finally`, even when a write fails.
        final DFLock lock = DIFUtilities.getLockable(schema).obtainLock(msg);
        final DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg, false);
        try {
            applyChanges(env);
        } finally {
            lock.release();
        }

    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {

        // Writes in a fixed order: header/footer configuration, image path, column count, print
        // order, row count. All writes go through the given environment.
        hfCfgMgr.setCurrentConfiguration(this.printHeaderFooterPanel.createConfiguration(), env);
        hfCfgMgr.setCustomImageUserPreference(this.printHeaderFooterPanel.getCustomImagePath(), env);

        hfCfgMgr.setNUpColumnCount(this.nupPanel.getColumnCount(), env);
        hfCfgMgr.setNUpPrintOrder(this.nupPanel.getPrintOrder(), env);
        hfCfgMgr.setNUpRowCount(this.nupPanel.getRowCount(), env);

        // Fires only if the customizer was modified; an apply with no pending edits emits no
        // event.
        fireModified(false);
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public void cancelChanges() {
        // Rebuilds from the saved values, which discards unsaved edits and also replaces the
        // panels and their listener registrations.
        initComponents(false);
        fireModified(false);
    }

    @Override
    public void setObject(Object bean) {
        final DFSchema sch = (DFSchema) bean;
        this.schema = sch;
        this.schemaXAttrCap = DIFUtilities.findCapability(sch, XAttributeCapability.class);
        // A new manager is created for each binding, so it always reads from the current schema's
        // attributes.
        this.hfCfgMgr = new HFSchemaConfigManager(schemaXAttrCap);
        initComponents(false);
    }

    // <editor-fold defaultstate="collapsed" desc="Helpers">
    // ======= HELPERS ==========
    private void fireModified(boolean newValue) {
        // Example: when `modified` is false, `fireModified(false)` does nothing, while
        // `fireModified(true)` sets the flag and fires false→true.
        if (newValue != this.modified) {
            final boolean oldValue = this.modified;
            this.modified = newValue;
            firePropertyChange("modified", oldValue, newValue);
        }
    }

    private void updateStatus() {

        // The header/footer part compares both the configuration and the image path against the
        // saved values.
        boolean equal = HFConfiguration.equal(this.printHeaderFooterPanel.createConfiguration(),
                this.printHeaderFooterPanel.getCustomImagePath(),
                hfCfgMgr.getCurrentConfiguration(),
                hfCfgMgr.getCustomImageUserPreference());

        // n-up part
        equal = equal && HFConfiguration.equal(
                this.nupPanel.getColumnCount(),
                this.nupPanel.getRowCount(),
                this.nupPanel.getPrintOrder(),
                this.hfCfgMgr.getNUpColumnCount(),
                this.hfCfgMgr.getNUpRowCount(),
                this.hfCfgMgr.getNUpPrintOrder());

        // Edits that are reverted clear the flag again. Example: changing columns from 1 to 2 sets
        // `modified`; changing back to 1 makes everything equal and fires true→false.
        fireModified(!equal);
    }

    /**
     * Creates HFEnvironment that is used for showing (fake) values of the
     * header footer fields.
     *
     * @return HFEnvironment that is used for showing (fake) values of the
     * header footer fields.
     */
    private static HFEnvironment createHFEnvironment() {
        // Sample values used to preview the fields: page number "1" plus the running application's
        // version and build strings.
        final HFEnvironment hfEnv = new HFEnvironment();
        hfEnv.putValue(HFFieldItem.PAGE_NUMBER, "1");
        hfEnv.putValue(HFFieldItem.IJC_VERSION, IjcVersion.get().getVersion());
        hfEnv.putValue(HFFieldItem.IJC_BUILD, IjcVersion.get().getBuildVersion());
        return hfEnv;
    }

    private static String getMsg(String bundle) {
        return NbBundle.getMessage(ViewsCustomizer.class, bundle);
    }

    // </editor-fold>
}
