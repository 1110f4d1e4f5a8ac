package com.im.ijc.core.api.views;

import com.chemaxon.ijc.form.api.View;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.Pair;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViewContent;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.support.CannotEditScriptException;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingWidget;
import com.im.ijc.core.api.actions.AbstractViewModeAction;
import com.im.ijc.core.api.actions.BrowseModeAction;
import com.im.ijc.core.api.actions.ClearWorkingQueryAction;
import com.im.ijc.core.api.actions.CodeModeAction;
import com.im.ijc.core.api.actions.ConditionalFormattingAction;
import com.im.ijc.core.api.actions.CreateRGroupTableAction;
import com.im.ijc.core.api.actions.DeleteDFFieldAction;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.actions.DesignModeAction;
import com.im.ijc.core.api.actions.ExecuteWorkingQueryAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.InsertRowAction;
import com.im.ijc.core.api.actions.MarkushEnumAction;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDFFieldExtensionAction;
import com.im.ijc.core.api.actions.NewDFFieldStdAction;
import com.im.ijc.core.api.actions.OpenDisconnectedDFViewAction;
import com.im.ijc.core.api.actions.QueryModeAction;
import com.im.ijc.core.api.actions.RGroupDecompositionAction;
import com.im.ijc.core.api.actions.SearchByValueAction;
import com.im.ijc.core.api.actions.SearchByValueAddAction;
import com.im.ijc.core.api.actions.ShowAllDataQueryAction;
import com.im.ijc.core.api.actions.ShowRGroupAction;
import com.im.ijc.core.api.cookie.AdvancedPrintCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.QueryCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.lists.AbstractTemporaryItemsContainer;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.api.util.ProjectUtils;
import com.im.ijc.core.lists.actions.CherryPickingToggleAction;
import com.im.ijc.core.lists.actions.SaveAsListAction;
import com.im.ijc.core.query.exec.ExecutableQueryPanel;
import com.im.ijc.core.query.exec.FilterToggleButton;
import com.im.ijc.core.query.exec.LoadAllChildRowsToggleButton;
import com.im.ijc.core.query.exec.QueryDomainCombo;
import com.im.ijc.core.query.exec.QueryPanelsRegistry;
import com.im.ijc.core.views.AllowedNbActions;
import com.im.ijc.core.views.DefaultScriptable;
import com.im.ijc.core.views.FormScriptable;
import com.im.ijc.core.views.PersistenceDataHolder;
import com.im.ijc.core.views.ViewBackgroundRunner;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;
import com.im.ijc.scripting.api.ScriptablesProvider;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptingEventManagerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jcip.annotations.GuardedBy;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.Actions;
import org.openide.awt.Toolbar;
import org.openide.awt.UndoRedo;
import org.openide.cookies.SaveCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * This class is a base of all viewTopComponents used in the Designer. It creates
 * a body of the viewTopComponent and contains basic operations with the ViewTC
 * 
 */
public abstract class AbstractViewTopComponent extends TopComponent {

    private static final Logger LOGGER = Logger.getLogger(AbstractViewTopComponent.class.getName());

    /**
     * Separate logger that ClipboardOpsUpdaterPCL uses at FINE level to record a stack trace for
     * each property change that re-enables the clipboard actions.
     */
    private static final Logger PASTE_TRACE_LOG = Logger.getLogger("ijc-2942");

    /**
     * Preference keys and defaults kept in the module's NbPreferences; both settings are global
     * for all view components and default to true.
     */
    private static final String PROP_AUTO_SAVE = "autoSaveViews";
    private static final boolean DEFAULT_AUTO_SAVE = true;
    private static final String PROP_SNAP_TO_EDGE = "snapToEdge";
    private static final boolean DEFAULT_SNAP_TO_EDGE = true;

    /**
     * Delay in milliseconds before an auto-save runs; markAsModified cancels and reschedules the
     * pending save on each change, so a save happens this long after the last change of a burst.
     */
    private static final int SAVE_TIMEOUT = 1000;
    /**
     * Source of the numeric part of myId; read and incremented in the constructor while holding
     * LOG's monitor, so concurrently built components get distinct numbers.
     */
    private static int counter = 0;

    /**
     * Global switch read by componentShowing; when true, a component whose view is not yet bound
     * stays uninitialized instead of starting the delayed restore.
     */
    private static boolean doNotInitializeSchema = false;

    /**
     * Starts as the counter value and becomes "viewName,number" in startUIInitialization; shown by
     * toString and used in the name of the background save thread.
     */
    private String myId;
    private ViewMode mode;

    /**
     * Parsed view model; written by the config loader's background phase, read on the EDT by
     * initializeView and cleared in componentClosed, all under viewModelLock.
     */
    @GuardedBy("viewModelLock")
    private View viewModel;
    private final Object viewModelLock = new Object();

    private static final Logger LOG = Logger.getLogger(AbstractViewTopComponent.class.getName());
    /**
     * Client property of toolbar components that are kept by
     * {@link #clearToolbar()}.
     */
    private static final String PRESERVE_BUTTON_IN_TOOLBAR = "preserve";
    /**
     * Single-threaded processor on which invokeAfterQueryFinished runs ActionWrapper, so waiting
     * for a query to finish never blocks the EDT.
     */
    private static final RequestProcessor RP = new RequestProcessor(AbstractViewTopComponent.class
            .getName(), 1, false, false);
    /**
     * Handles of views already written by writeExternal; each view is written
     * only once.
     */
    private static final Set<DFItem.Handle<DFView>> PERSISTED_VIEWS = Sets.newHashSet();
    /**
     * RequestProcessor used for loading of view content in
     * componentOpened etc.
     */
    private static final RequestProcessor CONFIG_LOADER_RP = new RequestProcessor(
            AbstractViewTopComponent.class.getName() + "-Config-Loader", 1);
    /**
     * Null until startUIInitialization; several methods (componentShowing, componentClosed,
     * writeExternal, getActions) treat a non-null view as meaning the component is initialized.
     */
    private DFView view;
    private DFResultSet resultSet;
    private FormScriptable formScriptable;
    private JComboBox searchDomainSelector;
    private JToggleButton searchFilterQueryMode;
    private JToggleButton loadAllChildRowsQueryMode;
    private Map<ViewMode, JToggleButton> modeButtons;
    /**
     * Never shown in an explorer view; it exists so the copy, cut and paste actions from
     * ExplorerUtils operate on the nodes that updateActivatedNodes selects in it.
     */
    protected final ExplorerManager fakeExplorerManager;
    /**
     * The listener for the currently selected single widget; older instances compare themselves
     * with this field and ignore their events once replaced.
     */
    private volatile ClipboardOpsUpdaterPCL clipboardOpsUpdaterPCL;
    /**
     * Node built for the most recent single-widget selection; its cookies are reused by
     * reuseCookieOrCreate, and ClipboardOpsUpdaterPCL reacts only while this node is the activated
     * one.
     */
    private FakeViewNode lastViewNode;
    private QueryCookieImpl queryCookie;
    private AdvancedPrintCookie printCookie;
    /**
     * Set to null by componentClosed after it is destroyed; getUndoRedo then returns
     * UndoRedo.NONE.
     */
    private UndoRedoTCImpl undoRedo;
    private PropertyChangeListener rsListener;
    private PropertyChangeListener viewListener;
    private PropertyChangeListener dataTreeListener;
    private PropertyChangeListener lckListener;

    private Toolbar toolbar;

    /**
     * Shows whether the working query is empty, valid or invalid; kept current by
     * updateQueryStatusLabel and added to the toolbar by addQueryActions.
     */
    private final JLabel queryStatus;
    /**
     * Registry used for registering views.
     */
    private static DFViewTCRegistry reg;
    /**
     * Set the first time markAsModified offers Save As for a view that cannot be overwritten, so
     * that prompt appears at most once per component.
     */
    private boolean dontAskForSaveAsAgain = false;
    /**
     * Guards the check-and-set of activationStarted in componentShowingImpl and the later EDT
     * phase that binds the restored view.
     */
    private final Object lockShowingTc = new Object();
    /**
     * Activates the component when it becomes showing.
     */
    private final HierarchyListener hierarchyListener;
    /**
     * Lazily created by getClassifier; each classifier passed in gets classifierListener through a
     * weak wrapper, so this component's reference to the listener is what keeps it alive.
     */
    private CFClassifier classifier;
    private final ChangeListener classifierListener;
    /**
     * Single-threaded scheduler for delayed auto-saves, created on first need in markAsModified
     * and shut down in componentClosed, both under saveLock.
     */
    private ScheduledExecutorService backgroundSaveExecutor;
    /**
     * Pending scheduled save, guarded by saveLock; cancelled when a newer change reschedules and
     * cleared by Saver when it runs.
     */
    private Future<?> currentSaver;
    /**
     * Non-null while there are unsaved changes; createWidgetLookupContent puts it into the
     * activated nodes so Save becomes enabled, and canClose checks it to decide whether to ask.
     */
    private SaveCookie saveCookie;
    private SaveViewRunner saveViewRunner;
    /**
     * Turned false by a save made with lastSave set (from canClose), after which
     * saveConfigurationOnBackground ignores every further request.
     */
    private final AtomicBoolean allowFutureSaves = new AtomicBoolean(true);
    private final Object saveLock = new Object();
    /**
     * Monitor that ActionWrapper waits on while the result set is locked; LockListener calls
     * notifyAll on it when the lock is released.
     */
    private final Object queryLock = new Object();
    /**
     * Modal dialog shown while a print waits for a running query; ActionWrapper hides and disposes
     * it, and it is reset to null once setVisible returns.
     */
    private Dialog waitDialog;
    @GuardedBy("this")
    private ScriptingEventManager scriptingEventManager;
    @GuardedBy("this")
    private ViewScriptablesProvider scriptablesProvider;
    @GuardedBy("this")
    private JComponent codeMainComponent;
    /**
     * Set by closeOnClosedProject when the owning project is not open; read only on the EDT
     * through isClosingInProgress.
     */
    @GuardedBy("EDT")
    private boolean closingInProgress;
    @GuardedBy("EDT")
    private ViewDataProvider vdp;
    /**
     * Tab color applied by enforcePaintTabIfNeeded; compared against the "tab-color" client
     * property to decide whether the tab needs repainting.
     */
    private Color color = null;
    /**
     * One-shot callback registered by componentOpened; nulling the field on first use makes
     * repeated schema-ready notifications schedule the preload only once.
     */
    private volatile DIFUtilities.SchemaReadyRunnable schemaReadyWhileReadExternal;
    /**
     * Preloads the content of the view before the component is initialized.
     */
    private volatile RequestProcessor.Task configLoaderTask = CONFIG_LOADER_RP.create(new Runnable() {

        private SoftReference<DFViewContent> viewContent;

        @Override
        public void run() {
            final long t = System.currentTimeMillis();
            // Uses the bound view if there is one, otherwise looks the view up from the
            // persistence data holder; either can be null if the schema or ids do not resolve.
            DFView v = getView();
            if (v == null) {
                v = getViewFromDataHolder();
            }
            final DFViewContent vc;
            if (v != null) {
                vc = v.getItemContent();
                LOG.log(Level.FINE, "loadViewConfig of [{0}]: {1}ms", new Object[]{getName(),
                    System.currentTimeMillis() - t});
            } else {
                vc = null;
                LOG.log(Level.FINE, "loadViewConfig of [{0}]: view not found", new Object[]{
                    getName(), System.currentTimeMillis() - t});
            }
            // The loaded content is held only softly, so the garbage collector may drop it under
            // memory pressure.
            viewContent = new SoftReference<DFViewContent>(vc);
        }
    });

