package com.im.ijc.core.ui.markush;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.enumeration.supergraph.MarkushAromata;
import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.license.LicenseException;
import chemaxon.license.LicenseManager;
import chemaxon.marvin.beans.MViewPane;
import chemaxon.marvin.calculations.MarkushEnumerationPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;
import chemaxon.util.HitColoringAndAlignmentOptions;
import chemaxon.util.HitDisplayTool;
import chemaxon.util.MolFilter;

import com.chemaxon.df.ui.query.structure.ExactSearchParamsPanel;
import com.chemaxon.df.ui.util.ChemicalTermsFieldPanel;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.actions.MarkushEnumAction;
import com.im.ijc.core.api.ui.NewEntityNameSelector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

/**
 * TopComponent which does enumeration of a Markush structure optionally
 * filtered by a Markush query.
 * 
 */
public class MarkushQueryEnumeratorTopComponent extends TopComponent implements UIMolUpdater {

    private static final Logger LOG = Logger.getLogger(MarkushQueryEnumeratorTopComponent.class.getName());
    /**
     * This is the initial content of the 2D clean options field.
     */
    private static final String CLEAN_2D_OPTIONS = "t200";
    private static final String PROPERTY_MOL0 = "mol0";

    /** User supplied search options */
    private JChemSearchOptions searchOptions;

    /* Standardizer if any. This should be used for Markush hit calculations */
    private Standardizer standardizer;

    private MViewPane enumMVP; // Enumerated mol view
    // the molecule viewers for initial and query Markush molecules
    private MViewPane markushMVP;
    private MViewPane queryMVP;

    /**
     * This count is set only by screen enumeration. Zero means nothing is shown yet.
     */
    private int enumeratedMolCount;

    private boolean hasMarkushSearchLicense;

    /**
     * Possible destinations of the enumerated structures.
     */
    private static enum OutputModes {
        /**
         * These are listed in the same order as the outputCombo entries.
         */
        SCREEN, FILE, DATABASE
    };
    /**
     * The chooser is static, so every instance of this component shares it, including its last
     * directory and selected filter.
     */
    private static JFileChooser fileChooser;
    // Has the TC being closed.
    private volatile boolean terminated = false;
    // Components that will be enabled or disabled depending on whether a query molecule is defined or not.
    private JComponent[] markushReductionComponents;
    private ChemicalTermsFieldPanel ctEditorPanel; // the Chemical Terms editor
    private final JChemEntityCapability entity; // The entity being searched - may be null
    private DFSchema outputSchema; // The schema for the data table we want to export to
    private ButtonGroup alignmentButtonGroup;
    private JLabel alignmentL;
    private JRadioButton alignmentOffRadio;
    private JRadioButton alignmentOnRadio;
    private JRadioButton alignmentPCRadio;
    private JLabel clean2dL;
    private JTextField clean2dTF;
    private JCheckBox colourCB;
    private JLabel colsL;
    private JSpinner colsSpinner;
    private JLabel ctFilterL;
    private JScrollPane ctFilterSP;
    private JTextPane ctFilterTP;
    private JLabel dbOutputL;
    private JPanel dbOutputP;
    private JPanel dispOpts;
    private ButtonGroup enumButtonGroup;
    private JPanel enumOptsP;
    private JButton enumerateB;
    private JCheckBox expandHGCB;
    private JPanel fileOutputP;
    private JTextArea fileOutputTA;
    private JPanel filterOptsP;
    private JRadioButton fullRadio;
    private JLabel jLabel1;
    private JLabel libSizeL;
    private JPanel markushStructureP;
    private JLabel maxL;
    private JSpinner maxSpinner;
    private JLabel messageL;
    private JPanel optsP;
    private JTabbedPane optsTabbedPane;
    private ButtonGroup outputButtonGroup;
    private JComboBox outputCombo;
    private JPanel outputOptsP;
    private JPanel outputP;
    private JLabel outputToL;
    private JRadioButton queryRadio;
    private JPanel queryStructureP;
    private JRadioButton randomRadio;
    private JLabel rowsL;
    private JSpinner rowsSpinner;
    private JPanel screenOutputP;
    private JButton searchOptsB;
    private JCheckBox showRGroupsCB;
    private JPanel structurePanel;
    private JCheckBox valenceFilterCB;

    /**
     * Create the MarkushQuery enumerator TC.
     *
     * @param ent the entity that we are doing the search on (may be null)
     * @param markushMol Markush molecule to reduce can be null
     * @param queryMolecule the molecule to use for reduction - may be null
     * @param searchOptions JChemSearchOptions to describe the type of search we want to perform as a filter - may be null
     * @param szr Standardizer being used - may be null
     * @param schema the schema new entities are created in when enumerating to the database
     * @throws LicenseException if there is no Markush enumeration license
     */
    public MarkushQueryEnumeratorTopComponent(JChemEntityCapability ent, Molecule markushMol, Molecule queryMolecule,
            JChemSearchOptions searchOptions, Standardizer szr, DFSchema schema) throws LicenseException {
        // The license is checked before any UI is built, so no component exists when the exception
        // is thrown.
        if (!LicenseManager.isLicensed("Markush Enumeration Plugin")) {
            throw new LicenseException(NbBundle.getMessage(MarkushEnumAction.class, "MSG_no_markush_enum_license"));
        }
        this.entity = ent;
        setName("MarkushEnumeration");
        setDisplayName(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "TITLE_markushEnum"));
        this.hasMarkushSearchLicense = LicenseManager.isLicensed("Markush Search");
        this.searchOptions = searchOptions;
        this.standardizer = szr;
        initComponents();
        // alignmentPCRadio is the only component switched with query mode.
        markushReductionComponents = new JComponent[]{alignmentPCRadio};
        // We're not interested in atom marks
        this.markushMVP.getUserSettings().setViewAtomMarkEnabled(false);
        this.queryMVP.getUserSettings().setViewAtomMarkEnabled(false);
        this.enumMVP.getUserSettings().setViewAtomMarkEnabled(false);