    protected AbstractViewTopComponent() {
        // The id is drawn from the static counter while holding LOG's monitor, so two components
        // constructed at once never share a number.
        synchronized (LOG) {
            myId = Integer.toString(counter);
            counter++;
        }
        LOG.log(Level.FINE, "new ViewTC created: {0}", myId);
        final long t = System.currentTimeMillis();
        LOG.log(Level.FINE, "ViewTC.init: {0} / thread:{1}", new Object[]{this,
            Thread.currentThread().getName()});
        // Until the config loader's EDT phase calls removeAll and installs the toolbar, the
        // component shows only this centered wait label.
        removeAll();
        setLayout(new BorderLayout());
        final JLabel label = new JLabel(NbBundle.getMessage(AbstractViewTopComponent.class,
                "LBL_initViewWait"));
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label, BorderLayout.CENTER);
        fakeExplorerManager = new ExplorerManager();
        // Copy, cut and paste are bound to ExplorerUtils actions on fakeExplorerManager, and
        // Delete to DeleteSelectedDataAction, so global actions act on whatever
        // updateActivatedNodes has selected.
        getActionMap().put(SystemAction.get(CopyAction.class).getActionMapKey(),
                ExplorerUtils.actionCopy(fakeExplorerManager));
        getActionMap().put(SystemAction.get(CutAction.class).getActionMapKey(),
                ExplorerUtils.actionCut(fakeExplorerManager));
        getActionMap().put(SystemAction.get(PasteAction.class).getActionMapKey(),
                ExplorerUtils.actionPaste(fakeExplorerManager));
        getActionMap().put(SystemAction.get(DeleteAction.class).getActionMapKey(),
                SystemAction.get(DeleteSelectedDataAction.class));
        // False means componentShowingImpl must restore the view from persistentDH;
        // startUIInitialization sets it to true so that restore never starts for a directly bound
        // view.
        activationStarted = false;
        undoRedo = new UndoRedoTCImpl(this);
        // Each time the component becomes showing while visible, componentActivated runs, which
        // also reapplies the tab color.
        hierarchyListener = new HierarchyListener() {

            @Override
            public void hierarchyChanged(final HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isVisible()) {
                    componentActivated();
                }
            }
        };
        addHierarchyListener(hierarchyListener);
        queryStatus = new JLabel();
        queryStatus.setBorder(new EmptyBorder(0, 5, 0, 0));
        // A change in conditional-formatting rules marks the form modified, then refreshes every
        // widget that has formatting enabled, a non-null binding and an updatable value, and
        // finally repaints.
        classifierListener = new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                markAsModified();
                for (final IJCWidget w : getWidgets()) {
                    if (w instanceof ConditionalFormattingWidget
                            && ((ConditionalFormattingWidget) w).isCFEnabled()) {
                        final CFExpressionSetFieldBinding expressionSetFieldBinding = ((ConditionalFormattingWidget) w)
                                .getConditionalFormatting();
                        if (expressionSetFieldBinding != null && w instanceof IJCWidget.Updateable) {
                            ((IJCWidget.Updateable) w).updateValue();
                        }
                    }
                }
                repaint();
            }
        };
        LOG.log(Level.FINE, "ViewTC.init: {0}ms / {1} / thread:{2}", new Object[]{
            System.currentTimeMillis() - t, this, Thread.currentThread().getName()});
    }

    protected boolean isClosingInProgress() {
        // Throws unless called on the event dispatch thread, matching the EDT guard on
        // closingInProgress.
        UIUtilities.checkEDT();
        return closingInProgress;
    }

    /**
     * Creates a fresh classifier on first call and registers classifierListener through a weak
     * wrapper; later calls return the same instance.
     */
    public CFClassifier getClassifier() {
        if (classifier == null) {
            classifier = CFClassifier.createNewClassifier();
            classifier.addChangeListener(WeakListeners.change(classifierListener, classifier));
        }
        return classifier;
    }

    /**
     * Sets the classifier used by this tab.
     * @param classifier the classifier, must not be null
     */
    public void setClassifier(CFClassifier classifier) {
        // A null classifier is rejected with IllegalArgumentException; the new one gets
        // classifierListener through a weak wrapper like the lazily created one.
        if (classifier == null) {
            throw new IllegalArgumentException("Classifier can't be null");
        }
        this.classifier = classifier;
        this.classifier.addChangeListener(WeakListeners.change(classifierListener, classifier));
    }

    public abstract ViewMode[] getSupportedModes();

    public abstract List<? extends IJCWidget> getWidgets();

    /**
     * Global auto-save setting read from the module preferences, true when never set.
     */
    public static boolean isAutoSave() {
        return getPreferences().getBoolean(PROP_AUTO_SAVE, DEFAULT_AUTO_SAVE);
    }

    public static void setAutoSave(boolean autoSave) {
        getPreferences().putBoolean(PROP_AUTO_SAVE, autoSave);
    }

    /**
     * Global default for snapping to edges, stored in the same module preferences, true when never
     * set.
     */
    public static boolean isDefaultSnapToEdge() {
        return getPreferences().getBoolean(PROP_SNAP_TO_EDGE, DEFAULT_SNAP_TO_EDGE);
    }

    public static void setDefaultSnapToEdge(boolean snapToEdge) {
        getPreferences().putBoolean(PROP_SNAP_TO_EDGE, snapToEdge);
    }

    private static Preferences getPreferences() {
        return NbPreferences.forModule(AbstractViewTopComponent.class);
    }

    /**
     * Rebuilds the toolbar for the new mode through fillToolbar, selects the matching mode button
     * and notifies undo listeners. modeButtons must already hold a button for newMode, so
     * addToolbarModeSwitcher has to have run first.
     */
    public void switchToMode(ViewMode newMode) {
        this.mode = newMode;
        fillToolbar(getToolbar(), newMode);
        final JToggleButton button = modeButtons.get(newMode);
        if (!button.isSelected()) {
            button.setSelected(true);
        }
        undoRedo.notifyListeners();
    }

    /**
     * @param rootVertexState root vertex state of this view
     */
    protected void setBestInitialMode(DFResultSet.VertexState rootVertexState) {
        // Example: a root vertex with 0 rows in a component that supports QUERY opens in QUERY
        // mode; with 5 rows, or without QUERY support, it opens in BROWSE.
        if (rootVertexState.getSize() == 0 && Arrays.asList(getSupportedModes()).contains(
                ViewMode.QUERY)) {
            switchToMode(ViewMode.QUERY);
        } else {
            switchToMode(ViewMode.BROWSE);
        }
    }

    public abstract void cancelEdit();

    public abstract IJCWidget getFocusedWidget();

    public ViewMode getMode() {
        return mode;
    }

    /**
     * When set, {@link #componentShowing()} does not initialize an
     * uninitialized view.
     * 
     * @param doNotInitializeSchema
     */
    public static void setDoNotInitializeSchema(boolean doNotInitializeSchema) {
        AbstractViewTopComponent.doNotInitializeSchema = doNotInitializeSchema;
    }

    /**
     * Becomes true in the config loader's EDT phase, after the toolbar exists.
     */
    private boolean canSwitchModes = false;
    private Task initializerTask;

    public boolean canSwitchModes() {
        return canSwitchModes;
    }

    /**
     * Binds this component to the given view and result set and starts loading
     * the view configuration. It can't be called more than once.
     * 
     * @param view view to show
     * @param resultSet result set on which the view is operating
     */
    protected final void startUIInitialization(final DFView view, final DFResultSet resultSet) {
        // Throws IllegalStateException if a view is already bound, so a component is initialized
        // at most once.
        Preconditions.checkState(this.view == null, "ViewTC already initialized");

        ProjectUtils.getDefault().expandDataTree(view.getDataTree());

        // If the view's schema exposes a SchemaProviderCookie, its data object's project becomes
        // the current project when that project is open.
        final SchemaProviderCookie cookie = DIFUtilities.findCapability(DFSchemas.find(view.getDataTree()), SchemaProviderCookie.class);
        if (cookie != null) {
            isProjectOpen(cookie.getDataObject());
        }

        long t = System.currentTimeMillis();
        // Prefixes the view name, turning an id such as "3" into "Compounds,3".
        myId = view.getName() + "," + myId;
        LOG.log(Level.INFO, "ViewTC.setView: {0}, View={1}, id={2} / thread:{3}",
                new Object[]{Integer.toHexString(hashCode()), view.getName(), view.getId(),
            Thread.currentThread().getName()});
        // Marks restoration as started so that componentShowingImpl does not try to restore this
        // component from persistence data.
        activationStarted = true;
        this.view = view;
        this.resultSet = resultSet;
        TabColorRegistry.getInstance().registerView(this);
        enforcePaintTabIfNeeded();
        formScriptable = new FormScriptable(this.view.getId());
        this.lckListener = new LockListener();
        // The lock listener is attached weakly, while rsListener is attached strongly and removed
        // again in componentClosed.
        resultSet.getLockable().addPropertyChangeListener(WeakListeners.propertyChange(lckListener,
                resultSet));
        rsListener = new RSListener();
        resultSet.addPropertyChangeListener(rsListener);
        // A save runner exists only for views that canSave allows overwriting; each caller of
        // saveConfigurationOnBackground checks canSave before reaching it.
        if (canSave()) {
            this.saveViewRunner = new SaveViewRunner(this);
        }
        undoRedo.init();
        viewListener = new ViewPCL();
        view.addPropertyChangeListener(WeakListeners.propertyChange(viewListener, view));
        dataTreeListener = new DataTreePCL();
        // Both listeners can close the tab: ViewPCL when the view becomes invalid, DataTreePCL
        // when the view disappears from its data tree.
        view.getDataTree().addPropertyChangeListener(
                WeakListeners.propertyChange(dataTreeListener, view.getDataTree()));
        updateNameFromView();

        BackgroundRunner configLoader = new BackgroundRunner() {
            @Override
            public void phase1InRequestProcessor() {
                // Runs off the EDT; a null or empty configuration leaves viewModel unchanged, so
                // initializeView later receives null.
                final String settings = view.getItemContent().getConfiguration();
                final String viewName = view.getName();
                if (Strings.isNullOrEmpty(settings)) {
                    LOGGER.log(Level.FINE, "No content for view {0}", viewName);
                    return;
                }
                LOGGER.log(Level.FINE,
                        "Loading view {0}:\n================== XML Start ==================\n"
                        + "{1}\n=================== XML End ===================",
                        new String[]{viewName, settings});
                synchronized (viewModelLock) {
                    try {
                        // On IOException the failure is logged and viewModel keeps its previous
                        // value; the id is copied from the DFView only after a successful parse.
                        viewModel = loadView(settings);
                        viewModel.setId(view.getId());
                    } catch (IOException ex) {
                        LOGGER.log(Level.WARNING, "Cannot load view " + viewName, ex);
                    }
                }
            }

            @Override
            public void phase2InAWT() {
                AbstractTemporaryItemsContainer.initTemporaryItemsContainer(resultSet);
                canSwitchModes = true;
                // Replaces the wait label with the toolbar; the cookies are created before
                // updateActivatedNodes so they are included in the first activated nodes.
                removeAll();
                toolbar = createToolbar();
                add(toolbar, BorderLayout.NORTH);
                queryCookie = new QueryCookieImpl();
                printCookie = new AdvancedPrintCookie() {
                    @Override
                    public void print() {
                        AbstractViewTopComponent.this.print(PrintType.PRINT);
                    }

                    @Override
                    public void printPreview() {
                        AbstractViewTopComponent.this.print(PrintType.PRINT_PREVIEW);
                    }

                    @Override
                    public void printToFile() {
                        AbstractViewTopComponent.this.print(PrintType.PRINT_TO_FILE);
                    }
                };
                updateActivatedNodes();
                updateQueryStatusLabel();
                LOG.log(Level.FINE, "ViewTC.setView: {0}ms / {1} / thread:{2}", new Object[]{
                    System.currentTimeMillis() - t, this,
                    Thread.currentThread().getName()});
                synchronized (viewModelLock) {
                    // Done last and under viewModelLock, so the subclass sees the model produced
                    // by the background phase.
                    initializeView(viewModel);
                }
            }
        };
        // Kept so waitInitialized can block until both phases have finished.
        initializerTask = configLoader.start();

    }

    protected abstract View loadView(String settings) throws IOException;

    @VisibleForTesting
    protected void waitInitialized() {
        // Throws NullPointerException if startUIInitialization has not yet started the loader
        // task.
        initializerTask.waitFinished();
    }

    protected abstract void initializeView(View view);

    /**
     * call when the name of {@link #view} has changed
     */
    private void updateNameFromView() {
        // Refreshes the tab title and icon from the bound view; ViewPCL calls it on the EDT when
        // the view is renamed.
        setName(view.getName());
        setIcon(CommonImageUtilities.findIcon(view));
    }

    /**
     * @return the result set
     */
    public DFResultSet getResultSet() {
        return resultSet;
    }

    public DFView getView() {
        return view;
    }

    protected DFSchema getSchema() {
        // Null until a result set has been bound.
        return resultSet != null ? resultSet.getDataTree().getSchema() : null;
    }

    public int getPersistenceType() {
        // Tells the window system never to persist this component; the method is not final, so
        // subclasses can change that.
        return PERSISTENCE_NEVER;
    }

    protected abstract View getViewModel();

    protected abstract void restoreView(View view);

    private Object askAndSave() throws IOException {
        // Yes starts a final save and waits for it; the raw answer is returned so canClose can
        // recognise Cancel.
        final NotifyDescriptor.Confirmation dd = new NotifyDescriptor.Confirmation(NbBundle
                .getMessage(AbstractViewTopComponent.class, "MSG_ConfirmSave", getName()),
                NbBundle.getMessage(AbstractViewTopComponent.class, "TITLE_ConfirmSave"),
                DialogDescriptor.YES_NO_CANCEL_OPTION);
        final Object answer = DialogDisplayer.getDefault().notify(dd);
        if (answer == DialogDescriptor.YES_OPTION) {
            saveConfigurationOnBackground(true, true);
        }
        return answer;
    }

    private Object askAndSaveAs(boolean okCancelOnly, boolean waitSaved, boolean canBeDisabledInMenu)
            throws IOException {
        // Returns null when no suitable NewType exists, which canClose treats as "not cancelled".
        // With okCancelOnly a plain OK/Cancel dialog is shown; otherwise a Save/Don't Save/Cancel
        // dialog with a modified-view message. On Yes or OK the current configuration is cloned
        // into a new view; the disable question is shown only when canBeDisabledInMenu is set.
        Optional<DFNewType<DFView>> maybeNT = prepareNewTypeForView();
        if (!maybeNT.isPresent()) {
            return null;
        }

        final ConfirmViewSaveAsPanel panel = new ConfirmViewSaveAsPanel(maybeNT.get());
        String dialogTitle = NbBundle.getMessage(AbstractViewTopComponent.class,
                "TITLE_ConfirmSaveAs");
        if (canBeDisabledInMenu) {
            panel.showDisableQuestionLabel();
        }
        Object response;
        if (okCancelOnly) {
            response = Dialogs.displayOkCancel(panel, dialogTitle, 1);
        } else {
            panel.setMessage(NbBundle.getMessage(AbstractViewTopComponent.class,
                    "MSG_ModifiedConfirmSaveAs", getView().getName()));
            response = Dialogs.displaySaveDontSaveCancel(panel, dialogTitle);
        }

        if (response == DialogDescriptor.YES_OPTION || response == DialogDescriptor.OK_OPTION) {
            cloneView(maybeNT.get(), getXmlToSave(), waitSaved);
        }
        return response;
    }

    private Optional<DFNewType<DFView>> prepareNewTypeForView() {
        // Chooses the NewType matching this view's type; it is rejected unless its options are
        // NewView, because only those let a default name be preset.
        DFNewType<DFView> nt = DIFUtilities.findAppropriateNewType(view.getDataTree().getViews()
                .getNewTypes(), false, view.getType());
        if (nt == null || !(nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewView)) {
            LOG.log(Level.WARNING, "Cannot find suitable DFNewType for SaveAs action: {0}",
                    view.getType());
            return Optional.absent();
        }
        DFNewTypeWellKnownOptions.NewView nto = (DFNewTypeWellKnownOptions.NewView) nt.getOptions();
        // Preset name comes from a bundle pattern filled with the current view name.
        nto.setNewDFItemNameSafe(NbBundle.getMessage(AbstractViewTopComponent.class,
                "MSG_SaveAsDefaultName", view.getName()));

        return Optional.of(nt);
    }

    private void cloneView(final DFNewType<DFView> nt, final String stringContent,
            boolean synchronous) {
        final String msg = NbBundle.getMessage(AbstractViewTopComponent.class, "MSG_CloningView");
        // Runs under the data tree's lockable (the true argument is passed to getLockable). The
        // background phase creates exactly one view (asserted) and writes the given configuration
        // into it; the EDT phase closes this tab, opens the new view through the registry and
        // posts a status-bar message.
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(view
                .getDataTree(), true), msg, false) {

            private DFView newView;

            @Override
            public void phase1InRequestProcessor() {
                final Collection<DFView> result = nt.create(getEnvironment());
                assert result.size() == 1;
                newView = result.iterator().next();
                newView.getItemContent().setConfiguration(stringContent, getEnvironment());
            }

            @Override
            public void phase2InAWT() {
                if (newView != null) {
                    AbstractViewTopComponent.this.close();
                    getViewRegistry().open(newView);
                    final String msg = NbBundle.getMessage(AbstractViewTopComponent.class,
                            "MSG_ClonedViewOpened", view.getName(), newView.getName());
                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
                }

            }
        };
        Task task = runner.start();
        // When synchronous, the caller blocks until both phases have finished.
        if (synchronous) {
            task.waitFinished();
        }
    }

    protected final Pair<Map<String, String>, String> getScriptHooksToSave() {
        // Splits the scripting hooks into (non-default hooks keyed by scriptable id, script of the
        // default hook). Example: a default hook with "a" and a hook for "w1" with "b" give
        // ({w1=b}, "a"). A second default hook fails the precondition; two hooks with the same id
        // make the ImmutableMap builder throw.
        ImmutableMap.Builder<String, String> faScriptHooks = ImmutableMap.builder();
        String faDefaultScriptHook = null;
        for (ScriptHook hook : getScriptingEventManager().getScriptHooks()) {
            if (hook.isDefault()) {
                Preconditions.checkState(faDefaultScriptHook == null,
                        "there should be only one default script per view");
                faDefaultScriptHook = hook.getScript();
            } else {
                faScriptHooks.put(hook.getScriptableID(), hook.getScript());
            }

        }
        return Pair.of(faScriptHooks.build(), faDefaultScriptHook);
    }

    /**
     * Scheduled on the background save thread, it re-posts itself to the EDT and there, under
     * saveLock, clears currentSaver and takes the current cookie; the save itself runs outside the
     * lock.
     */
    private class Saver implements Runnable {

        @Override
        public void run() {
            if (SwingUtilities.isEventDispatchThread()) {
                final SaveCookie cookie;
                synchronized (saveLock) {
                    currentSaver = null;
                    cookie = saveCookie;
                }
                if (cookie != null) {
                    try {
                        cookie.save();
                    } catch (IOException ex) {
                        ErrorManager.getDefault().notify(ex);
                    }
                }
            } else {
                SwingUtilities.invokeLater(this);
            }
        }
    }

    @Override
    public boolean canClose() {
        // With no pending changes the decision is left to the superclass. With auto-save and an
        // overwritable view a final save runs and waits; an overwritable view without auto-save
        // asks Yes/No/Cancel; a view that cannot be overwritten offers Save As unless the
        // never-ask setting is on. An IOException is reported and vetoes the close, and any answer
        // other than Cancel lets the close proceed.
        synchronized (saveLock) {
            if (saveCookie == null) {
                return super.canClose();
            }
        }
        Object answer;
        try {
            if (canSave() && AbstractViewTopComponent.isAutoSave()) {
                answer = DialogDescriptor.YES_OPTION;
                saveConfigurationOnBackground(true, true);
            } else {
                if (canSave()) {
                    answer = askAndSave();
                } else {
                    if (ConfirmationsSettings.getNeverAskViewSaveAs()) {
                        return super.canClose();
                    }
                    answer = askAndSaveAs(false, true, false);
                }
            }
        } catch (IOException ex) {
            ErrorManager.getDefault().notify(ex);
            return false;
        }
        return answer != DialogDescriptor.CANCEL_OPTION && super.canClose();
    }

    /**
     * Checks whether can do a normal save (overwrite currently opened view)
     */
    private boolean canSave() {
        // A view counts as overwritable unless its lockable reports being locked forever.
        DFLockable lockable = DIFUtilities.getLockable(getView());
        return !lockable.isLockedForever();

    }

    public void markAsModified() {
        // Records that the form has unsaved changes and, with auto-save, schedules a delayed save.
        if (this.dontAskForSaveAsAgain) {
            return;
        }
        // Auto-save cannot overwrite such a view, so the first change offers Save As once; the
        // flag is set before the dialog so nested calls do not prompt again. On OK the clone has
        // been started and this tab will be replaced, so no save cookie is created.
        if (AbstractViewTopComponent.isAutoSave() && !canSave()
                && !ConfirmationsSettings.getNeverAskViewSaveAs()) {
            this.dontAskForSaveAsAgain = true;
            try {
                final Object answer = askAndSaveAs(true, false, true);
                if (answer == DialogDescriptor.OK_OPTION) {
                    return;
                }
            } catch (IOException ex) {
                ErrorManager.getDefault().notify(ex);
            }
        }
        synchronized (saveLock) {
            if (saveCookie == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Form saving requested", new Exception("Tracing data"));
                }
                // The first change creates the cookie; when it will not be saved automatically the
                // tab title turns bold to show pending changes.
                saveCookie = new ViewSaveCookie();
                if (!isAutoSave() || !canSave()) {
                    setHtmlDisplayName("<html><b>" + getName() + "</b></html>");
                }
            }
            // Debounce example: changes at 0, 400 and 900 ms cancel the first two scheduled saves,
            // leaving one save at about 1900 ms. cancel(false) never interrupts a save that has
            // already started.
            if (AbstractViewTopComponent.isAutoSave() && canSave()) {
                if (backgroundSaveExecutor == null) {
                    backgroundSaveExecutor = Executors
                            .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                                    .setNameFormat("Save-" + myId + "-%s").build());
                }
                if (currentSaver != null) {
                    currentSaver.cancel(false);
                }
                currentSaver = backgroundSaveExecutor.schedule(new Saver(), SAVE_TIMEOUT,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    private class ViewSaveCookie implements SaveCookie {

        @Override
        public void save() throws IOException {
            // For an overwritable view the cookie is cleared before saving so changes made during
            // the save create a new one, and the title loses its bold. Otherwise Save As is
            // offered and the cookie is cleared only on OK. The activated nodes are rebuilt so
            // Save reflects the new cookie state.
            if (canSave()) {
                synchronized (saveLock) {
                    saveCookie = null;
                }
                saveConfigurationOnBackground(false, false);
                setHtmlDisplayName(getName());
            } else {
                if (askAndSaveAs(true, false, false) == DialogDescriptor.OK_OPTION) {
                    synchronized (saveLock) {
                        saveCookie = null;
                    }
                }
            }
            updateActivatedNodes();
        }
    }

    private void saveConfigurationOnBackground(final boolean waitUntilFinished,
            final boolean lastSave) throws IOException {
        LOG.finest("save-started");
        // compareAndSet(true, !lastSave) leaves the flag true for normal saves and turns it false
        // for a final one; once false, every later call returns here. Example: after canClose's
        // final save, a delayed Saver that still fires reaches this check and does nothing.
        if (!allowFutureSaves.compareAndSet(true, !lastSave)) {
            LOG.finest("save-cancelled");
            return;
        }
        // The XML is produced on the calling thread; only writing it goes to the save runner,
        // which waitUntilFinished can block on.
        String stringToSave = getXmlToSave();
        LOG.log(Level.FINEST, "Schedule form {0} saving", getName());
        RequestProcessor.Task saveTask = saveViewRunner.scheduleSave(stringToSave);
        if (waitUntilFinished) {
            saveTask.waitFinished();
        }
        updateActivatedNodes();
    }

    private String getXmlToSave() throws IOException {
        String stringToSave = getViewModel().save();
        // An empty serialized configuration throws IllegalStateException instead of overwriting
        // stored content.
        Preconditions.checkState(!stringToSave.isEmpty(), "configuration cannot be empty");
        return stringToSave;
    }

    /**
     * Hook for subclasses to add paste types for a transferable; the default adds none.
     */
    protected void createPasteTypes(final Transferable t, final List<PasteType> s) {
    }

    /**
     * Records the property name and handles only "name" and "valid" on the EDT: a rename refreshes
     * the tab title and icon, and an invalid view closes the tab.
     */
    private class ViewPCL implements PropertyChangeListener, Runnable {

        private String type;

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            type = evt.getPropertyName();
            if (evt.getPropertyName().equals("name")
                    || evt.getPropertyName().equals("valid")) {
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void run() {
            if (type.equals("name")) {
                updateNameFromView();
            } else if (type.equals("valid")) {
                if (!view.isValid()) {
                    close();
                }
            }
        }
    }

    private class LockListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Only an unlock (a "locked" change to FALSE) wakes the ActionWrapper threads waiting
            // on queryLock.
            if ("locked".equals(evt.getPropertyName())) {
                if (Boolean.FALSE.equals(evt.getNewValue())) {
                    synchronized (queryLock) {
                        queryLock.notifyAll();
                    }
                }
            }
        }

    }

    private class RSListener implements PropertyChangeListener, Runnable {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // A newly executed query switches the tab to browse mode on the EDT; a change of the
            // working query refreshes the status label on the listener's thread.
            if (evt.getPropertyName().equals("lastExecutedQuery")) {
                LOG.log(Level.INFO,
                        "Last executed query changed. Switching to browse mode. View={0}, id={1} TC hash={2}",
                        new Object[]{view.getName(), view.getId(),
                    Integer.toHexString(AbstractViewTopComponent.this.hashCode())});
                SwingUtilities.invokeLater(this);
            }
            if (evt.getPropertyName().equals("workingQuery")) {
                updateQueryStatusLabel();
            }
        }

        @Override
        public void run() {
            switchToMode(ViewMode.BROWSE);
        }
    }

    private void updateQueryStatusLabel() {
        // Does nothing before a result set is bound. An all-data query gives the "no query"
        // message; otherwise the query is validated against the data tree for the valid or invalid
        // message, and the label text is set only when it changes.
        if (resultSet != null) {
            final DFTermExpression term = resultSet.getWorkingQuery();
            String msg;
            if (term.isAllData()) {
                msg = NbBundle.getMessage(AbstractViewTopComponent.class,
                        "MSG_QueryStatus_NoQuery");
            } else {
                final TermErrors errors = term.validate(resultSet.getDataTree());
                if (errors.hasErrors()) {
                    msg = NbBundle.getMessage(AbstractViewTopComponent.class,
                            "MSG_QueryStatus_Invalid");
                } else {
                    msg = NbBundle.getMessage(AbstractViewTopComponent.class,
                            "MSG_QueryStatus_Valid");
                }
            }
            if (!msg.equals(queryStatus.getText())) {
                queryStatus.setText(msg);
            }
        }
    }

    public abstract DFResultSet.VertexState getCurrentVertexState();

    private class DataTreePCL implements PropertyChangeListener, Runnable {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Closes the tab on the EDT once the data tree's view list no longer contains this
            // view.
            if (evt.getPropertyName().equals("views")) {
                final List<DFView> views = (List<DFView>) evt.getNewValue();
                if (!views.contains(view)) {
                    SwingUtilities.invokeLater(this);
                }
            }
        }

        @Override
        public void run() {
            close();
        }
    }

    private Toolbar createToolbar() {
        // Built non-floatable, borderless and with rollover, then placed at the top of the
        // component by the config loader.
        final Toolbar t = new Toolbar();
        t.setFloatable(false);
        t.setBorderPainted(false);
        t.setRollover(true);
        return t;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Fills the toolbar with the components for the given mode.
     * 
     * @param toolbar
     * @param mode
     */
    protected abstract void fillToolbar(final Toolbar toolbar, final ViewMode mode);

    protected void clearToolbar() {
        final Toolbar t = getToolbar();
        // Removes every toolbar child without the preserve client property, keeping the mode
        // buttons and their separator across mode changes; each child is assumed to be a
        // JComponent.
        final Component[] comps = t.getComponents();
        for (int i = 0; i < comps.length; i++) {
            assert comps[i] instanceof JComponent;
            final JComponent comp = (JComponent) comps[i];
            if (comp.getClientProperty(PRESERVE_BUTTON_IN_TOOLBAR) == null) {
                t.remove(comps[i]);
            }
        }
    }

    private static String getTooltipText(final ViewMode mode) {
        // Maps the mode to its switching action and fills a bundle pattern with the action name
        // and its shortcut, with mnemonic ampersands removed; an unmapped mode throws
        // IllegalArgumentException.
        Class<? extends AbstractViewModeAction> clazz = null;
        switch (mode) {
        case DESIGN:
            clazz = DesignModeAction.class;
            break;
        case BROWSE:
            clazz = BrowseModeAction.class;
            break;
        case QUERY:
            clazz = QueryModeAction.class;
            break;
        case CODE:
            clazz = CodeModeAction.class;
            break;
        default:
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        final SystemAction action = SystemAction.get(clazz);
        return Actions.cutAmpersand(NbBundle.getMessage(AbstractViewTopComponent.class,
                "AbstractViewTopComponent.toolBarTooltip", action.getName(), Actions
                        .findKey(action)));
    }

    protected void addToolbarModeSwitcher(final Toolbar toolbar) {
        // Runs once: a second call returns immediately, so buttons are not duplicated when the
        // toolbar is refilled.
        if (modeButtons != null) {
            return;
        }
        boolean first = true;
        final ButtonGroup grp = new ButtonGroup();
        modeButtons = new EnumMap<ViewMode, JToggleButton>(ViewMode.class);
        // One toggle per supported mode in a ButtonGroup, the first one initially selected and
        // each marked preserved so clearToolbar keeps it. Clicking Browse first offers to run the
        // pending query, then switches mode.
        for (final ViewMode m : getSupportedModes()) {
            final JToggleButton button = new JToggleButton();
            button.setToolTipText(getTooltipText(m));
            button.setText(m.getDisplayName() + " ");
            button.setSelected(first);
            button.putClientProperty(PRESERVE_BUTTON_IN_TOOLBAR, Boolean.TRUE.toString());
            button.setName(m.getClass().getName() + "." + m.name());
            button.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    if (m == ViewMode.BROWSE) {
                        confirmAndExecQuery();
                    }
                    switchToMode(m);
                }
            });
            toolbar.add(button);
            grp.add(button);
            first = false;
            modeButtons.put(m, button);
        }
        // The separator after the mode buttons is marked preserved as well, so it survives
        // clearToolbar.
        final JToolBar.Separator separator = new JToolBar.Separator();
        separator.putClientProperty(PRESERVE_BUTTON_IN_TOOLBAR, Boolean.TRUE.toString());
        toolbar.add(separator);
    }

    private void confirmAndExecQuery() {
        final DFResultSet rs = getResultSet();
        if (rs != null) {
            // Nothing runs if the working query equals the last executed one or fails validation;
            // otherwise execution is posted to the EDT and so runs after the mode switch the click
            // also triggers.
            if (rs.getWorkingQuery().equals(rs.getLastExecutedQuery())) {
                return;
            }
            final TermErrors errors = rs.getWorkingQuery().validate(rs.getDataTree());
            if (errors.hasErrors()) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    ExecuteWorkingQueryAction action = SystemAction
                            .get(ExecuteWorkingQueryAction.class);
                    action.performAction();
                }
            });

        }
    }

    protected void addQueryActions(final Toolbar t, final boolean addSeparator) {
        // These three query actions always show their text; the domain combo and filter toggles
        // follow, then the status label.
        addActionToToolbar(t, ClearWorkingQueryAction.class, true);
        addActionToToolbar(t, ShowAllDataQueryAction.class, true);
        addActionToToolbar(t, ExecuteWorkingQueryAction.class, true);
        t.addSeparator();

        t.add(QueryDomainCombo.createLabel());
        t.add(getSearchDomainSelector());
        t.addSeparator();

        t.add(getSearchFilterQueryMode());
        t.add(getLoadAllChildRowsQueryMode());
        t.addSeparator();

        t.add(queryStatus);

        if (addSeparator) {
            t.addSeparator();
        }
    }

    private JComboBox getSearchDomainSelector() {
        // Created once and reused, so the same component is added back after clearToolbar removes
        // it; its width is capped at 150 pixels and it takes no focus.
        if (this.searchDomainSelector == null) {
            this.searchDomainSelector = new QueryDomainCombo(getResultSet());
            searchDomainSelector.setMaximumSize(new Dimension(150, searchDomainSelector
                    .getPreferredSize().height));
            searchDomainSelector.setFocusable(false);
        }
        return searchDomainSelector;
    }

    private JToggleButton getSearchFilterQueryMode() {
        // Lazily created and reused across toolbar refills, like the domain selector, and not
        // focusable.
        if (searchFilterQueryMode == null) {
            searchFilterQueryMode = FilterToggleButton.createQueryButton(getResultSet());
            searchFilterQueryMode.setFocusable(false);
        }
        return searchFilterQueryMode;
    }

    private JToggleButton getLoadAllChildRowsQueryMode() {
        if (loadAllChildRowsQueryMode == null) {
            loadAllChildRowsQueryMode = LoadAllChildRowsToggleButton
                    .createQueryButton(getResultSet());
            loadAllChildRowsQueryMode.setFocusable(false);
        }
        return loadAllChildRowsQueryMode;
    }

    protected void addToolbarRowsActions(final Toolbar t, final boolean addSeparator) {
        addActionToToolbar(t, InsertRowAction.class);
        addActionToToolbar(t, DeleteRowsAction.class);
        if (addSeparator) {
            t.addSeparator();
        }
    }

    protected void addToolbarFieldsActions(final Toolbar t, final boolean addSeparator) {
        addActionToToolbar(t, NewDFFieldStdAction.class);
        addActionToToolbar(t, NewDFFieldChemTermsAction.class);
        addActionToToolbar(t, NewDFFieldCalculatedAction.class);
        addActionToToolbar(t, NewDFFieldExtensionAction.class);
        addActionToToolbar(t, DeleteDFFieldAction.class);
        if (addSeparator) {
            t.addSeparator();
        }
    }

    protected void addToolbarWidgetPropsAction(final Toolbar t, final boolean addSeparator) {
        addActionToToolbar(t, ConditionalFormattingAction.class);
        addActionToToolbar(t, IJCWidgetPropertiesAction.class);
        addActionToToolbar(t, MarkushEnumAction.class);
        addActionToToolbar(t, ShowRGroupAction.class);
        addActionToToolbar(t, RGroupDecompositionAction.class);
        addActionToToolbar(t, CreateRGroupTableAction.class);
        if (addSeparator) {
            t.addSeparator();
        }
    }

    protected void addToolbarOpenWithDisconnectedAction(final Toolbar t) {
        // A filler with zero minimum width and a maximum width of Short.MAX_VALUE takes up the
        // spare space, pushing the disconnect action to the right end.
        Box.Filler filler = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(
                Short.MAX_VALUE, 0));
        t.add(filler);
        addActionToToolbar(t, createDisconnectAction(), false);
    }

    private OpenDisconnectedDFViewAction createDisconnectAction() {
        return new OpenDisconnectedDFViewAction(getView(), getResultSet());
    }

    protected void addSearchByValueAction(final Toolbar t, final boolean addSeparator) {
        addActionToToolbar(t, SearchByValueAction.class);
        addActionToToolbar(t, SearchByValueAddAction.class);
        t.addSeparator();
        addActionToToolbar(t, CherryPickingToggleAction.class);
        addActionToToolbar(t, SaveAsListAction.class);
        if (addSeparator) {
            t.addSeparator();
        }
    }

    protected void addActionToToolbar(final Toolbar t, final Class<? extends SystemAction> actionClass) {
        addActionToToolbar(t, actionClass, false);
    }

    /**
     * Support of <code>Presenter.Toolbar</code>
     */
    protected void addActionToToolbar(final Toolbar t, final Action a, boolean useTextAlways) {
        // Text is forced only when useTextAlways is set and the action's Name is a String. Actions
        // that present themselves in a toolbar supply their own component, whose text is set only
        // if it is a JButton; other actions get a new JButton bound through Actions.connect.
        final String name = useTextAlways && ((a.getValue("Name") instanceof String)) ? (String) a
                .getValue("Name") : null;
        if (a instanceof Presenter.Toolbar) {
            final Presenter.Toolbar pp = (Presenter.Toolbar) a;
            final Component comp = pp.getToolbarPresenter();
            if (name != null && comp instanceof JButton) {
                ((JButton) comp).setText(Actions.cutAmpersand(name));
            }
            t.add(comp);
        } else {
            final JButton b = new JButton();
            Actions.connect(b, a);
            if (name != null) {
                b.setText(Actions.cutAmpersand(name));
            }
            t.add(b);
        }
    }

    private void addActionToToolbar(final Toolbar t,
            final Class<? extends SystemAction> actionClass,
            final boolean useTextAlways) {
        final SystemAction action = SystemAction.get(actionClass);
        addActionToToolbar(t, action, useTextAlways);
    }

    public static void addActionToPopup(final JPopupMenu popup,
            final Class<? extends SystemAction> actionClass) {
        // Binds a menu item to the shared SystemAction instance of the given class and appends it
        // to the popup.
        final JMenuItem b = new JMenuItem();
        Actions.connect(b, SystemAction.get(actionClass), true);
        popup.add(b);
    }

    private static DefaultComboBoxModel createVertexSelectorCM(final DFView view) {
        // First entry is a "more vertexes selected" label, followed by all vertices. Example: a
        // root with children A (which has child A1) and B gives [label, root, A, A1, B].
        final DFDataTree.Vertex[] vertexes = getAllVertexes(view);
        final Object[] arr = new Object[vertexes.length + 1];
        arr[0] = NbBundle.getMessage(AbstractViewTopComponent.class, "LBL_MoreVertexesSelected");
        System.arraycopy(vertexes, 0, arr, 1, vertexes.length);
        return new DefaultComboBoxModel(arr);
    }

    private static DFDataTree.Vertex[] getAllVertexes(final DFView view) {
        DFDataTree.Vertex v = view.getDataTree().getRootVertex();
        final List<DFDataTree.Vertex> list = new ArrayList<DFDataTree.Vertex>();
        addVertexToList(v, list);
        return list.toArray(new DFDataTree.Vertex[list.size()]);
    }

    private static void addVertexToList(final DFDataTree.Vertex vertex,
            final List<DFDataTree.Vertex> list) {
        // Depth-first, parent before children, following edges in their listed order and skipping
        // edges without a destination.
        final List<DFDataTree.Edge> edges = vertex.getEdges();
        list.add(vertex);
        for (final DFDataTree.Edge e : edges) {
            if (e.getDestination() != null) {
                addVertexToList(e.getDestination(), list);
            }
        }
    }

    /**
     * Finds the project owning the data object and sets it as the current
     * project if it is open.
     * 
     * @param dataObject
     *            the data object
     * @return the owning project if it is open, otherwise null
     */
    private Project isProjectOpen(DataObject dataObject) {
        // The owner is compared by identity with each open project; the current project is set to
        // the owner when it is open and to null otherwise, and that value is returned.
        Preconditions.checkNotNull(dataObject, "dataObject");
        Project prj = FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
        boolean found = false;
        for (Project p : OpenProjects.getDefault().getOpenProjects()) {
            if (p == prj) {
                found = true;
                break;
            }
        }
        prj = found ? prj : null;
        ProjectUtils.getDefault().setProject(prj);
        return prj;
    }

    private boolean closeOnClosedProject() {
        // For a restored component whose data object's project is not open, closes the tab, sets
        // closingInProgress and returns true; otherwise returns false.
        final PersistenceDataHolder myPDH = persistentDH;
        if (myPDH != null) {
            final DataObject dobj = myPDH.getDataObject();
            if (dobj != null) {
                final Project prj = isProjectOpen(dobj);
                if (prj == null) {
                    close();
                    closingInProgress = true;
                    return true;
                }
            }
        }
        return false;
    }

    private final Object delayedInitLock = new Object();

    private Timer delayedInit;

    @Override
    protected void componentActivated() {
        // Besides the superclass activation, reapplies the tab color because the tab displayer may
        // have changed.
        LOG.log(Level.INFO, MessageFormat.format("{0} activated with result set {1}", this,
                resultSet));
        super.componentActivated();
        enforcePaintTabIfNeeded();
    }

    private void enforcePaintTabIfNeeded() {
        Color stored = (Color) getClientProperty("tab-color");
        // The condition holds whenever the stored color and the field are different objects. Each
        // ancestor's children are searched for tab displayers, which receive the color and
        // repaint; when none is found the property stays unchanged, so a later call tries again.
        if (stored != color || stored != null && color != null && !stored.equals(color)) {
            for (Container container = getParent(); container != null; container = container.getParent()) {
                for (final Component comp : container.getComponents()) {
                    if (comp instanceof TabDisplayer) {
                        putClientProperty("tab-color", color);
                        comp.repaint();
                    }
                }
            }
        }
    }

    @Override
    protected void componentOpened() {
        // Only a component restored by readExternal has a schema provider here. Once the schema is
        // ready, the view content preload is scheduled immediately.
        super.componentOpened();
        final DFSchemaProvider schemaProvider = getSchemaProviderFromDataHolder();
        if (schemaProvider != null) {
            // preload the view configuration once the schema is ready
            schemaReadyWhileReadExternal = new DIFUtilities.SchemaReadyRunnable() {
                public void schemaReady(final DFSchemaProvider schemaProvider, DFSchema schema) {
                    if (schemaReadyWhileReadExternal != null) {
                        schemaReadyWhileReadExternal = null;
                        configLoaderTask.schedule(0);
                    }
                }
            };
            DIFUtilities.registerWhenSchemaReady(schemaProvider, schemaReadyWhileReadExternal);
        }
    }

    @Override
    protected final void componentShowing() {
        // A bound view is handled at once. Otherwise, unless the global flag forbids it,
        // initialization is deferred by a 100 ms Swing timer; only one timer is pending at a time.
        if (view != null) {
            componentShowingImpl();

        } else {
            if (doNotInitializeSchema) {
                LOG.info("Do not initialize schema is true");
                return;
            }
            // The view hasn't been initialized yet. Wait for a tick, if the
            // componentShowingImpl was not run before the timer expires, we'll
            // run it
            synchronized (delayedInitLock) {
                if (delayedInit != null) {
                    return; // a timer is already pending
                }
                final AtomicReference<Timer> timerRef = new AtomicReference<Timer>();
                delayedInit = new Timer(100, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        boolean doIt;
                        synchronized (delayedInitLock) {
                            // The timer fires on the EDT. It proceeds only if it is still the
                            // registered timer, because componentClosed may have stopped and
                            // cleared it in the meantime; it also stops itself, since Swing timers
                            // repeat by default.
                            doIt = delayedInit == timerRef.get();
                            if (delayedInit != null) {
                                delayedInit.stop();
                                delayedInit = null;
                            }
                        }
                        if (doIt) {
                            componentShowingImpl();
                        }
                    }
                });
                timerRef.set(delayedInit);
                delayedInit.start();
            }
        }
    }

    protected void componentShowingImpl() {
        final long t = System.currentTimeMillis();
        LOG.log(Level.FINE, "ViewTC.componentShowing: {0} / thread:{1}", new Object[]{this,
            Thread.currentThread().getName()});
        // The tab closes first if the owning project is no longer open, although the rest of the
        // method still runs.
        closeOnClosedProject();
        synchronized (lockShowingTc) {
            // When the view is not bound, persistentDH from readExternal is required. A data
            // object without a SchemaProviderCookie closes the tab; otherwise restoration starts
            // once the schema is ready.
            if (!activationStarted) {
                final PersistenceDataHolder myPDH = persistentDH;
                final SchemaProviderCookie cookie = myPDH.getDataObject()
                        .getCookie(SchemaProviderCookie.class);
                if (cookie == null) {
                    close();
                    return;
                }
                activationStarted = true;
                final DFSchemaProvider sProvider = cookie.getSchemaProvider(true);
                final UIBackgroundRunnerRO bRunner = new UIBackgroundRunnerRO(
                        NbBundle.getMessage(AbstractViewTopComponent.class, "MSG_restoringView",
                                getName()), true) {

                    private DFResultSet myResultSet;

                    private DFView myView;

                    @Override
                    public void phase1InRequestProcessor() {
                        // Waits for the content preload, then resolves the data tree and view by
                        // the ids in the persistence data and fetches the default result set. If
                        // anything is missing, myResultSet stays null and the EDT phase closes the
                        // tab.
                        final long t = System.currentTimeMillis();
                        LOG.log(Level.FINE, "ViewTC.componentShowing.phase1InRequestProcessor:"
                                + " {0} / thread:{1}", new Object[]{AbstractViewTopComponent.this,
                            Thread.currentThread().getName()});
                        Preconditions.checkState(configLoaderTask != null,
                                "Expecting configLoaderTask");

                        // wait until the view configuration has been preloaded
                        configLoaderTask.waitFinished();

                        final DFSchema schema = sProvider.getState().getSchema();
                        if (schema != null) {
                            final DFDataTree dt = (DFDataTree) schema.getDataTrees().findItemById(
                                    myPDH.getDataTreeId());
                            if (dt != null) {
                                this.myView = (DFView) dt.getViews()
                                        .findItemById(myPDH.getViewId());
                                if (this.myView != null) {
                                    final String msg = NbBundle.getMessage(
                                            AbstractViewTopComponent.class, "MSG_retrInitData");
                                    getEnvironment().getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                                            msg, null);
                                    this.myResultSet = schema.getDataProvider()
                                            .getDefaultResultSet(dt, true, getEnvironment());
                                }
                            }
                        }
                        LOG.log(Level.FINE,
                                "ViewTC.componentShowing.phase1InRequestProcessor: {0}ms / {1} / thread:{2}",
                                new Object[]{System.currentTimeMillis() - t, AbstractViewTopComponent.this,
                            Thread.currentThread().getName()});
                    }

                    @Override
                    public void phase2InAWT() {
                        final long t = System.currentTimeMillis();
                        LOG.log(Level.FINE, "ViewTC.componentShowing.phase2InAWT: {0} / thread:{1}",
                                new Object[]{AbstractViewTopComponent.this,
                                    Thread.currentThread().getName()});
                        // Binds the view only if a result set was found and the registry still
                        // lists the view as opened; the registration then moves from the id and
                        // data-object key to the live view and result set. Otherwise the tab
                        // closes.
                        synchronized (lockShowingTc) {
                            if (this.myResultSet != null
                                    && reg.getIfOpened(this.myView) != null) {
                                startUIInitialization(this.myView, this.myResultSet);
                                reg.unregisterTC(myPDH.getViewId(), myPDH.getDataObject(),
                                        AbstractViewTopComponent.this);
                                reg.registerTC(myView, myResultSet, AbstractViewTopComponent.this);
                                updateActivatedNodes();

                            } else {
                                AbstractViewTopComponent.this.close();
                            }
                        }
                        // The preload task is no longer needed; activationStarted is now true, so
                        // this restore path, which requires the task, is not entered again.
                        configLoaderTask = null;
                        LOG.log(Level.FINE,
                                "ViewTC.componentShowing.phase2InAWT: {0}ms / {1} / thread:{2}",
                                new Object[]{System.currentTimeMillis() - t, AbstractViewTopComponent.this,
                            Thread.currentThread().getName()});

                    }
                };
                // One-shot guard: the field is cleared on first notification, so the background
                // runner starts at most once.
                schemaReadyRunnable = new DIFUtilities.SchemaReadyRunnable() {
                    public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
                        if (schemaReadyRunnable != null) {
                            schemaReadyRunnable = null;
                            final long t = System.currentTimeMillis();
                            LOG.log(Level.FINE, "ViewTC.schemaReadyRunnable: {0} / thread:{1}",
                                    new Object[]{AbstractViewTopComponent.this,
                                        Thread.currentThread().getName()});
                            bRunner.start();
                            LOG.log(Level.FINE,
                                    "ViewTC.schemaReadyRunnable: {0}ms / {1} / thread:{2}",
                                    new Object[]{System.currentTimeMillis() - t,
                                        AbstractViewTopComponent.this, Thread.currentThread().getName()});
                        }
                    }
                };
                DIFUtilities.registerWhenSchemaReady(sProvider, schemaReadyRunnable);
            }
        }
        updateActivatedNodes();
        LOG.log(Level.FINE, "ViewTC.componentShowing: {0}ms / {1} / thread:{2}", new Object[]{
            System.currentTimeMillis() - t, this, Thread.currentThread().getName()});
    }

    private volatile DIFUtilities.SchemaReadyRunnable schemaReadyRunnable;

    private boolean activationStarted;

    @Override
    protected void componentClosed() {
        // Must run on the EDT. Widgets are released first, then the pending init timer and save
        // executor are stopped. Under the JDK's default policy a save already scheduled still runs
        // after shutdown, but no new one can be scheduled.
        UIUtilities.checkEDT();
        releaseWidgets();

        synchronized (delayedInitLock) {
            if (delayedInit != null) {
                delayedInit.stop();
                delayedInit = null;
            }
        }
        synchronized (saveLock) {
            if (backgroundSaveExecutor != null) {
                backgroundSaveExecutor.shutdown();
                backgroundSaveExecutor = null;
            }
        }
        super.componentClosed();
        registerClipboardOpsUpdater(null);
        // A bound view is unregistered under its view and result set key; a restored but not yet
        // bound component under its id and data-object key.
        if (view != null) {
            releaseDataProvider();
            getViewRegistry().unregisterTC(view, resultSet, this);
            if (toolbar != null) {
                toolbar.removeAll();
            } else {
                LOG.log(Level.INFO, "Toolbar is null.");
            }
            undoRedo.destroy();
            undoRedo = null;
        } else if (persistentDH != null) {
            getViewRegistry().unregisterTC(persistentDH.getViewId(),
                    persistentDH.getDataObject(), this);
        } else {
            LOG.severe("Error, cannot call: getViewRegistry().unregisterTC()");
        }
        removeHierarchyListener(hierarchyListener);
        // Removes the strongly held result-set listener, so the result set no longer references
        // this component through it.
        if (resultSet != null) {
            resultSet.removePropertyChangeListener(rsListener);
            rsListener = null;
        }

        synchronized (viewModelLock) {
            viewModel = null;
        }

        TabColorRegistry.getInstance().unregisterView(this);
    }

    protected final void releaseWidgets() {
        // Each designer handle is released; called from componentClosed before the data provider
        // is released.
        for (IJCWidget.DesignerHandle widget : getIJCWidgets()) {
            widget.release();
        }
    }

    protected void startViewDataProvider() {
        // EDT only, and only while no provider exists. The name drops every character that is not
        // whitespace, a word character, underscore or hyphen; e.g. "Hits: 2%" becomes "Hits 2".
        // Widgets are activated with the provider before it is started.
        UIUtilities.checkEDT();
        Preconditions.checkState(vdp == null, "Expected vdp to be empty.");
        final String nameForFormat = view.getName().replaceAll("[^\\s\\w_-]", "");
        vdp = new ViewDataProvider(resultSet, MessageFormat.format("{0}, {1}", nameForFormat, view
                .getId()));
        activateWidgets();
        vdp.start();
    }

    private void releaseDataProvider() {
        if (vdp != null) {
            vdp.release();
            vdp = null;
        }
    }

    private void activateWidgets() {
        for (IJCWidget.DesignerHandle widget : getIJCWidgets()) {
            activateWidget(widget);
        }
    }

    protected final void activateWidget(IJCWidget.DesignerHandle widget) {
        // Passes this tab's current view data provider, which is null before startViewDataProvider
        // or after release.
        widget.activate(vdp);
    }

    protected void updateActivatedNodes() {
        // One selected widget becomes the single node, is remembered as lastViewNode and gets the
        // clipboard updater. Several become children of a plain parent node, and lastViewNode and
        // the updater stay unchanged. With none, a single node carries only view-level cookies. A
        // veto of the selection is logged but the nodes are still activated.
        final Collection<? extends IJCWidget> ijcWidgets = getSelectedIJCWidgets();
        Node rootNode = Node.EMPTY;
        final FakeViewNode[] selNodes;
        if (ijcWidgets != null && ijcWidgets.size() > 0) {
            selNodes = new FakeViewNode[ijcWidgets.size()];
            int i = 0;
            for (IJCWidget ijcWidget : ijcWidgets) {
                // Each node's lookup combines this tab's cookies with the widget's own lookup.
                selNodes[i] = new FakeViewNode(this, new ProxyLookup(new AbstractLookup(
                        createWidgetLookupContent(lastViewNode, ijcWidget)), ijcWidget.getLookup()));
                i++;
            }
            if (selNodes.length == 1) {
                lastViewNode = selNodes[0];
                rootNode = lastViewNode;
                registerClipboardOpsUpdater(ijcWidgets.iterator().next());
            } else if (selNodes.length > 1) {
                final Children.Array children = new Children.Array();
                children.add(selNodes);
                rootNode = new AbstractNode(children);
            }
        } else {
            final FakeViewNode n = new FakeViewNode(this, new AbstractLookup(
                    createWidgetLookupContent(lastViewNode, null)));
            rootNode = n;
            selNodes = new FakeViewNode[]{n};
        }
        fakeExplorerManager.setRootContext(rootNode);
        try {
            fakeExplorerManager.setSelectedNodes(selNodes);
        } catch (PropertyVetoException ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
        }
        setActivatedNodes(selNodes);
    }

    protected InstanceContent createWidgetLookupContent(final Node previousNode,
            final IJCWidget widget) {
        // Adds the query and print cookies once created, the save cookie while changes are pending
        // (read under saveLock), then the result set, the form scriptable and this component.
        final Set<Node.Cookie> cookies = Sets.newHashSet();
        if (queryCookie != null) {
            cookies.add(queryCookie);
        }
        if (printCookie != null) {
            cookies.add(printCookie);
        }
        synchronized (saveLock) {
            if (saveCookie != null) {
                cookies.add(saveCookie);
            }
        }
        InstanceContent ic = createWidgetLookupContent(previousNode, widget, view,
                getCurrentVertexState(), cookies);
        if (resultSet != null) {
            ic.add(resultSet);
        }
        if (formScriptable != null) {
            ic.add(formScriptable);
        }
        ic.add(this);
        return ic;
    }

    @VisibleForTesting
    static InstanceContent createWidgetLookupContent(final Node previousNode,
            final IJCWidget widget, final DFView view, final DFResultSet.VertexState vertexState,
            final Set<Node.Cookie> cookies) {
        // The entity comes from the widget's first bound field, else the widget's vertex, else the
        // given vertex state. Cookies wrapping the same widget, entity or vertex state as
        // previousNode's are reused, so the lookup keeps the same instances across refreshes.
        DFEntity entity = null;
        final InstanceContent ic = new InstanceContent();
        if (view != null && widget != null) {
            final IJCWidgetCookie widgetCake = reuseCookieOrCreate(previousNode, widget);
            ic.add(widgetCake);
            final List<? extends DFField> boundFields = widget.getBoundFields();
            if (!boundFields.isEmpty()) {
                entity = boundFields.get(0).getEntity();
            } else if (widget.getVertexState() != null) {
                entity = widget.getVertexState().getVertex().getEntity();
            }
        }
        if (entity == null && vertexState != null) {
            entity = vertexState.getVertex().getEntity();
        }
        if (entity != null) {
            ic.add(reuseCookieOrCreate(previousNode, entity));
        }
        if (vertexState != null) {
            ic.add(reuseCookieOrCreate(previousNode, vertexState));
        }
        for (Node.Cookie c : cookies) {
            ic.add(c);
        }
        // The schema's SchemaProviderCookie is added when the view's schema exposes one.
        if (view != null) {
            final DFSchema schema = DFSchemas.find(view);
            if (schema != null) {
                final SchemaProviderCookie cake = DIFUtilities.findCapability(schema,
                        SchemaProviderCookie.class);
                if (cake != null) {
                    ic.add(cake);
                }
            }
        }
        return ic;
    }

    /**
     * should be called with null when the AbstractViewTopComponent closes
     */
    private void registerClipboardOpsUpdater(final IJCWidget ijcw) {
        // Detaches the previous updater's listeners before installing one for the new widget, or
        // none when called with null.
        final ClipboardOpsUpdaterPCL pcl = clipboardOpsUpdaterPCL;
        if (pcl != null) {
            pcl.unregister();
        }
        if (ijcw != null) {
            clipboardOpsUpdaterPCL = createClipboardOpsUpdaterPCL(ijcw);
        } else {
            clipboardOpsUpdaterPCL = null;
        }
    }

    protected abstract void deleteWidgets(Collection<IJCWidget.DesignerHandle> widgets);

    /**
     * Property names whose change may alter whether copy, cut or paste are possible.
     */
    private static final List<String> CLIPBOARD_OPS_INTERESTING_EVENTS = Lists.newArrayList(
            "selectedFields", "selection", "locked");

    private ClipboardOpsUpdaterPCL createClipboardOpsUpdaterPCL(IJCWidget widget) {
        ClipboardOpsUpdaterPCL couPCL = new ClipboardOpsUpdaterPCL(widget);
        couPCL.init();
        return couPCL;
    }

    /**
     * Listens weakly to the selected widget, its vertex state and that state's lockable. On a
     * relevant change it re-enables the explorer actions on the EDT, but only while it is still
     * the current updater and this tab's lastViewNode is the sole activated node.
     */
    private final class ClipboardOpsUpdaterPCL implements PropertyChangeListener, Runnable {

        private final IJCWidget widget;
        private PropertyChangeListener widgetTracker;
        private DFResultSet.VertexState vertexState;
        private PropertyChangeListener vertexStateTracker;
        private DFLockable lockable;
        private PropertyChangeListener lockableTracker;

        private ClipboardOpsUpdaterPCL(final IJCWidget widget) {
            this.widget = widget;
        }

        /**
         * Without a vertex state only the widget is tracked; unregister relies on the same
         * trackers being either all set or all null.
         */
        private synchronized void init() {
            widgetTracker = WeakListeners.propertyChange(this, widget);
            widget.addPropertyChangeListener(widgetTracker);
            vertexState = widget.getVertexState();
            if (vertexState != null) {
                vertexStateTracker = WeakListeners.propertyChange(this, vertexState);
                vertexState.addPropertyChangeListener(vertexStateTracker);
                lockable = DIFUtilities.getLockable(vertexState);
                lockableTracker = WeakListeners.propertyChange(this, lockable);
                lockable.addPropertyChangeListener(lockableTracker);
            } else {
                lockable = null;
                vertexStateTracker = null;
                lockableTracker = null;
            }
        }

        public synchronized void unregister() {
            widget.removePropertyChangeListener(widgetTracker);
            if (vertexState != null && lockable != null) {
                assert vertexStateTracker != null && lockableTracker != null : "vertexStateTracker = "
                        + vertexStateTracker + ", lockableTracker = " + lockableTracker;
                vertexState.removePropertyChangeListener(vertexStateTracker);
                lockable.removePropertyChangeListener(lockableTracker);
            } else {
                assert vertexStateTracker == null && lockableTracker == null : "vertexStateTracker = "
                        + vertexStateTracker + ", lockableTracker = " + lockableTracker;
            }
        }

        @Override
        public synchronized void propertyChange(final PropertyChangeEvent evt) {
            final ClipboardOpsUpdaterPCL pcl = clipboardOpsUpdaterPCL;
            if (pcl != this) {
                return;
            }

            if (CLIPBOARD_OPS_INTERESTING_EVENTS.contains(evt.getPropertyName())) {
                final Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
                if (nodes.length != 1 || !nodes[0].equals(lastViewNode)) {
                    return;
                }
                if (PASTE_TRACE_LOG.isLoggable(Level.FINE)) {
                    PASTE_TRACE_LOG.log(
                            Level.FINE,
                            null,
                            new Throwable("ClipboardOpsUpdaterPCL.propertyChange("
                                    + evt.getPropertyName() + ")"));
                }
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void run() {
            final ClipboardOpsUpdaterPCL pcl = clipboardOpsUpdaterPCL;
            if (pcl != this) {
                return;
            }
            // Re-enables the clipboard actions for the hidden ExplorerManager so they refresh
            // their enabled state.
            ExplorerUtils.activateActions(fakeExplorerManager, true);
        }
    }

    protected List<DFField> getSelectedFieldsFor(DFResultSet.VertexState vertexState) {
        // Default for subclasses: no fields are selected for any vertex state.
        return Collections.emptyList();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The static set records written view handles; a second component for the same view writes
        // nothing at all, not even the superclass data.
        if (getView() != null && !PERSISTED_VIEWS.add(getView().getHandle())) {
            return;
        }
        super.writeExternal(out);
        final PersistenceDataHolder pdh;
        // An unbound component writes back the holder it was read with; a bound one builds a new
        // holder from the schema provider's data object, the data tree id, the view id and the
        // view type.
        if (persistentDH == null) {
            final DFView myView = getView();
            final DFDataTree dataTree = myView.getDataTree();
            
            final SchemaProviderCookie cookie = DIFUtilities.findCapability(DFSchemas.find(dataTree),
                    SchemaProviderCookie.class);
            pdh = new PersistenceDataHolder(cookie.getDataObject(), dataTree.getId(), myView
                    .getId(), myView.getType());
        } else {
            pdh = persistentDH;
        }
        out.writeObject(pdh);
    }

    private PersistenceDataHolder persistentDH;

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Registers this component under the persisted view id and data object until the restore
        // path re-registers it with the live view, and sets the icon from the persisted data type.
        super.readExternal(in);
        persistentDH = (PersistenceDataHolder) in.readObject();
        getViewRegistry().registerTC(persistentDH.getViewId(), persistentDH.getDataObject(), this);
        setIcon(CommonImageUtilities.findIcon(persistentDH.getDataType()));
    }

    public final UndoRedo getUndoRedo() {
        // Falls back to UndoRedo.NONE once componentClosed has destroyed the manager.
        return undoRedo != null ? undoRedo : UndoRedo.NONE;
    }

    protected abstract DFUndoManager getUndoManager();

    public final List<? extends DFField> findFormBoundFields() {
        // Collects bound fields widget by widget; a field bound by two widgets appears twice.
        final List<DFField> fields = Lists.newArrayList();
        for (final IJCWidget w : getWidgets()) {
            for (final DFField f : w.getBoundFields()) {
                fields.add(f);
            }
        }
        return fields;
    }

    public abstract void setSingleWidgetPrintLayout(FormViewSingleWidgetPrintLayout layout);

    public abstract FormViewSingleWidgetPrintLayout getSingleWidgetPrintLayout();

    public abstract boolean isSingleWidgetPrintForm();

    /* default */Color getColor() {
        return color;
    }

    /* default */void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Action[] getActions() {
        // A bound view gets the disconnect action and a separator (the null entry) first, followed
        // by the superclass actions filtered through AllowedNbActions.
        final List<Action> actions = Lists.newArrayList();
        if (getView() != null) {
            actions.add(createDisconnectAction());
            actions.add(null);
        }
        actions.addAll(AllowedNbActions.filterActions(super.getActions()));
        return actions.toArray(new Action[actions.size()]);
    }

    protected abstract Collection<? extends IJCWidget.DesignerHandle> getIJCWidgets();

    public abstract Collection<? extends IJCWidget> getSelectedIJCWidgets();

    public enum PrintType {

        PRINT, PRINT_PREVIEW, PRINT_TO_FILE;
    }

    /**
     * Prints the form in browse mode once any running query has finished.
     */
    protected final void print(final PrintType printType) {
        // Runs on the EDT, or is posted there, then waits for any running query; the print itself
        // switches to browse mode and validates and repaints before doPrint, so the browse layout
        // is laid out when printed.
        final Runnable print = new Runnable() {

            @Override
            public void run() {
                UIUtilities.checkEDT();
                switchToMode(ViewMode.BROWSE);
                validate();
                repaint();
                doPrint(printType);
            }
        };

        UIUtilities.invokeInAwtOrLater(new Runnable() {

            @Override
            public void run() {
                invokeAfterQueryFinished(print, NbBundle.getMessage(AbstractViewTopComponent.class,
                        "MSG_Print"));
            }
        });
    }

    private void invokeAfterQueryFinished(final Runnable runnable, final String actionName) {
        UIUtilities.checkEDT();
        // If a query holds the lock, the wait runs on RP after 100 ms while a modal dialog blocks
        // this thread until the wrapper hides it or the user cancels; otherwise the runnable runs
        // at once.
        if (resultSet.getLockable().isLocked()) {
            final ActionWrapper aw = new ActionWrapper(runnable);
            final RequestProcessor.Task waitTask = RP.post(aw, 100);
            final ActionListener listener = new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    aw.cancel();
                    waitTask.cancel();
                }
            };
            final JLabel label = new JLabel(NbBundle.getMessage(AbstractViewTopComponent.class,
                    "MSG_QueryInProgress"), UIManager.getIcon("OptionPane.informationIcon"),
                    JLabel.LEFT);
            label.setBorder(new EmptyBorder(12, 12, 11, 11));
            final DialogDescriptor dd = new DialogDescriptor(label, actionName, true,
                    new Object[]{NbBundle.getMessage(AbstractViewTopComponent.class,
                            "LBL_CancelAction", actionName)}, null, DialogDescriptor.DEFAULT_ALIGN,
                    null, listener);
            waitDialog = DialogDisplayer.getDefault().createDialog(dd);
            waitDialog.pack();
            waitDialog.setVisible(true);
            waitDialog = null;
        } else {
            runnable.run();
        }
    }

    /**
     * doPrint() does the actual printing. Requires the EDT.
     */
    protected abstract void doPrint(PrintType printType);

    private final class ActionWrapper implements Runnable {

        private final Runnable action;
        private boolean cancel = false;

        private ActionWrapper(final Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Waits on queryLock only while the lock is still held; LockListener's notifyAll wakes
            // it. The action is then posted to the EDT, where it closes the dialog and runs unless
            // cancel was requested.
            synchronized (queryLock) {
                try {
                    if (resultSet.getLockable().isLocked()) {
                        queryLock.wait();
                    }
                } catch (final InterruptedException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (!cancel) {
                            if (waitDialog != null) {
                                waitDialog.setVisible(false);
                                waitDialog.dispose();
                            }
                            action.run();
                        }
                    }
                });
            }
        }

        /**
         * Sets the cancel flag and closes the dialog only while the dialog exists.
         */
        public void cancel() {
            if (waitDialog != null) {
                cancel = true;
                waitDialog.setVisible(false);
                waitDialog.dispose();
            }
        }
    }

    private class QueryCookieImpl implements QueryCookie, Runnable {

        @Override
        public String getName() {
            return view.getName();
        }

        @Override
        public JComponent getQueryPanel() {
            return getQueryPanelInternal().getPanel();
        }

        /**
         * Used as the after-query action of the shared query panel: brings this tab to the front
         * and gives it focus.
         */
        @Override
        public void run() {
            AbstractViewTopComponent.this.open();
            AbstractViewTopComponent.this.requestActive();
            AbstractViewTopComponent.this.requestFocus(false);
        }

        private ExecutableQueryPanel getQueryPanelInternal() {
            // The panel is shared per result set, so this cookie re-registers itself as the
            // after-query action each time the panel is requested.
            final ExecutableQueryPanel eqp = QueryPanelsRegistry.getQP(resultSet);
            eqp.setAfterQueryAction(this);
            return eqp;
        }
    }

    private static final class IJCWidgetCookieImpl implements IJCWidgetCookie {

        private final IJCWidget widget;

        /* default */IJCWidgetCookieImpl(final IJCWidget widget) {
            this.widget = widget;
        }

        @Override
        public IJCWidget getWidget() {
            return widget;
        }
    }

    private static IJCWidgetCookie reuseCookieOrCreate(final Node previousNode,
            final IJCWidget widget) {
        final IJCWidgetCookie cake = previousNode == null ? null : previousNode
                .getCookie(IJCWidgetCookie.class);
        // Keeps the previous node's cookie when it wraps an equal widget, otherwise creates a new
        // one; the entity and vertex-state variants below follow the same rule.
        return cake != null && cake.getWidget().equals(widget) ? cake
                : new IJCWidgetCookieImpl(widget);
    }

    private static final class EntityCookieImpl implements EntityCookie {

        private final DFEntity entity;

        /* default */EntityCookieImpl(final DFEntity entity) {
            this.entity = entity;
        }

        @Override
        public DFEntity getItem() {
            return entity;
        }
    }

    private static EntityCookie reuseCookieOrCreate(final Node previousNode, final DFEntity entity) {
        final EntityCookie cake = previousNode == null ? null : previousNode
                .getCookie(EntityCookie.class);
        return cake != null && cake.getItem().equals(entity) ? cake : new EntityCookieImpl(entity);
    }

    private static final class VertexStateCookieImpl implements VertexStateCookie {

        private final DFResultSet.VertexState vertexState;

        /* default */VertexStateCookieImpl(final DFResultSet.VertexState vertexState) {
            this.vertexState = vertexState;
        }

        @Override
        public DFResultSet.VertexState getVertexState() {
            return vertexState;
        }

    }

    private static VertexStateCookie reuseCookieOrCreate(final Node previousNode,
            final DFResultSet.VertexState vertexState) {
        final VertexStateCookie cake = previousNode == null ? null
                : previousNode.getCookie(VertexStateCookie.class);
        return cake != null && cake.getVertexState().equals(vertexState) ? cake
                : new VertexStateCookieImpl(vertexState);
    }

    public synchronized static DFViewTCRegistry getViewRegistry() {
        // Lazily creates the static registry under the class lock. Its factory builds a
        // ViewBackgroundRunner for CreateViewInfo requests and throws IllegalStateException for
        // any other kind.
        if (reg == null) {
            final DFItemTCRegistry.FactoryCallback<DFView, AbstractViewTopComponent> callback = new DFItemTCRegistry.FactoryCallback<DFView, AbstractViewTopComponent>() {

                @Override
                public BackgroundRunner getViewFactory(
                        DFItemTCRegistry.CreateInfo<DFView, AbstractViewTopComponent> createInfo,
                        DFEnvironmentRO env) {
                    if (createInfo instanceof DFViewTCRegistry.CreateViewInfo) {
                        return new ViewBackgroundRunner((DFViewTCRegistry.CreateViewInfo) createInfo, env);
                    } else {
                        throw new IllegalStateException("Supposed to be CreateViewInfo");
                    }
                }
            };

            reg = new DFViewTCRegistry(callback, "MSG_openingView");
        }
        return reg;
    }

    protected abstract Scriptable getPreferredScriptable();

    public boolean handleScriptableEvent(ScriptableEvent event) {
        // Forwards the event to the scripting manager, creating one with no hooks on first use.
        return getScriptingEventManager().handleEvent(event);
    }

    protected final synchronized ScriptingEventManager getScriptingEventManager() {
        // Both getters create scripting with an empty hook set if nothing exists yet; because
        // initScripting requires both fields to be null, a subclass with stored hooks must call
        // initScripting before either getter.
        if (this.scriptingEventManager == null) {
            initScripting(Collections.<ScriptHook> emptySet());
        }
        return scriptingEventManager;
    }

    protected final synchronized ViewScriptablesProvider getScriptablesProvider() {
        if (scriptablesProvider == null) {
            initScripting(Collections.<ScriptHook> emptySet());
        }
        return scriptablesProvider;
    }

    protected final synchronized void initScripting(final Iterable<ScriptHook> scriptHooks) {
        // Requires a bound view and an ScriptingEventManagerFactory in the default Lookup. Hook
        // changes made in CODE mode mark the form modified, or throw CannotEditScriptException
        // when access controls forbid editing scripts for this schema.
        Preconditions.checkState(scriptingEventManager == null, "scriptingEventManager should be null");
        Preconditions.checkState(scriptablesProvider == null, "scriptablesProvider should be null");
        ScriptingEventManagerFactory factory = Lookup.getDefault().lookup(
                ScriptingEventManagerFactory.class);
        scriptingEventManager = factory.newManager(scriptHooks, getView().getName(),
                ScriptContext.defaultFor(getView()));
        scriptingEventManager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("scriptHooks")
                        && getMode() == ViewMode.CODE) {
                    if (!AccessControls.canCreateOrEditScripts(getSchema())) {
                        throw new CannotEditScriptException();
                    } else {
                        markAsModified();
                    }
                }

            }
        });
        scriptablesProvider = new ViewScriptablesProvider();
        scriptingEventManager.setScriptablesProvider(scriptablesProvider);
    }

    protected static final Iterable<ScriptHook> getScriptHooks(View view) {
        // The default hook gets a null scriptable id; the others keep their map keys as ids.
        Set<ScriptHook> result = new HashSet<ScriptHook>();
        if (view.getDefaultScriptHooks() != null) {
            result.add(new ScriptHook(null, view.getDefaultScriptHooks()));
        }
        for (Map.Entry<String, String> hook : view.getScriptHooks().entrySet()) {
            result.add(new ScriptHook(hook.getKey(), hook.getValue()));
        }
        return result;
    }

    protected final synchronized JComponent getCodeMainComponent() {
        // Built once from the scripting manager and reused on later calls.
        if (this.codeMainComponent == null) {
            this.codeMainComponent = getScriptingEventManager().getUIRepresentation();
        }
        return this.codeMainComponent;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + myId + "]";
    }

    protected final class ViewScriptablesProvider extends ScriptablesProvider {

        public Iterable<? extends Scriptable> getScriptables() {
            // Widget scriptables come first in widget order, with duplicates dropped by the linked
            // set, then the form scriptable, then a DefaultScriptable built over a copy of
            // everything collected so far.
            Set<Scriptable> scriptables = Sets.newLinkedHashSet();
            for (IJCWidget widget : getWidgets()) {
                Scriptable scriptable = widget.getLookup().lookup(Scriptable.class);
                if (scriptable != null) {
                    scriptables.add(scriptable);
                }
            }
            // Last in the list are always the form-related Scriptables
            scriptables.add(formScriptable);
            scriptables.add(new DefaultScriptable(Sets.newHashSet(scriptables)));
            return scriptables;
        }

        public Scriptable getPreferredScriptable() {
            return AbstractViewTopComponent.this.getPreferredScriptable();
        }

        public void fireDesignerHandlesChanged() {
            // Fires a "scriptables" change with null values so listeners re-read the list.
            firePropertyChange("scriptables", null, null);
        }
    }

    private DFSchemaProvider getSchemaProviderFromDataHolder() {
        // Returns null when there is no holder, no data object or no SchemaProviderCookie.
        if (persistentDH == null || persistentDH.getDataObject() == null) {
            return null;
        } else {
            final SchemaProviderCookie cookie = persistentDH
                    .getDataObject().getCookie(SchemaProviderCookie.class);
            if (cookie == null) {
                return null;
            }
            return cookie.getSchemaProvider(false);
        }
    }

    private DFView getViewFromDataHolder() {
        DFView result = null;
        // Returns null while the schema is not loaded or when the persisted data tree or view id
        // is not found.
        final DFSchemaProvider sProvider = getSchemaProviderFromDataHolder();
        if (sProvider != null) {
            final DFSchema schema = sProvider.getState().getSchema();
            if (schema != null) {
                final DFDataTree dt = (DFDataTree) schema.getDataTrees().findItemById(
                        persistentDH.getDataTreeId());
                if (dt != null) {
                    result = (DFView) dt.getViews().findItemById(persistentDH.getViewId());
                }
            }
        }
        return result;
    }
}