        if (markushMol != null) {
            this.markushMVP.setM(0, new Molecule[]{markushMol});
        }
        if (queryMolecule != null) {
            this.queryMVP.setM(0, new Molecule[]{queryMolecule});
        }
        // Query mode starts enabled only when a query molecule was supplied and the Markush Search
        // license is present. Hit colouring is switched on with it and off without it.
        boolean queryEnabled = (queryMolecule != null && this.hasMarkushSearchLicense);
        enableMarkushReductionComponents(queryEnabled);
        if (!queryEnabled) {
            fullRadio.setSelected(true);
            queryRadio.setEnabled(false);
            colourCB.setSelected(false);
        } else {
            queryRadio.setSelected(true);
            colourCB.setSelected(true);
        }
        // The grid and the library size are set up only after the viewers have been filled.
        updateGridDisplay();
        updateLibrarySize();
        outputSchema = schema;
    }

    @Override
    public int getPersistenceType() {
        // This window is not restored when the application restarts.
        return PERSISTENCE_NEVER;
    }

    @Override
    public String preferredID() {
        return "MarkushEnumeration";
    }

    @Override
    protected void componentClosed() {
        // Background loops check this flag and stop, and their completion code skips all UI
        // updates.
        terminated = true;
        super.componentClosed();
    }

    @Override
    public void finalize() throws Throwable {
        // needed to tidy up after ourselves
        enumMVP.closeWindows();
        super.finalize();
    }

    /**
     * Get the Markush molecule. The Molecule is aromatized as this enables Markush enumeration to work with genuine
     * aromatics - as opposed to molecules expressed in Kekulé form.
     *
     * @return a Molecule - may be null.
     */
    private Molecule getMarkushMolecule() {
        // The molecule is aromatized in place, so the object held by markushMVP is aromatized as
        // well. Null is returned when the viewer is empty.
        Molecule mol = markushMVP.getM(0);
        if (mol != null) {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(mol);
        }
        return mol;
    }

    /**
     * Gets the query molecule. The molecule is not processed in any way.
     * 
     * @return a Molecule - may be null.
     */
    private Molecule getQueryMolecule() {
        return queryMVP.getM(0);
    }

    /**
     * Updates the library size - performed in a background Thread. The size is cleared until the calculation has
     * finished
     */
    private void updateLibrarySize() {
        // Computing the library size can take time, so it runs on the RequestProcessor and not on
        // the caller's thread.
        RequestProcessor.getDefault().post(new LibrarySizeSetter());
    }

    /**
     * Helper method to calculate the Markush library size.
     *
     * @return the size of the Markush library as a String.
     */
    private String calculateLibrarySize() throws PluginException {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setMolecule(getMarkushMolecule());
        plugin.run();
        // The size is returned as a string, so no numeric limit applies.
        return plugin.getLibrarySizeString();
    }

    /**
     * Gets the maximum number of enumerated structures specified by the user
     *
     * @return int maximum enumerated structures
     */
    public int getMaxEnumeratedStructures() {
        // The spinner model keeps this value between 1 and Integer.MAX_VALUE.
        return ((Number) maxSpinner.getValue()).intValue();
    }

    /**
     * Gets whether colouring of the enumerated structures has been requested.
     *
     * @return boolean - if true then try to colour the enumerated structures.
     */
    public boolean isHitColouring() {
        return colourCB.isSelected();
    }

    /**
     * Should homology groups be expanded into component structures
     * 
     * @return  whether homology groups are to be expanded into component structures
     */
    public boolean isExpandHomologyGroups() {
        return expandHGCB.isSelected();
    }
    
    /**
     * Get the number of cells needed: the number of enumerated molecules, or rows x columns if nothing has been
     * enumerated yet.
     *
     * @return integer
     */
    private int getRequiredCellCount() {
        // Before any screen enumeration, the grid size comes from the spinners. Example: the
        // defaults of 3 rows and 4 columns give 12 cells.
        if (enumeratedMolCount == 0) {
            return getSpecifiedRows() * getSpecifiedCols();
        }
        return enumeratedMolCount;
    }

    /**
     * Get the 2D cleaning options. A user can enter or leave these blank.
     *
     * @return String - the clean 2D options, or null if blank.
     */
    private String get2DCleanOptions() {
        String s = clean2dTF.getText();
        // Blank input is turned into null.
        if (s.isEmpty()) {
            s = null;
        }
        return s;
    }

    /**
     * Generate a String (newline separated keyword=value pairs) describing the current state of the MViewPane.
     *
     * @return String - a newline separate string describing the layout, etc.
     */
    private String buildParams() {
        int total = getRequiredCellCount();
        return buildParams(total);
    }

    /**
     * Generate a String (newline separated keyword=value pairs) describing the current state of the MViewPane.
     *
     * @param totalCellCount the total number of cells in the viewer.
     * @return String - a newline separated string describing the layout, etc.
     */
    private String buildParams(int totalCellCount) {
        int cols = getSpecifiedCols();
        // The row count is rounded up so every cell fits in the grid. Example: 100 cells with 4
        // columns gives 25 rows, and 10 cells with 4 columns gives 3 rows. cols is at least 1
        // because of the spinner model, so the division is defined.
        int rows = (int) Math.ceil((double) totalCellCount / cols);
        boolean showRGroups = showRGroupsCB.isSelected();

        StringBuilder buf = new StringBuilder();
        buf.append("rows=").append(rows).append("\n");
        buf.append("cols=").append(cols).append("\n");
        buf.append("visibleCols=").append(cols).append("\n");
        buf.append("visibleRows=").append(getSpecifiedRows()).append("\n");
        buf.append("border=1\n");
        // The last pair has no trailing newline.
        buf.append("rgroupsVisible=").append(Boolean.toString(showRGroups));

        LOG.log(Level.FINE, "MViewPane params {0}", buf.toString());
        return buf.toString();
    }

    /**
     * A SpinnerListener which regenerates and applies the params string when the spinners update.
     */
    private class SpinnerListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            updateGridDisplay();
        }
    }

    /**
     * Helper method to update the grid layout in the enumeration MViewPane
     * 
     * @param cells the cell count needed
     */
    private void updateGridDisplay(int cells) {
        String params = buildParams(cells);
        updateParamsInAWT(params);
        updateColourScheme();
    }

    /**
     * Apply the parameters string and the colour scheme to the MViewPane.
     */
    private void updateGridDisplay() {
        String params = buildParams();
        updateParamsInAWT(params);
        updateColourScheme();
    }

    /**
     * Update the colouring of the enumeration results immediately.
     */
    private void updateColourScheme() {
        boolean colouring = isHitColouring();
        if (colouring) {
            enumMVP.setColorScheme("group");
            enumMVP.setSetColoringEnabled(true);
        } else {
            enumMVP.setColorScheme("cpk");
            enumMVP.setSetColoringEnabled(false);
        }
    }
    
    /**
     * Get the number of rows specified in the UI.
     * 
     * @return int N
     */
    private int getSpecifiedRows() {
        return ((Number) rowsSpinner.getValue()).intValue();
    }
    
    /**
     * Get the number of columns specified in the UI.
     * 
     * @return int N
     */
    private int getSpecifiedCols() {
        return ((Number) colsSpinner.getValue()).intValue();
    }
    
    /**
     * Update the messages at the bottom of the UI.
     *
     * @param msg the message to display.
     */
    private void updateStatus(String msg) {
        messageL.setText(msg);
    }

    /**
     * Carries out the actual enumeration and appropriate post processing depending on the output mode being used. This
     * performs any UI state changes needed too.
     */
    private void doEnumeration() {
        // do the work
        enumeratedMolCount = 0; // reset the count
        int outputComboIndex = outputCombo.getSelectedIndex();
        // The indices follow the order of the entries in the outputCombo model: screen, file,
        // database. The same indices name the cards in outputP.
        switch (outputComboIndex) {
            case 0:
                enumerateAndUpdate();
                break;
            case 1:
                enumerateToFile();
                break;
            case 2:
                enumerateToNewEntity();
                break;
            default:
                throw new IllegalArgumentException("Unsupported index for output mode");
        }
    }

    /**
     * Get the JFileChooser singleton. The chooser is created if does not exist yet.
     *
     * @return JFileChooser
     */
    private static JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.addChoosableFileFilter(new StructureFileFilter(".*\\.cxsmiles$", "ChemAxon extended Smiles (*.cxsmiles)",
                    "cxsmiles", "cxsmiles"));
            fileChooser.addChoosableFileFilter(new StructureFileFilter(".*\\.(smi|smiles)$", "Daylight Smiles (*.smi, *.smiles)", "smiles",
                    "smiles"));
            fileChooser.addChoosableFileFilter(new StructureFileFilter(".*\\.sdf$", "MDL SD file (*.sdf)", "sdf", "sdf"));
            fileChooser.addChoosableFileFilter(new StructureFileFilter(".*\\.mrv$", "ChemAxon MRV format (*.mrv)", "mrv", "mrv"));
            // Only allow preselected file types -- no "All Files" file format
            fileChooser.setAcceptAllFileFilterUsed(false);

            // Only allow selection of files
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);
            // Index 2 is the SDF filter. This relies on the accept-all filter being disabled and
            // on the filters keeping the order in which they were added.
            fileChooser.setFileFilter(fileChooser.getChoosableFileFilters()[2]); // default is SDF
        }
        return fileChooser;
    }

    /**
     * Perform enumeration to a file.
     */
    private void enumerateToFile() {
        JFileChooser fc = getFileChooser();
        int option = fc.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (file == null) {
                LOG.fine("No file selected");
                return;
            }
            LOG.log(Level.FINE, "File is {0}", file.getPath());
            StructureFileFilter filter = (StructureFileFilter) fc.getFileFilter();
            LOG.log(Level.FINE, "Chose {0} [{1}]", new Object[]{filter.getDescription(), filter.getFormat()});
            // A name that does not match the selected format gets that format's extension added.
            // Example: "out" with the SDF filter becomes "out.sdf". Matching is done on the
            // lower-cased name, so "OUT.SDF" is kept unchanged.
            if (!filter.accept(file)) {
                LOG.log(Level.FINE, "Adding extension {0}", filter.getExtension());
                file = new File(file.getPath() + "." + filter.getExtension());
                LOG.log(Level.FINE, "File is now {0}", file.getPath());
            }
            if (file.exists()) {
                LOG.fine("Existing file");
                NotifyDescriptor.Confirmation dd = new NotifyDescriptor.Confirmation(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class,
                        "MSG_ConfirmOverwrite", file.getPath()), NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class,
                        "TITLE_Overwrite"), NotifyDescriptor.YES_NO_OPTION);
                // Any answer other than Yes, including closing the dialog, cancels the export.
                if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.YES_OPTION) {
                    return;
                }
            } else {
                LOG.fine("New file");
                // A bare file name with no parent directory is placed in the chooser's current
                // directory.
                if (file.getParentFile() == null) {
                    LOG.fine("Adding directory");
                    File dir = fc.getCurrentDirectory();
                    file = new File(dir.getPath() + File.separator + file.getName());
                    LOG.log(Level.FINE, "File is now{0}", file.getPath());
                }
            }
            final File exportFile = file;
            final StructureFileFilter f = filter;
            LOG.log(Level.FINE, "Writing to file: {0}", file.getPath());
            RequestProcessor.getDefault().post(new Runnable() {

                @Override
                public void run() {
                    Exception e = null;
                    WriteToFileMoleculeHandler handler = null;
                    try {
                        // The handler is created inside the try block so that a failure to open
                        // the file is reported in the same way as an enumeration failure. The null
                        // check in finally covers that case.
                        handler = new WriteToFileMoleculeHandler(exportFile, f.getFormat(), MarkushQueryEnumeratorTopComponent.this);
                        CancelAction cancel = new CancelAction();
                        toNotEnumerateToDisplayStarted(cancel);
                        enumerate(handler, cancel);
                    } catch (Exception ex) {
                        e = ex;
                    } finally {
                        if (handler != null) {
                            // close() runs whether or not enumeration threw.
                            handler.close();
                        }
                        // Once the component is closed, the UI is no longer updated.
                        if (!terminated) {
                            toNotEnumerateToDisplayFinished(e, handler);
                        }
                    }
                }
            });
        }
    }

    /**
     * Enumerate into a new entity in the data manager.
     */
    private void enumerateToNewEntity() {
        final NewEntityNameSelector selector = NewEntityNameSelector.select(outputSchema, "Markush enum", 
                "Markush enum", "Result of enumeration");
        // The table type passed to the new entity depends on whether query-based reduction is
        // selected.
        final int jchemTableType = queryRadio.isSelected() ? 3 : 0;
        RequestProcessor.getDefault().post(new Runnable() {

            @Override
            public void run() {
                // Create the entity and its data tree, then enumerate into the entity
                if (selector != null) {
                    DFDataTree dataTree = createDataTree(selector, jchemTableType);
                    if (dataTree == null) {
                        return;
                    }
                    // remember the schema of the exported entity for a later export
                    outputSchema = dataTree.getSchema();
                    final DFEntity ent = dataTree.getRootVertex().getEntity();
                    final DFEntityDataProvider edp = DFEntityDataProviders.find(ent);
                    // The runner works under the new entity's lockable while molecules are written
                    // into it.
                    UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
                            edp.getLockable(), getMessage("MarkushQueryEnumeratorTopComponent.msg.markushEnumTask"), false) {

                        @Override
                        public void phase1InRequestProcessor() {
                            Exception e = null;
                            MoleculeHandler handler = new EntityHandler(edp, getEnvironment());
                            try {
                                CancelAction cancel = new CancelAction();
                                toNotEnumerateToDisplayStarted(cancel);
                                enumerate(handler, cancel);
                            } catch (Exception ex) {
                                LOG.log(Level.INFO, null, ex);
                                e = ex;
                            } finally {
                                // As with file output, the UI is left alone once the component has
                                // been closed.
                                if (!terminated) {
                                    toNotEnumerateToDisplayFinished(e, handler);
                                }
                            }
                        }
                    };
                    runner.start();
                }
            }
        });
    }

    /**
     * Called from a non AWT thread when enumeration is complete either successfully or exceptionally.
     * 
     * @param e the exception that was thrown or null 
     * @param handler the MoleculeHandler which was used for enumeration
     */
    private void toNotEnumerateToDisplayFinished(Exception e, MoleculeHandler handler) {
        // The normal cursor is restored first, whether the run succeeded or failed.
        showWaitCursor(false);
        if (e != null) {
            String msg = NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_failed");
            Exceptions.attachMessage(e, msg);
            ErrorManager.getDefault().notify(ErrorManager.WARNING, e);
            updateStatus(msg);
        } else {
            // The status reports how many molecules the handler received.
            updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_exported", handler.getMoleculeCount()));
        }
        enumerateB.setAction(new EnumerateAction());
        rowsSpinner.setEnabled(true);
        colsSpinner.setEnabled(true);
        showRGroupsCB.setEnabled(true);
        clearMolsInAWT();
        String params = buildParams();
        updateParamsInAWT(params);
    }

    /**
     * Called when enumeration to a file or the database starts. Arranges for the enumeration to be cancellable.
     * @param cancel the Action to perform for cancelling enumeration
     */
    private void toNotEnumerateToDisplayStarted(Action cancel) {
        enumerateB.setAction(cancel);
        rowsSpinner.setEnabled(false);
        colsSpinner.setEnabled(false);
        showRGroupsCB.setEnabled(false);
        showWaitCursor(true);
        clearMolsInAWT();
        // need to set the display to 1 x 1 at this point
        StringBuilder buf = new StringBuilder();
        buf.append("rows=1\n");
        buf.append("cols=1\n");
        buf.append("visibleCols=1\n");
        buf.append("visibleRows=1\n");
        buf.append("border=1\n");
        buf.append("rgroupsVisible=").append(Boolean.toString(showRGroupsCB.isSelected()));
        updateParamsInAWT(buf.toString());
        updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enumerating"));
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, key);
    }

    /**
     * Perform enumeration and display. This runs in a background Thread and offers the user the ability to cancel.
     * 
     * The enumeration viewer is added back to its panel if it is not showing.
     */
    private void enumerateAndUpdate() {
        // The viewer is added back to its panel when it is not currently showing, before the grid
        // is resized for the new run.
        if (enumMVP.isShowing() == false) {
            this.structurePanel.add(this.enumMVP, BorderLayout.CENTER);
        }
        int max = getMaxEnumeratedStructures();
        // The grid is sized for the maximum number of structures before the run starts. Example:
        // max 100 with 4 columns gives 25 rows.
        updateGridDisplay(max);
        final CancelAction cancel = new CancelAction();
        enumerateB.setAction(cancel);
        showWaitCursor(true); // needs to happen in AWT
        RequestProcessor.getDefault().post(new Runnable() {
            @Override
            public void run() {
                Throwable e = null;
                final List<Molecule> molList = new ArrayList<>();
                final AddToListMoleculeHandler handler = new AddToListMoleculeHandler(molList, MarkushQueryEnumeratorTopComponent.this);
                try {
                    updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_clearing"));
                    clearMolsInAWT();
                    updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enumerating"));
                    enumerate(handler, cancel);
                    updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_updating"));
                    // Make sure the settings to rows/cols are in effect.
                    enumeratedMolCount = molList.size();
                    updateGridDisplay();
                } catch (Exception ex) {
                    e = ex;
                } finally {
                    handler.close();
                    // Once componentClosed() has set terminated, the cursor, status and button are
                    // left as they are.
                    if (!terminated) {
                        // Once the component has been closed the UI is no longer updated
                        showWaitCursor(false);
                        if (e != null) {
                            String msg = NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_failed");
                            Exceptions.attachMessage(e, msg);
                            ErrorManager.getDefault().notify(ErrorManager.WARNING, e);
                            updateStatus(msg);
                        } else {
                            updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_complete", enumeratedMolCount));
                        }
                        enumerateB.setAction(new EnumerateAction());
                    }
                }
            }
        });
    }

    /**
     * Run the enumeration.
     *
     * @param handler where successive Molecules will be packed
     * @param cancel allows another part of the UI to cancel enumeration
     * @throws Exception if anything goes wrong.
     */
    private void enumerate(MoleculeHandler handler, CancelAction cancel) throws Exception {
        int max = getMaxEnumeratedStructures();
        if (queryRadio.isSelected()) {
            enumerateWithQuery(handler, max, cancel);
        } else {
            enumerateFull(handler, max, randomRadio.isSelected(), cancel);
        }
    }

    /**
     * Perform Markush enumeration involving a Markush query.
     *
     * @param handler will be passed successive Molecules
     * @param max the maximum number of Molecules to enumerated
     * @param cancel an object which may be used to cancel the enumeration while in progress.
     * @throws Exception if anything goes wrong - e.g. the enumeration library is too large
     */
    private void enumerateWithQuery(MoleculeHandler handler, int max, final CancelAction cancel) throws Exception {
        // The query is cloned so that aromatize() and getSimplifiedMolecule() do not alter the
        // molecule shown in queryMVP. This path is reached only with queryRadio selected, and
        // queryRadio is enabled only while a non-empty query molecule exists and the Markush
        // Search license is present.
        Molecule query = getQueryMolecule().cloneMolecule();
        query.aromatize();
        MolSearchOptions msOpts = new MolSearchOptions(2);
        // set the options from the user
        if (searchOptions != null) {
            // The user's options are copied into msOpts first. The Markush and hit-index settings
            // below are applied afterwards, so they override anything the user chose.
            searchOptions.clonecopy(msOpts);
        }
        // ..but be sure to set Markush on!
        msOpts.setMarkushEnabled(true);
        msOpts.setHitIndexType(1);
        HitColoringAndAlignmentOptions hdtOpts = new HitColoringAndAlignmentOptions();
        hdtOpts.setMarkushDisplayMode(getHitDisplayMode());
        hdtOpts.setAlignmentMode(getHitAlignmentMode());
        hdtOpts.setColoringEnabled(colourCB.isSelected());
        // It is entirely possible that the query contains R-Groups [came for free with the query]. We use
        // getSimplifiedMolecule() here do decant any implied homology groups.
        if (hdtOpts.getMarkushDisplayMode() == 2 && query instanceof RgMolecule) {
            query = query.getSimplifiedMolecule();
        }
        HitDisplayTool hdt = new HitDisplayTool(hdtOpts, msOpts, query, standardizer);
        hdt.setTarget(getMarkushMolecule());
        String ctFilter = getCTExpression();
        // Chemical Terms filtering is never applied in this mode. A non-empty expression only
        // produces a notice, and hits are passed on unfiltered.
        if (ctFilter != null) {
            if (!ctFilter.isEmpty()) {
                // Chemical terms filtering is not applied to Markush reduction
                notify(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_markushReductionCTIgnored"), 2);
            }
        }

        int count = 0;
        LOG.log(Level.INFO, "Search options for enumeration: {0}", new Object[]{msOpts.toString()});
        Molecule hit = hdt.getNextHit();
        // Each hit is fetched before the loop test. The loop ends when max hits have been handled,
        // cancel is pressed, hdt returns null, or the component is closed.
        while (count < max && !cancel.isCancelled() && hit != null && !terminated) {
            count++;
            updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_struct", count));
            handler.handleMolecule(hit);
            hit = hdt.getNextHit();
        }
    }

    /**
     * Get how Markush homology groups are to be displayed: mode 1 by default, or mode 2 if {@link #expandHGCB} is
     * selected. This is used when Markush reduction is being performed involving a Markush template.
     *
     * @return int.
     */
    private int getHitDisplayMode() {
        int mode;
        if (expandHGCB.isSelected()) {
            mode = 2;
        } else {
            mode = 1;
        }
        LOG.log(Level.FINE, "HitDisplayMode: {0}", mode);
        return mode;
    }

    /**
     * Get whether hits are to be aligned with their query molecules. The default here is
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_OFF}.
     *
     * @return int.
     */
    private int getHitAlignmentMode() {
        int mode = HitColoringAndAlignmentOptions.ALIGNMENT_OFF;
        if (alignmentOnRadio.isSelected()) {
            mode = HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE;
        } else if (alignmentPCRadio.isSelected()) {
            mode = HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN;
        }
        LOG.log(Level.FINE, "HitAlignmentMode: {0}", mode);
        return mode;
    }

    /**
     * Perform full Markush enumeration - i.e. with no query.
     *
     * @param handler will be passed successive Molecules - could be a file or the display.
     * @param maxCount the maximum number of Molecules to enumerated
     * @param randomEnumeration if true then random enumeration is performed otherwise this is full enumeration.
     * @param cancel an object which may be used to cancel the enumeration while in progress.
     * @throws Exception if anything goes wrong - e.g. the enumeration library is too large
     */
    private void enumerateFull(MoleculeHandler handler, int maxCount, boolean randomEnumeration, CancelAction cancel) throws Exception {
        // getMarkushMolecule() aromatizes the object it gets from markushMVP. Properties are
        // cleared on the clone, so the displayed molecule keeps its own properties.
        Molecule markush = getMarkushMolecule().cloneMolecule();
        // Don't pass properties onto enumerated structures now.
        markush.clearProperties();
        // Do the full enumeration
        MarkushEnumerationPlugin enumPlugin = new MarkushEnumerationPlugin();
        // Random enumeration is requested only when the random radio is selected.
        if (randomEnumeration) {
            enumPlugin.setRandomEnumeration();
        }
        enumPlugin.setLicenseEnvironment("InstantJChemLicenseEnvironment");
        enumPlugin.setMaxStructureCount(maxCount);
        if (colourCB.isSelected()) {
            enumPlugin.setColoring(3);
        } else {
            enumPlugin.setColoring(0);
        }
        // Scaffold alignment here follows only the rotate radio. In full or random mode the
        // partial-clean radio is disabled, and enableMarkushReductionComponents moves a
        // partial-clean selection onto the rotate radio.
        enumPlugin.setAlignScaffold(this.alignmentOnRadio.isSelected());
        boolean expandHomologyGroups = isExpandHomologyGroups(); // expand homology groups
        enumPlugin.setEnumerateHomology(expandHomologyGroups);
        // The valence filter is applied only when its check box is selected.
        if (this.valenceFilterCB.isSelected()) {
            enumPlugin.setFilter(MarkushEnumerationPlugin.FILTER_VALENCE);
        }
        enumPlugin.setMolecule(markush);
        enumPlugin.run();
        // Get the number of structures as Java Long. 
        long size = enumPlugin.getStructureCount();
        // A structure count of -1 is mapped to Long.MAX_VALUE so that the count < size test in the
        // loop never limits the run. Only maxCount and hasMoreStructures() then end it.
        if (size == -1) {
            size = Long.MAX_VALUE;
        }
        // Handle any chemical terms filtering
        String ctFilter = getCTExpression();
        CTMolFilter filter = null;
        if (ctFilter != null && !ctFilter.isEmpty()) {
            try {
                filter = new CTMolFilter(ctFilter);
                LOG.log(Level.FINE, "Using chemical terms filter: {0}", ctFilter);
            } catch (ParseException pe) {
                LOG.log(Level.WARNING, "Invalid chemical terms expression: {0}", ctFilter);
                filter = null;
            }
        }
        // The Chemical Terms filter is dropped when homology groups are not expanded. The user is
        // told that the expression was ignored, and enumeration goes on unfiltered.
        if (filter != null && !expandHomologyGroups) {
            // The chemical terms filter is only applied when homology groups are expanded.
            filter = null;
            notify(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_homologyGroupsNotExpandedCTIgnored"),
                    2);
        }
        // Actually do the enumeration
        int count = 0;
        Molecule eMol;
        String opts2d = get2DCleanOptions(); // get the clean 2D options once for speed.
        // The loop stops at the first of these: maxCount reached, the plugin's structure count
        // reached, cancel pressed, no more structures, or the component closed. count is
        // incremented before the filter runs, so rejected structures still use up maxCount.
        // Example: with maxCount 100 and 30 rejections, 70 molecules reach the handler.
        while (count < maxCount && count < size && !cancel.isCancelled() && enumPlugin.hasMoreStructures() && !terminated) {
            count++;
            updateStatus(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_enum_struct", count));
            try {
                eMol = enumPlugin.getNextStructure();
                if (filter != null) {
                    boolean pass = filter.accept(eMol);
                    if (!pass) {
                        continue;
                    }
                }

            } catch (Throwable t) {
                String msg = NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "ERR_enum_of_structure_failed", count);
                Exceptions.attachMessage(t, msg);
                ErrorManager.getDefault().notify(ErrorManager.WARNING, t);
                eMol = new Molecule(); // empty
            }
            // A null structure is also replaced by an empty Molecule, so the handler always
            // receives a non-null molecule.
            if (eMol == null) {
                eMol = new Molecule();
            }
            // Do any 2D clean up that was requested.
            Cleaner.clean(eMol, 2, opts2d);
            handler.handleMolecule(eMol);
        }
    }

    private void notify(String msg, int type) {
        Dialogs.showMessage(msg, type);
    }

    /**
     * Update the MViewPane grid parameters from the AWT Event Dispatch Thread. Note that the display is not updated
     * immediately.
     *
     * @param params a String (newline separated keyword=value pairs) describing the layout, etc.
     */
    private void updateParamsInAWT(final String params) {
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                enumMVP.setParams(params);
            }
        });
    }

    /**
     * Update the Molecule at the specified index in the MViewPane. An empty Molecule is shown if this fails.
     *
     * @param index the sequence index of the molecule to update
     * @param mol the Molecule to insert
     */
    @Override
    public void updateMolInAWT(final int index, final Molecule mol) {
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // If setting the molecule fails, an empty molecule is shown in that cell.
                    enumMVP.setM(index, new Molecule[]{mol});
                } catch (Throwable t) {
                    enumMVP.setM(index, new Molecule[]{new Molecule()});
                }
            }
        });
    }

    /**
     * Update the Molecules in the MViewPane, enlarging the grid if needed. This causes rendering to happen.
     *
     * @param start the index of the first Molecule to update
     * @param mols the List of Molecules to insert
     */
    @Override
    public void updateMolsInAWT(final int start, final List<Molecule> mols) {
        LOG.log(Level.FINE, "Updating mols starting at {0} number of mols = {1}", new Object[]{start, mols.size()});
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                // The grid is only ever enlarged here, never shrunk. Example: with 12 cells, a
                // batch of 5 starting at 10 needs 15 cells, so the grid is rebuilt for 15.
                int currentSize = enumMVP.getCellCount();
                int count = start + mols.size();
                if (count > currentSize) {
                    LOG.log(Level.FINE, "Expanding MViewPane size to {0}", count);
                    String params = buildParams(count);
                    updateParamsInAWT(params);
                }
                Molecule mol;
                for (int i = 0; i < mols.size(); i++) {
                    mol = mols.get(i);
                    enumMVP.setM(i + start, new Molecule[]{mol});
                }
            }
        });
    }

    /**
     * Clear the molecules in the MViewPane - this happens in the AWT thread and does not update the display.
     */
    private void clearMolsInAWT() {
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                // Each cell is overwritten with an empty molecule. The grid size itself stays the
                // same.
                for (int i = 0; i < enumMVP.getCellCount(); i++) {
                    enumMVP.setM(i, new Molecule[]{new Molecule()});
                }
            }
        });
    }

    /**
     * Calculates the Markush library size and updates {@link #libSizeL}.
     */
    private class LibrarySizeSetter implements Runnable {

        @Override
        public void run() {
            // The label is reset to its default text before the calculation, so an outdated size
            // is not shown while the new one is computed.
            libSizeL.setText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.libSizeL.text")); // NOI18N
            String msg;
            try {
                String size = calculateLibrarySize();
                msg = NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_lib_size", size);

            } catch (PluginException pe) {
                // A plugin failure shows an error message in place of a size.
                msg = NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_lib_size_error");
            }
            libSizeL.setText(msg);
        }
    }

    /**
     * Enables or disables the components which only apply to Markush reduction. When they are disabled while partial
     * clean alignment is selected, rotation alignment is selected instead.
     *
     * @param enable if false then components are disabled otherwise they are enabled.
     */
    private void enableMarkushReductionComponents(boolean enable) {
        for (JComponent c : markushReductionComponents) {
            c.setEnabled(enable);
        }
        // Partial-clean alignment applies only to Markush reduction. When it is disabled while
        // selected, rotation alignment is selected instead so the button group never holds a
        // disabled choice.
        if (enable == false && alignmentPCRadio.isSelected()) {
            alignmentOnRadio.setSelected(true);
        }
    }

    /**
     * Set the wait cursor in the root pane while the current task may take a while, or restore the normal cursor.
     *
     * @param wait if true then the cursor is set to wait, otherwise it is returned to normal.
     */
    private void showWaitCursor(boolean wait) {
        // The cursor is set on the root pane so it covers the whole window.
        Component root = getRootPane();
        if (wait) {
            root.setCursor(Utilities.createProgressCursor(root));
        } else {
            // A null cursor makes the root pane inherit its parent's cursor again.
            root.setCursor(null);
        }
    }

    private void showSearchOptionsDialog() {
        JChemSearchOptions jopts = searchOptions;
        // When no options were supplied, the dialog starts from defaults.
        if (jopts == null) {
            jopts = new JChemSearchOptions(2);
        }
        LOG.log(Level.FINE, "Search options (before): {0}", jopts.toString());
        ExactSearchParamsPanel panel = new ExactSearchParamsPanel(entity);
        panel.initOptions(jopts);
        DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "TITLE_searchOptions", new Object[0]), true, null);
        // In case of OK create a new JChemSearchOptions whose options will be based on the user's changes
        Object result = DialogDisplayer.getDefault().notify(dd);
        // New options are built only on OK, starting from a fresh JChemSearchOptions. The options
        // already held are not modified, so cancelling leaves them exactly as they were.
        if (result == DialogDescriptor.OK_OPTION) {
            JChemSearchOptions nue = new JChemSearchOptions(2);
            panel.defineOptions(nue);
            LOG.log(Level.FINE, "Search options (after): {0}", nue.toString());
            searchOptions = nue;
        } else {
            LOG.log(Level.FINE, "User cancelled - no changes applied");
        }
    }

    @VisibleForTesting
    public static DFDataTree createDataTree(NewEntityNameSelector selector, final int jchemTableType) {
        // The one-element array carries the result out of the anonymous runner, since the inner
        // class can only capture effectively final locals.
        final DFDataTree[] dataTrees = new DFDataTree[1];
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(selector.getSchema().getLockable(),
                getMessage("MarkushQueryEnumeratorTopComponent.msg.creatingDataTree"), false) {

                    @Override
                    public void phase1InRequestProcessor() {
                        // The entity, its data tree, the description and a view are created in one
                        // background phase under the schema's lockable.
                        DFEntity ent = DFEntities.createJChemEntity(selector.getSchema(), selector.getEntityName(), jchemTableType, getEnvironment());
                        dataTrees[0] = DFDataTrees.createDataTree(ent, selector.getDataTreeName(), getEnvironment());
                        dataTrees[0].setDescription(selector.getDescription(), getEnvironment());
                        DFViewsUtils.createViewForDataTree(dataTrees[0], null, getEnvironment());
                    }
                };
        // waitFinished() blocks the caller until the entity, data tree and view have been created.
        // If the background phase does not assign the tree, null is returned, and
        // enumerateToNewEntity treats that as a reason to stop.
        runner.start().waitFinished();
        return dataTrees[0];
    }

    /**
     * A helper class to accumulate molecules into a list. The molecules are passed on to the viewer in batches, at
     * most once every 500 ms, with the remainder flushed on {@link #close()}.
     */
    private static class AddToListMoleculeHandler implements MoleculeHandler {

        /**
         * This list is owned by the caller, which reads its size after the run.
         */
        private final List<Molecule> list;
        private long lastUpdate = (long) 0; // the time of last update to TopComponent
        /**
         * The Molecules added since the last update of the MViewPane.
         */
        private List<Molecule> molsNeedingDisplaying = new ArrayList<>();
        private final UIMolUpdater molUpdater;

        AddToListMoleculeHandler(List<Molecule> list, UIMolUpdater molUpdater) {
            this.list = list;
            this.molUpdater = molUpdater;
        }

        @Override
        public void handleMolecule(Molecule mol) throws Exception {
            this.list.add(mol);
            addMoleculeToDisplayList(mol);
        }

        @Override
        public int getMoleculeCount() {
            return list.size();
        }

        /**
         * Add Molecule to the List of Molecules needing displaying. The List is flushed by calling
         * {@link #updateMolecules()} when enough time has passed and the last flush time, {@link #lastUpdate}, is
         * updated.
         *
         * @param mol the Molecule to add.
         */
        private void addMoleculeToDisplayList(Molecule mol) {
            molsNeedingDisplaying.add(mol);
            long now = System.currentTimeMillis();
            // A batch is flushed when at least 500 ms have passed since the previous flush.
            // Because lastUpdate starts at 0, the first molecule is always flushed at once, so the
            // viewer shows a result immediately. Molecules arriving within the next 500 ms then
            // accumulate. Anything still pending at the end is flushed by close().
            if (now - this.lastUpdate >= 500L) {
                updateMolecules();
                this.lastUpdate = now;
            }
        }

        /**
         * Perform the actual update of the MViewPane and then clear {@link #molsNeedingDisplaying}.
         */
        private void updateMolecules() {
            if (molsNeedingDisplaying.size() > 0) {
                // The start index is the position of the first pending molecule in the whole list.
                // Example: with 37 molecules in the list and 12 pending, cells 25 to 36 are
                // filled.
                this.molUpdater.updateMolsInAWT(this.list.size() - molsNeedingDisplaying.size(), molsNeedingDisplaying);
                // A fresh list is assigned rather than clearing the old one. updateMolsInAWT reads
                // the list it was given later, on the AWT thread, and clearing it here could empty
                // it before the viewer copies the molecules.
                molsNeedingDisplaying = new ArrayList<>();
            }
        }

        /**
         * Flush any pending Molecules to the viewer.
         */
        public void close() {
            LOG.fine("Flushing remaining mols");
            // This sends any molecules still pending to the viewer, even if fewer than 500 ms have
            // passed.
            updateMolecules();
        }
    }

    /**
     * Defines the action to enumeration.
     */
    private class EnumerateAction extends AbstractAction {

        EnumerateAction() {
            super(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "ACTION_Enumerate"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doEnumeration();
        }
    }

    /**
     * This Action holds on the whether the enumeration is to be cancelled.
     */
    private static class CancelAction extends AbstractAction {

        /**
         * This flag is set once and never reset. Each run creates its own CancelAction.
         */
        private boolean cancelled = false;

        CancelAction() {
            super(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "ACTION_Cancel"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Enumeration loops check this flag between structures, so cancelling takes effect
            // before the next structure is handled.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * File filter for selecting a structure file type, holding the export format and default extension.
     */
    private static class StructureFileFilter extends FileFilter {

        private final String pattern;
        private final String description;
        private final String format;
        private final String extension;

        StructureFileFilter(String pattern, String description, String format, String extension) {
            this.pattern = pattern;
            this.description = description;
            this.format = format;
            this.extension = extension;
        }

        @Override
        public boolean accept(File f) {
            // Directories are always accepted so the user can move through folders in the chooser.
            if (f.isDirectory()) {
                return true;
            }
            String name = f.getName();
            // The name is lower-cased before matching, so the patterns, which are all lower case,
            // match names in any case.
            return (name != null && name.toLowerCase().matches(pattern));
        }

        @Override
        public String getDescription() {
            return description;
        }

        /**
         * Get the format of the file (see MolExportPlugin documentation).
         *
         * @return String - the format.
         */
        public String getFormat() {
            // This is the format name passed to the file writer.
            return format;
        }

        /**
         * This is the extension added when a chosen name does not match the pattern.
         */
        public String getExtension() {
            return extension;
        }
    }

    /**
     * Handles the situation where the user has changed the Markush input.
     */
    private void markushMoleculeChanged() {
        // Update the library size.
        updateLibrarySize();
    }

    /**
     * Handles the changes the appropriate appsetting for the situation where the user has changed the query input.
     */
    private void queryMoleculeChanged() {
        Molecule q = getQueryMolecule();
        // Query-based reduction needs a non-null, non-empty query and the Markush Search license.
        // Without all three, the full mode is forced and the query radio is disabled.
        if (q == null || q.isEmpty() || !this.hasMarkushSearchLicense) {
            fullRadio.setSelected(true);
            queryRadio.setEnabled(false);
            this.enableMarkushReductionComponents(false);
        } else {
            queryRadio.setEnabled(true);
            queryRadio.setSelected(true);
            this.enableMarkushReductionComponents(true);
        }
    }

    /**
     * Force reset of the Molecules in the indicated MViewPane. This ensures that the structures are rendered to account
     * for RGroups, etc.
     *
     * @param mvp the MViewPane to reset - usually {@link #markushMVP} or {@link #enumMVP}.
     */
    private void resetMoleculesInMViewPane(final MViewPane mvp) {
        // Setting each non-null molecule again forces it to be redrawn with the current R-group
        // setting. Empty cells are skipped.
        for (int i = 0; i < mvp.getCellCount(); i++) {
            Molecule m = mvp.getM(i);
            if (m != null) {
                mvp.setM(i, new Molecule[]{m});
            }
        }
    }

    /**
     * Listens to changes in the content of markushMVP.
     */
    private class MarkushMolListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            if (PROPERTY_MOL0.equals(pce.getPropertyName())) {
                LOG.info("Markush molecule changed");
                markushMoleculeChanged(); // update the library size
            }
        }
    }

    /**
     * Listens to changes in the content of queryMVP.
     */
    private class QueryMolListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            if (PROPERTY_MOL0.equals(pce.getPropertyName())) {
                LOG.info("Query molecule changed");
                queryMoleculeChanged(); // Choose an enumeration mode
            }
        }
    }

    /**
     * A MolFilter which accepts molecules according to a Chemical Terms expression. This is used to exclude structures
     * during Markush enumeration.
     */
    private class CTMolFilter implements MolFilter {

        private final ChemJEP chemJEP;

        public CTMolFilter(String ct) throws ParseException {
            Evaluator evaluator = new Evaluator();
            chemJEP = evaluator.compile(ct, MolContext.class);
        }

        @Override
        public boolean accept(Molecule mol) {
            // A fresh context is created for every molecule. A ParseException during evaluation
            // rejects the molecule instead of stopping enumeration.
            MolContext context = new MolContext();
            context.setMolecule(mol);
            try {
                return chemJEP.evaluate_boolean(context);
            } catch (ParseException ex) {
                LOG.log(Level.FINE, null, ex);
                return false;
            }
        }
    }

    /**
     * Update the Chemical Terms expression in the UI. The new expression replaces any other expression.
     *
     * @param expr an expression to be inserted or null or an empty String if the field is to be cleared.
     */
    private void updateCTExpression(String expr) {
        // Null or empty input puts the placeholder prompt back. getCTExpression() reads that
        // prompt as no expression.
        if (expr == null || expr.isEmpty()) {
            ctFilterTP.setText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_dbl_click_to_edit"));
        } else {
            ctFilterTP.setText(expr);
        }
    }

    /**
     * Get the Chemical Terms expression from the UI - this will be null there is none.
     *
     * @return String expression or null if there is none.
     */
    private String getCTExpression() {
        String s = ctFilterTP.getText();
        // The placeholder prompt is not an expression. Both it and empty text are reported as
        // null, which is the same pair of cases updateCTExpression turns into the placeholder.
        if (s.isEmpty() || s.equals(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_dbl_click_to_edit"))) {
            s = null;
        }
        return s;
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        enumButtonGroup = new javax.swing.ButtonGroup();
        outputButtonGroup = new javax.swing.ButtonGroup();
        alignmentButtonGroup = new javax.swing.ButtonGroup();
        markushStructureP = new javax.swing.JPanel();
        queryStructureP = new javax.swing.JPanel();
        libSizeL = new javax.swing.JLabel();
        structurePanel = new javax.swing.JPanel();
        optsP = new javax.swing.JPanel();
        optsTabbedPane = new javax.swing.JTabbedPane();
        enumOptsP = new javax.swing.JPanel();
        fullRadio = new javax.swing.JRadioButton();
        randomRadio = new javax.swing.JRadioButton();
        queryRadio = new javax.swing.JRadioButton();
        maxL = new javax.swing.JLabel();
        // The maximum starts at 100, with 1 as the lower bound. This keeps the enumeration loops
        // from starting with a limit of zero or less.
        maxSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
        expandHGCB = new javax.swing.JCheckBox();
        valenceFilterCB = new javax.swing.JCheckBox();
        dispOpts = new javax.swing.JPanel();
        alignmentL = new javax.swing.JLabel();
        alignmentOffRadio = new javax.swing.JRadioButton();
        alignmentOnRadio = new javax.swing.JRadioButton();
        alignmentPCRadio = new javax.swing.JRadioButton();
        showRGroupsCB = new javax.swing.JCheckBox();
        colourCB = new javax.swing.JCheckBox();
        clean2dL = new javax.swing.JLabel();
        clean2dTF = new javax.swing.JTextField();
        filterOptsP = new javax.swing.JPanel();
        ctFilterL = new javax.swing.JLabel();
        ctFilterSP = new javax.swing.JScrollPane();
        ctFilterTP = new javax.swing.JTextPane();
        jLabel1 = new javax.swing.JLabel();
        outputOptsP = new javax.swing.JPanel();
        outputToL = new javax.swing.JLabel();
        outputCombo = new javax.swing.JComboBox<String>();
        outputP = new javax.swing.JPanel();
        screenOutputP = new javax.swing.JPanel();
        rowsL = new javax.swing.JLabel();
        // One listener serves both spinner models, so a change to either one rebuilds the whole
        // grid.
        javax.swing.event.ChangeListener spinnerListener = new SpinnerListener();
        // Rows and columns default to 3 × 4 and range from 1 to 50. buildParams divides by the
        // column count, so the lower bound of 1 matters.
        rowsSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(3, 1, 50, 1));
        rowsSpinner.getModel().addChangeListener(spinnerListener);
        colsL = new javax.swing.JLabel();
        colsSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(4, 1, 50, 1));
        colsSpinner.getModel().addChangeListener(spinnerListener);
        fileOutputP = new javax.swing.JPanel();
        fileOutputTA = new javax.swing.JTextArea();
        dbOutputP = new javax.swing.JPanel();
        dbOutputL = new javax.swing.JLabel();
        searchOptsB = new javax.swing.JButton();
        enumerateB = new javax.swing.JButton();
        messageL = new javax.swing.JLabel();

        markushStructureP.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("TITLE_markushStructure")), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED))); // NOI18N
        markushStructureP.setMinimumSize(new java.awt.Dimension(150, 32));
        markushStructureP.setOpaque(false);
        markushStructureP.setLayout(new java.awt.BorderLayout());

        queryStructureP.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("TITLE_queryStructure")), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED))); // NOI18N
        queryStructureP.setMinimumSize(new java.awt.Dimension(100, 32));
        queryStructureP.setOpaque(false);
        queryStructureP.setLayout(new java.awt.BorderLayout());

        libSizeL.setFont(libSizeL.getFont().deriveFont(libSizeL.getFont().getSize()-1f));
        libSizeL.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.libSizeL.text")); // NOI18N

        structurePanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        structurePanel.setOpaque(false);
        structurePanel.setLayout(new java.awt.BorderLayout());

        optsP.setOpaque(false);

        enumOptsP.setName(""); // NOI18N

        enumButtonGroup.add(fullRadio);
        fullRadio.setFont(fullRadio.getFont().deriveFont(fullRadio.getFont().getSize()-1f));
        fullRadio.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.fullRadio.text")); // NOI18N
        fullRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_enum_full"));
        fullRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fullRadioActionPerformed(evt);
            }
        });

        enumButtonGroup.add(randomRadio);
        randomRadio.setFont(randomRadio.getFont().deriveFont(randomRadio.getFont().getSize()-1f));
        randomRadio.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.randomRadio.text")); // NOI18N
        randomRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_enum_random"));
        randomRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                randomRadioActionPerformed(evt);
            }
        });

        enumButtonGroup.add(queryRadio);
        queryRadio.setFont(queryRadio.getFont().deriveFont(queryRadio.getFont().getSize()-1f));
        queryRadio.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.queryRadio.text")); // NOI18N
        queryRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_enum_reduction"));
        queryRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                queryRadioActionPerformed(evt);
            }
        });

        maxL.setFont(maxL.getFont().deriveFont(maxL.getFont().getSize()-1f));
        maxL.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.maxL.text")); // NOI18N
        maxL.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_enum_max"));

        expandHGCB.setFont(expandHGCB.getFont().deriveFont(expandHGCB.getFont().getSize()-1f));
        expandHGCB.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.expandHGCB.text")); // NOI18N
        expandHGCB.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_expand_hg"));

        valenceFilterCB.setFont(new java.awt.Font("DejaVu Sans", 0, 11));
        // The valence filter starts switched on for full and random enumeration.
        valenceFilterCB.setSelected(true);
        valenceFilterCB.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.valenceFilterCB.text")); // NOI18N

        javax.swing.GroupLayout enumOptsPLayout = new javax.swing.GroupLayout(enumOptsP);
        enumOptsP.setLayout(enumOptsPLayout);
        enumOptsPLayout.setHorizontalGroup(
            enumOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(enumOptsPLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(enumOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(randomRadio)
                    .addComponent(fullRadio)
                    .addComponent(queryRadio)
                    .addComponent(expandHGCB)
                    .addGroup(enumOptsPLayout.createSequentialGroup()
                        .addComponent(maxL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(maxSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(valenceFilterCB))
                .addContainerGap(157, Short.MAX_VALUE))
        );
        enumOptsPLayout.setVerticalGroup(
            enumOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(enumOptsPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fullRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(randomRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(queryRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(expandHGCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(enumOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxL)
                    .addComponent(maxSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(valenceFilterCB)
                .addContainerGap(27, Short.MAX_VALUE))
        );

        optsTabbedPane.addTab(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Title_tab_enumopts"), enumOptsP); // NOI18N

        alignmentL.setFont(alignmentL.getFont().deriveFont(alignmentL.getFont().getSize()-1f));
        alignmentL.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.alignmentL.text")); // NOI18N
        alignmentL.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_alignment"));

        alignmentButtonGroup.add(alignmentOffRadio);
        alignmentOffRadio.setFont(alignmentOffRadio.getFont().deriveFont(alignmentOffRadio.getFont().getSize()-1f));
        alignmentOffRadio.setSelected(true);
        alignmentOffRadio.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.alignmentOffRadio.text")); // NOI18N
        alignmentOffRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_alignment_off"));
        alignmentOffRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                alignmentOffRadioActionPerformed(evt);
            }
        });

        alignmentButtonGroup.add(alignmentOnRadio);
        alignmentOnRadio.setFont(alignmentOnRadio.getFont().deriveFont(alignmentOnRadio.getFont().getSize()-1f));
        alignmentOnRadio.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.alignmentOnRadio.text")); // NOI18N
        alignmentOnRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_alignment_on"));
        alignmentOnRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                alignmentOnRadioActionPerformed(evt);
            }
        });

        alignmentButtonGroup.add(alignmentPCRadio);
        alignmentPCRadio.setFont(alignmentPCRadio.getFont().deriveFont(alignmentPCRadio.getFont().getSize()-1f));
        alignmentPCRadio.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.alignmentPCRadio.text")); // NOI18N
        alignmentPCRadio.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tolltip_alignment_pc"));
        alignmentPCRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                alignmentPCRadioActionPerformed(evt);
            }
        });

        showRGroupsCB.setFont(showRGroupsCB.getFont().deriveFont(showRGroupsCB.getFont().getSize()-1f));
        showRGroupsCB.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.showRGroupsCB.text")); // NOI18N
        showRGroupsCB.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_show_rgroups"));
        showRGroupsCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showRGroupsCBActionPerformed(evt);
            }
        });

        colourCB.setFont(colourCB.getFont().deriveFont(colourCB.getFont().getSize()-1f));
        // The constructor overrides this default based on whether query mode is available.
        colourCB.setSelected(true);
        colourCB.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.colourCB.text")); // NOI18N
        colourCB.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_colouring"));
        colourCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                colourCBActionPerformed(evt);
            }
        });

        clean2dL.setLabelFor(clean2dTF);
        clean2dL.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.clean2dL.text")); // NOI18N
        clean2dL.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "TOOLTIP_clean2d")
        );

        // The default 2D clean options come from CLEAN_2D_OPTIONS. Clearing the field turns
        // cleaning options off, because get2DCleanOptions() returns null when it is blank.
        clean2dTF.setText(CLEAN_2D_OPTIONS);

        javax.swing.GroupLayout dispOptsLayout = new javax.swing.GroupLayout(dispOpts);
        dispOpts.setLayout(dispOptsLayout);
        dispOptsLayout.setHorizontalGroup(
            dispOptsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dispOptsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(dispOptsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(showRGroupsCB)
                    .addComponent(colourCB)
                    .addGroup(dispOptsLayout.createSequentialGroup()
                        .addComponent(alignmentL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(alignmentOffRadio)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(alignmentOnRadio)
                        .addGap(19, 19, 19)
                        .addComponent(alignmentPCRadio))
                    .addGroup(dispOptsLayout.createSequentialGroup()
                        .addComponent(clean2dL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(clean2dTF, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(93, Short.MAX_VALUE))
        );
        dispOptsLayout.setVerticalGroup(
            dispOptsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dispOptsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(dispOptsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(alignmentOffRadio)
                    .addComponent(alignmentOnRadio)
                    .addComponent(alignmentPCRadio)
                    .addComponent(alignmentL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(colourCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(showRGroupsCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(dispOptsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(clean2dL)
                    .addComponent(clean2dTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(101, Short.MAX_VALUE))
        );

        optsTabbedPane.addTab(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.dispOpts.TabConstraints.tabTitle"), dispOpts); // NOI18N

        filterOptsP.setOpaque(false);

        ctFilterL.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.ctFilterL.text")); // NOI18N

        // The field cannot be typed into. Its text changes only through the double-click editor
        // and updateCTExpression.
        ctFilterTP.setEditable(false);
        ctFilterTP.setText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_dbl_click_to_edit")
        );
        ctFilterTP.setToolTipText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Tooltip_ct_panel"));
        ctFilterTP.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        ctFilterTP.setEnabled(false);
        ctFilterTP.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ctFilterTPMouseClicked(evt);
            }
        });
        ctFilterSP.setViewportView(ctFilterTP);

        jLabel1.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.jLabel1.text")); // NOI18N
        jLabel1.setEnabled(false);

        javax.swing.GroupLayout filterOptsPLayout = new javax.swing.GroupLayout(filterOptsP);
        filterOptsP.setLayout(filterOptsPLayout);
        filterOptsPLayout.setHorizontalGroup(
            filterOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(ctFilterL, javax.swing.GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
            .addGroup(filterOptsPLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filterOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
                    .addComponent(ctFilterSP, javax.swing.GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE))
                .addContainerGap())
        );
        filterOptsPLayout.setVerticalGroup(
            filterOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filterOptsPLayout.createSequentialGroup()
                .addComponent(ctFilterL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ctFilterSP, javax.swing.GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1))
        );

        optsTabbedPane.addTab(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.filterOptsP.TabConstraints.tabTitle"), filterOptsP); // NOI18N

        outputToL.setFont(outputToL.getFont().deriveFont(outputToL.getFont().getSize()-1f));
        outputToL.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.outputToL.text")); // NOI18N

        // The order of these entries must match the cases in doEnumeration and the card names "0",
        // "1" and "2".
        outputCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "LBL_Screen"), NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "LBL_File"), NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "LBL_Database") }));
        outputCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputComboActionPerformed(evt);
            }
        });

        outputP.setOpaque(false);
        outputP.setLayout(new java.awt.CardLayout());

        screenOutputP.setOpaque(false);

        rowsL.setFont(rowsL.getFont().deriveFont(rowsL.getFont().getSize()-1f));
        rowsL.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.rowsL.text")); // NOI18N

        rowsSpinner.setFont(rowsSpinner.getFont().deriveFont(rowsSpinner.getFont().getSize()-1f));

        colsL.setFont(colsL.getFont().deriveFont(colsL.getFont().getSize()-1f));
        colsL.setText(org.openide.util.NbBundle.getBundle(MarkushQueryEnumeratorTopComponent.class).getString("MarkushQueryEnumeratorTopComponent.colsL.text")); // NOI18N

        colsSpinner.setFont(colsSpinner.getFont().deriveFont(colsSpinner.getFont().getSize()-1f));

        javax.swing.GroupLayout screenOutputPLayout = new javax.swing.GroupLayout(screenOutputP);
        screenOutputP.setLayout(screenOutputPLayout);
        screenOutputPLayout.setHorizontalGroup(
            screenOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(screenOutputPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rowsL, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rowsSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 54, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(colsL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(colsSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 53, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(94, 94, 94))
        );
        screenOutputPLayout.setVerticalGroup(
            screenOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(screenOutputPLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(screenOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(rowsSpinner, javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(colsSpinner, javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, screenOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(rowsL)
                        .addComponent(colsL)))
                .addContainerGap(107, Short.MAX_VALUE))
        );

        // The card name "0" is the screen index in outputCombo.
        outputP.add(screenOutputP, "0");

        fileOutputP.setOpaque(false);

        fileOutputTA.setColumns(20);
        fileOutputTA.setLineWrap(true);
        fileOutputTA.setRows(5);
        fileOutputTA.setText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_fileOptions"));
        fileOutputTA.setWrapStyleWord(true);
        fileOutputTA.setOpaque(false);

        javax.swing.GroupLayout fileOutputPLayout = new javax.swing.GroupLayout(fileOutputP);
        fileOutputP.setLayout(fileOutputPLayout);
        fileOutputPLayout.setHorizontalGroup(
            fileOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 386, Short.MAX_VALUE)
            .addGroup(fileOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(fileOutputTA))
        );
        fileOutputPLayout.setVerticalGroup(
            fileOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 147, Short.MAX_VALUE)
            .addGroup(fileOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, fileOutputPLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(fileOutputTA, javax.swing.GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)))
        );

        // The card name "1" is the file index in outputCombo.
        outputP.add(fileOutputP, "1");

        dbOutputP.setOpaque(false);

        dbOutputL.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.dbOutputL.text")); // NOI18N

        javax.swing.GroupLayout dbOutputPLayout = new javax.swing.GroupLayout(dbOutputP);
        dbOutputP.setLayout(dbOutputPLayout);
        dbOutputPLayout.setHorizontalGroup(
            dbOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(dbOutputL, javax.swing.GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
        );
        dbOutputPLayout.setVerticalGroup(
            dbOutputPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dbOutputPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(dbOutputL)
                .addContainerGap(116, Short.MAX_VALUE))
        );

        // The card name "2" is the database index in outputCombo.
        outputP.add(dbOutputP, "2");

        javax.swing.GroupLayout outputOptsPLayout = new javax.swing.GroupLayout(outputOptsP);
        outputOptsP.setLayout(outputOptsPLayout);
        outputOptsPLayout.setHorizontalGroup(
            outputOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(outputOptsPLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(outputOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(outputOptsPLayout.createSequentialGroup()
                        .addComponent(outputP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(outputOptsPLayout.createSequentialGroup()
                        .addComponent(outputCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 163, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .addGroup(outputOptsPLayout.createSequentialGroup()
                        .addComponent(outputToL, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(261, 261, 261))))
        );
        outputOptsPLayout.setVerticalGroup(
            outputOptsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(outputOptsPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(outputToL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(outputCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(outputP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        optsTabbedPane.addTab(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Title_tab_output"), outputOptsP); // NOI18N

        javax.swing.GroupLayout optsPLayout = new javax.swing.GroupLayout(optsP);
        optsP.setLayout(optsPLayout);
        optsPLayout.setHorizontalGroup(
            optsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 442, Short.MAX_VALUE)
            .addGroup(optsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(optsPLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(optsTabbedPane)
                    .addContainerGap()))
        );
        optsPLayout.setVerticalGroup(
            optsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 280, Short.MAX_VALUE)
            .addGroup(optsPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(optsPLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(optsTabbedPane, javax.swing.GroupLayout.PREFERRED_SIZE, 268, Short.MAX_VALUE)))
        );

        optsTabbedPane.getAccessibleContext().setAccessibleName(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.optsTabbedPane.AccessibleContext.accessibleName")); // NOI18N

        searchOptsB.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.searchOptsB.text")); // NOI18N
        searchOptsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showSearchOptions(evt);
            }
        });

        // The text set below overrides the name given by the action.
        enumerateB.setAction(new EnumerateAction());
        enumerateB.setFont(new java.awt.Font("Tahoma", 1, 11));
        enumerateB.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.enumerateB.text")); // NOI18N

        messageL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        messageL.setText(org.openide.util.NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MarkushQueryEnumeratorTopComponent.messageL.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(structurePanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 850, Short.MAX_VALUE)
                    .addComponent(libSizeL, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 850, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(markushStructureP, javax.swing.GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(queryStructureP, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                            .addComponent(searchOptsB))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(messageL, javax.swing.GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(enumerateB)
                                .addGap(9, 9, 9))
                            .addComponent(optsP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(markushStructureP, javax.swing.GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(queryStructureP, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                            .addComponent(optsP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(messageL, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(enumerateB, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(searchOptsB, javax.swing.GroupLayout.Alignment.TRAILING))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(libSizeL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(structurePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                .addContainerGap())
        );

        // The viewers are created after the layout is built. The constructor relies on them
        // existing once initComponents() returns.
        markushMVP = new MViewPane();
        markushMVP.setRgroupsVisible(false);
        markushMVP.setEditable(2);
        markushMVP.setPreferredSize(new java.awt.Dimension(20, 20));
        markushMVP.setMinimumSize(new java.awt.Dimension(20, 20));
        markushStructureP.add(markushMVP, java.awt.BorderLayout.CENTER);
        markushMVP.addPropertyChangeListener(PROPERTY_MOL0, new MarkushMolListener());

        queryMVP = new MViewPane();
        queryMVP.setEditable(2);
        queryMVP.setPreferredSize(new java.awt.Dimension(20, 20));
        queryMVP.setMinimumSize(new java.awt.Dimension(20, 20));
        // Implicit hydrogens are switched off both for display and for sketching in the query
        // viewer.
        queryMVP.setImplicitH("off");
        queryMVP.getUserSettings().setSketchImplicitH("off");
        queryStructureP.add(queryMVP, java.awt.BorderLayout.CENTER);
        queryMVP.addPropertyChangeListener(PROPERTY_MOL0, new QueryMolListener());

        enumMVP = new MViewPane();
        enumMVP.setPreferredSize(new java.awt.Dimension(20, 20));
        enumMVP.setMinimumSize(new java.awt.Dimension(20, 20));
        structurePanel.add(enumMVP, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void colourCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_colourCBActionPerformed
        LOG.info("Colouring setting changed");
        // Colouring is refreshed only once a screen enumeration has produced molecules. Before
        // that, the new setting takes effect on the next run.
        if (enumeratedMolCount > 0) {
            updateGridDisplay();
        }
    }//GEN-LAST:event_colourCBActionPerformed

    private void queryRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_queryRadioActionPerformed
        // The query, full and random radios all share this rule: the reduction-only controls are
        // enabled exactly while query mode is selected.
        enableMarkushReductionComponents(queryRadio.isSelected());
    }//GEN-LAST:event_queryRadioActionPerformed

    private void fullRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fullRadioActionPerformed
        enableMarkushReductionComponents(queryRadio.isSelected());
    }//GEN-LAST:event_fullRadioActionPerformed

    private void randomRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_randomRadioActionPerformed
        enableMarkushReductionComponents(queryRadio.isSelected());
    }//GEN-LAST:event_randomRadioActionPerformed

    private void showRGroupsCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showRGroupsCBActionPerformed
        // Toggle R-group display in both viewers and re-set their molecules so they are redrawn.
        markushMVP.setRgroupsVisible(showRGroupsCB.isSelected());
        resetMoleculesInMViewPane(markushMVP);
        enumMVP.setRgroupsVisible(showRGroupsCB.isSelected());
        resetMoleculesInMViewPane(enumMVP);
    }//GEN-LAST:event_showRGroupsCBActionPerformed

    private void alignmentOffRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_alignmentOffRadioActionPerformed
    }//GEN-LAST:event_alignmentOffRadioActionPerformed

    private void alignmentOnRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_alignmentOnRadioActionPerformed
    }//GEN-LAST:event_alignmentOnRadioActionPerformed

    private void alignmentPCRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_alignmentPCRadioActionPerformed
    }//GEN-LAST:event_alignmentPCRadioActionPerformed

    private void outputComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_outputComboActionPerformed
        int index = outputCombo.getSelectedIndex();
        LOG.log(Level.FINE, "Output combo changed. Value is {0}", index);
        // The card names are the combo indices as strings, "0" to "2", matching the names given
        // when the cards were added.
        CardLayout l = (CardLayout) outputP.getLayout();
        l.show(outputP, Integer.toString(index));
    }//GEN-LAST:event_outputComboActionPerformed

    private void ctFilterTPMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_ctFilterTPMouseClicked
        // The editor opens only on a left-button double-click.
        if (evt.getClickCount() > 1 && evt.getButton() == MouseEvent.BUTTON1) {
            LOG.fine("Showing chemical terms editor");
            // Get a reference to the current expression - there may not be one
            final String currentExpr = getCTExpression();
            // The field shows an editing notice while the dialog is open. On cancel the previous
            // expression is restored, or the placeholder if there was none.
            ctFilterTP.setText(NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "MSG_editing"));
            // The dialog is modal and notify() blocks, so it runs on its own thread rather than in
            // the mouse handler.
            Thread t = new Thread() {

                public void run() {
                    // The editor panel is created on first use and reused afterwards, so it keeps
                    // its state between openings.
                    if (ctEditorPanel == null) {
                        ctEditorPanel = new ChemicalTermsFieldPanel(0, entity);
                    }
                    if (currentExpr != null) {
                        ctEditorPanel.setExpression(currentExpr);
                    }
                    DialogDescriptor dd = new DialogDescriptor(ctEditorPanel, NbBundle.getMessage(MarkushQueryEnumeratorTopComponent.class, "Title_ct_filter"),
                            true, DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);
                    ctEditorPanel.addPropertyChangeListener("ctExpressionValidity", new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent pce) {
                            // The OK button is enabled only while the editor reports a valid
                            // expression.
                            dd.setValid((Boolean) pce.getNewValue());
                        }
                    });

                    Object result = DialogDisplayer.getDefault().notify(dd);
                    LOG.fine("Dialog finished");
                    if (result == DialogDescriptor.OK_OPTION) {
                        String ct = ctEditorPanel.getExpression();
                        LOG.log(Level.FINE, "Need to appy changes. Expression: {0}", ct);
                        updateCTExpression(ct);
                    } else {
                        updateCTExpression(currentExpr); // No change if possible
                    }
                }
            };
            t.start();
        }
    }//GEN-LAST:event_ctFilterTPMouseClicked

    private void showSearchOptions(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showSearchOptions
        showSearchOptionsDialog();
    }//GEN-LAST:event_showSearchOptions
}
