package com.im.ijc.core.api.util;

import static com.im.commons.progress.DFEnvironmentRO.DEV_NULL;

import chemaxon.license.LicenseException;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.View;
import com.chemaxon.ijc.form.api.WidgetContainer;
import com.chemaxon.ijc.form.api.util.WidgetUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.ErrorNotifier;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.BatchUpdater;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.actions.ShowLicenseManagerAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.RelationshipCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.api.ui.SchemaSelector;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.query.exec.SelectViewDialog;
import com.im.ijc.core.selection.SelectionUpdater;
import com.im.ijc.core.ui.DefaultSchemaSelector;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.cookies.InstanceCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Utility class with common functions
 * 
 */
public final class IJCCoreUtils {

    private IJCCoreUtils() {
    }
    private static final Logger LOGGER = Logger.getLogger(IJCCoreUtils.class.getName());
    private static final String PROJECT_TAB_ID_LOGICAL = "SimpleProjectViewTopComponent";
    private static final String DEFAULT_ICON = "com/im/df/resources/icons/entity-standard.gif";
    /**
     * Short date and short time style of the default locale, used for generated list names.
     */
    private static final DateFormat NEW_LIST_NAME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final String PROJECT_URL_PROTOCOL = "project";
    /**
     * Last time, in milliseconds, a missing-license dialog was shown, keyed by product; accessed
     * only while synchronized on the map.
     */
    private static final Map<String, Long> MISSING_LICENCES_MAP = new HashMap<>();
    /**
     * Quiet interval in milliseconds per license product key; 120000 is two minutes.
     */
    private static final long MAX_DELAY_BETWEEN_MISSING_LICENSE = 120000L;
    private static final ExecutorService ES = Executors.newSingleThreadExecutor();

    /**
     * Applies changes made by DFCustomizer in background, shows progress meanwhile and handles any
     * exceptions. Use as
     * <code>applyChangesWithProgress(customizer);</code>.
     *
     * @param customizer customizer with changes to apply asynchronously
     */
    public static void applyChangesWithProgress(final DFCustomizer customizer) {
        String progressName = NbBundle.getMessage(IJCCoreUtils.class, "MSG_setting_changes");
        String errorMsg = NbBundle.getMessage(IJCCoreUtils.class, "EXC_setting_changes");
        applyChangesWithProgress(customizer, progressName, errorMsg);
    }

    /**
     * Applies changes made by DFCustomizer in background, shows progress meanwhile and handles any
     * exceptions.
     *
     * @param customizer customizer with changes to apply asynchronously
     * @param progressName progress name to be displayed
     * @param errorMsg msg to display when error occurs
     */
    public static void applyChangesWithProgress(final DFCustomizer customizer, final String progressName,
            final String errorMsg) {
        // A one-element array so the EDT runnables can share the dialog reference, which is only
        // assigned once the first runnable runs.
        final JDialog[] modalProgressDlg = new JDialog[1];

        // A null lock means the lockable was already locked and the user has been told; no dialog
        // or task is started then.
        DFLock lock = lock(customizer);
        if (lock == null) {
            return;
        }
        final SimpleProgressPanelRW progressPanel = new SimpleProgressPanelRW(lock, progressName + "...", false);

        progressPanel.addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                progressName + "...", null);

        DialogDescriptor dd = new DialogDescriptor(progressPanel, NbBundle.getMessage(IJCCoreUtils.class, "MSG_Please_wait"));
        dd.setModal(true);
        dd.setOptions(new Object[]{});
        // Queued on the EDT before the task is submitted, so the dialog exists before the closing
        // runnable at 227 runs; that runnable is handled by the modal dialog's own event loop
        // while setVisible(true) blocks here.
        SwingUtilities.invokeLater(() -> {
            modalProgressDlg[0] = (JDialog) DialogDisplayer.getDefault().createDialog(dd);
            modalProgressDlg[0].pack();
            modalProgressDlg[0].setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            modalProgressDlg[0].setVisible(true);
        });

        // ES has one thread, so changes from several customizers are applied one at a time, in the
        // order they were submitted.
        ES.submit(new Runnable() {

            @Override
            public void run() {
                final Exception[] exception = new Exception[1];
                try {
                    customizer.applyChanges(progressPanel);
                } catch (Exception exc) {
                    exception[0] = exc;
                } finally {
                    // The feedback is finished and the lock released even when applyChanges
                    // throws; the exception is only kept for the EDT step below.
                    progressPanel.getFeedback().finish();
                    lock.release();
                }

                SwingUtilities.invokeLater(() -> {
                    modalProgressDlg[0].setVisible(false);
                    modalProgressDlg[0].dispose();
                    // On failure the customizer's pending changes are discarded with cancelChanges
                    // after the dialog is closed; on success nothing more is done.
                    if (exception[0] != null) {
                        customizer.cancelChanges();
                        Logger.getLogger(IJCCoreUtils.class.getName()).log(Level.SEVERE, errorMsg, exception[0]);
                        String msg = MessageFormat.format(errorMsg, exception[0].getLocalizedMessage());
                        LOGGER.log(Level.SEVERE, msg, exception[0]);
                    }
                });
            }
        });
    }

    /**
     * Returns null instead of throwing when the customizer's lockable is already locked, after
     * notifying the user.
     */
    private static DFLock lock(DFCustomizer customizer) {
        String msg = NbBundle.getMessage(IJCCoreUtils.class, "MSG_setting_changes");
        try {
            return customizer.getLockable().obtainLock(msg);
        } catch (AlreadyLockedException exc) {
            ErrorNotifier.notifyUser(exc, msg);
            return null;
        }
    }

    /**
     * Creates a new schema selector panel.
     *
     * @param selectOnlyWriteableSchema if true, then only schemas that are writeable will be
     * offered in the selection list
     * @return a newly created panel for selecting a schema
     */
    public static SchemaSelector createSchemaSelector(boolean selectOnlyWriteableSchema) {
        return new DefaultSchemaSelector(selectOnlyWriteableSchema);
    }

    /**
     * Finds an image corresponding to a data framework item.
     *
     * @param item the item indicator image being searched for
     * @param iconType bean icon type constant like
     * <code>BeanInfo.ICON_COLOR_16x16</code>.
     * @return an image indicating the type of item specified
     */
    public static Image getIconResource(DFItem item, int iconType) {
        return getIconResource(item.getClass(), iconType);
    }

    /**
     * Returns indicator image for the gen.ui beans.
     *
     * @param clazz the class of item whose indicator image is being searched for
     * @param iconType bean icon type constant like
     * <code>BeanInfo.ICON_COLOR_16x16</code>, or
     * <code>BeanInfo.ICON_COLOR_32x32</code>.
     * @return an image indicating the type of item specified
     */
    public static Image getIconResource(Class<?> clazz, int iconType) {
        try {
            BeanInfo bi = Introspector.getBeanInfo(clazz);
            Image img = bi.getIcon(iconType);
            if (img != null) {
                return img;
            }
        } catch (IntrospectionException e) {
        }
        // Also used when introspection fails or the bean info gives no icon of the requested type.
        return ImageUtilities.loadImage(DEFAULT_ICON);
    }

    /**
     * Sets a new current selection on a vertex state and fires notification. All displayed vertex
     * states are updated and corresponding data views are scrolled to show the start of the new
     * selection.
     *
     * @param vertexState vertex state on which to set a new current selection
     * @param selection the new current selection
     */
    public static void setNewSelection(final DFResultSet.VertexState vertexState, final SelectionDescription selection) {
        // The selection is applied asynchronously here.
        SelectionUpdater.setNewSelection(vertexState, selection, false);
    }

    /**
     * Sets a new current selection on a vertex state and fires notification.
     *
     * @param vertexState vertex state on which to set a new current selection
     * @param delta selection delta
     */
    public static void setNewSelection(final DFResultSet.VertexState vertexState, final int delta) {
        SelectionUpdater.setNewSelection(vertexState, delta, false);
    }

    /**
     * Sets a new current selection on a vertex state and fires notification.
     *
     * @param vertexState vertex state on which to set a new current selection
     * @param selection the new current selection
     * @param synchronously whether the selection is set synchronously
     */
    @Deprecated
    public static void setNewSelection(final DFResultSet.VertexState vertexState, final SelectionDescription selection,
            final boolean synchronously) {
        SelectionUpdater.setNewSelection(vertexState, selection, synchronously);
    }

    /**
     * Computes associated DFIDs from given selection and vertex state.
     *
     * @param selection selection description to compute associated ids
     * @param vs vertex state from which the selection was selected
     * @return Selected ids in given <code>selection</code>
     */
    public static List<? extends Comparable<?>> getAssociatedIDs(final SelectionDescription selection,
            final VertexState vs) {
        final List<Comparable<?>> selectedIDs = Lists.newArrayList();
        final List<? extends Comparable<?>> ids = vs.getIds();
        // An index at or beyond the number of loaded ids ends the loop; for ids of size 3 and
        // selection {0, 2, 5} the result holds the ids at 0 and 2.
        for (Integer i : selection) {
            if (i >= ids.size()) {
                break;
            }
            selectedIDs.add(ids.get(i));
        }
        return selectedIDs;
    }

    /**
     * <p>
     * Opens and shows the specified view. If nothing is selected and view is not opened yet, then
     * view selection dialog is shown.
     * </p>
     *
     * @param dataTree dataTree of view to be opened
     * @param activatedNodes selected activation nodes
     */
    public static void openView(DFDataTree dataTree, Node[] activatedNodes) {
        // A view is opened directly only when exactly one node is activated and it carries a
        // ViewCookie.
        ViewCookie viewCookie = activatedNodes == null || activatedNodes.length != 1
                ? null : (ViewCookie) activatedNodes[0].getCookie(ViewCookie.class);

        if (viewCookie != null) {
            AbstractViewTopComponent.getViewRegistry().open(viewCookie.getItem());
        } else {
            AbstractViewTopComponent firstActivateTc = SelectViewDialog.getAlreadyOpenedView(dataTree);
            // The user is asked to pick a view only when none is opened yet and the data tree has
            // at least one view.
            if (firstActivateTc == null && !dataTree.getViews().getItems().isEmpty()) {
                DFView view = SelectViewDialog.selectView(dataTree);
                if (view != null) {
                    AbstractViewTopComponent.getViewRegistry().open(view);
                }
            } else if (firstActivateTc != null && !firstActivateTc.isShowing()) {
                firstActivateTc.requestActive();
            }
        }
    }

    /**
     * Set sort for given vertex state. If sort directive contains the fields from multiple vertexes
     * then this sort will be set for appropriate vertex state and cloned sort for all related
     * vertex states will be set. Sorting is a potentially long running operation (with multiple
     * backend callouts) and therefore it is running in background task.
     *
     * @param vertexState vertex state for sorting
     * @param sort sort directive
     * @return
     * <code>Task</code> object for associated background task. Possibly canceled in UI or can be
     * waited for completion.
     */
    public static Task setSort(final VertexState vertexState, final SortDirective sort) {
        Preconditions.checkNotNull(sort, "Sort directive cannot be null");
        Preconditions.checkNotNull(vertexState, "VertexState for sorting cannot be null");

        DFResultSet rs = vertexState.getResultSet();
        final String taskName = org.openide.util.NbBundle.getMessage(IJCCoreUtils.class, "LOCK_VertexSort");

        // Parents are followed upward and children downward only through N-1 or 1-1 relationships,
        // so every related row maps to at most one row of this vertex state.
        final List<? extends VertexState> parentVertices = getParentN1or11VertexStates(vertexState);
        final List<? extends VertexState> childVertices = getChildN1or11VertexStates(vertexState);

        final List<VertexState> vertices = new ArrayList<>();
        vertices.addAll(parentVertices);
        vertices.addAll(childVertices);

        BackgroundRunner runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(rs), taskName, true) {
            @Override
            public void phase1InRequestProcessor() {
                // The requested sort is set on this vertex state as given; related vertex states
                // get trimmed copies below.
                vertexState.setSort(sort, getEnvironment());

                for (VertexState vs : vertices) {
                    List<? extends DFField> availableFields = DFFields.forVertex(vs.getVertex(), true);
                    // sortFields ends up holding the sort fields that are not available on vs, and
                    // those are dropped from its copy of the sort.
                    List<DFField> sortFields = Lists.<DFField>newArrayList(sort.getFields());
                    sortFields.removeAll(availableFields);

                    // Example: a sort on A.x then B.y becomes a sort on A.x alone for a vertex
                    // that only offers the fields of A.
                    SortDirective otherVertexSort = SortDirective.removeFields(sort, sortFields);
                    vs.setSort(otherVertexSort, getEnvironment());
                }
            }
        };
        return runner.start();
    }

    /**
     * Get all parent VS that are connected by relation of N-1 or 1-1 (refer to next parent N-1 or
     * 1-1 relation). Non-N-1/1-1 relationship on the results side will end this method.
     *
     * @param vertexState vertexState for parent search
     * @return parent vertex states for given <code>vertexState</code>
     */
    public static List<? extends VertexState> getParentN1or11VertexStates(final VertexState vertexState) {
        // Nearest parent first; recursion stops at the root, where there is no incoming edge, or
        // at the first edge of another type.
        final ImmutableList.Builder<VertexState> result = ImmutableList.<VertexState>builder();
        final DFDataTree.Vertex vertex = vertexState.getVertex();
        final DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
        if (incomingEdge != null && (incomingEdge.getRelationshipDir().getType() == DFRelationship.Type.MANY_TO_ONE
                || incomingEdge.getRelationshipDir().getType() == DFRelationship.Type.ONE_TO_ONE)) {
            final DFDataTree.Vertex parentVertex = incomingEdge.getOrigin();
            final VertexState parentVertexState = vertexState.getResultSet().getVertexState(parentVertex);
            result.add(parentVertexState);
            result.addAll(getParentN1or11VertexStates(parentVertexState));
        }
        return result.build();
    }

    /**
     * Depth-first: each qualifying child is followed by its own qualifying descendants before the
     * next sibling.
     */
    private static List<? extends VertexState> getChildN1or11VertexStates(final VertexState vertexState) {
        final ImmutableList.Builder<VertexState> result = ImmutableList.<VertexState>builder();
        final DFDataTree.Vertex vertex = vertexState.getVertex();
        final List<DFDataTree.Edge> outgoingEdges = vertex.getEdges();
        for (DFDataTree.Edge outgoingEdge : outgoingEdges) {
            if (outgoingEdge.getRelationshipDir().getType() == DFRelationship.Type.MANY_TO_ONE
                    || outgoingEdge.getRelationshipDir().getType() == DFRelationship.Type.ONE_TO_ONE) {
                final DFDataTree.Vertex childVertex = outgoingEdge.getDestination();
                final VertexState childVertexState = vertexState.getResultSet().getVertexState(childVertex);
                result.add(childVertexState);
                result.addAll(getChildN1or11VertexStates(childVertexState));
            }
        }
        return result.build();
    }

    /**
     * Finds path to the currently selected project.
     *
     * @return
     * <code>String</code> with path to the selected project
     */
    public static String findSelectedProjectPath() {
        // A project must be selected; its directory path is returned as given by the file object.
        Project prj = ProjectUtils.getDefault().getSelectedProject();
        return prj.getProjectDirectory().getPath();
    }

    /**
     * Finds path to the project owning the given schema.
     *
     * @param schema schema whose project is searched for
     * @return
     * <code>String</code> with path to the project of <code>schema</code>
     */
    public static String findProjectPath(final DFSchema schema) {
        // The schema must have a SchemaProviderCookie whose primary file belongs to a project.
        SchemaProviderCookie cookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        Project prj = org.netbeans.api.project.FileOwnerQuery.getOwner(cookie.getDataObject().getPrimaryFile());
        return prj.getProjectDirectory().getPath();
    }

    /**
     * Deletes data from Rows API using selection in Rows API.
     *
     * @param widgetCookie widget cookie
     * @param delOrCut true for delete, false for cut action
     */
    public static void deleteDataFromSelection(final IJCWidgetCookie widgetCookie, final boolean delOrCut) {
        deleteDataFromSelection(widgetCookie.getWidget(), delOrCut);
    }

    /**
     * Deletes data from Rows API using selection in Rows API.
     *
     * @param widget widget
     * @param delOrCut true for delete, false for cut action
     */
    public static void deleteDataFromSelection(final IJCWidget widget, final boolean delOrCut) {
        // "Deleting" writes null into every selected field of the selected rows; rows themselves
        // are never removed.
        final List<DFField> fields = computeFields(widget, false, true);

        final VertexState vs = fields.isEmpty() ? null : widget.getVertexState(fields.get(0));
        // Nothing can be done when no fields are selected or the first field has no vertex state
        // in this widget.
        if (vs == null) {
            Dialogs.showInfo(NbBundle.getMessage(IJCCoreUtils.class, "MSG_CannotDeleteData"));
            return;
        }
        final IJCWidget.EventManager em = (widget instanceof IJCWidget.EventManager)
                ? (IJCWidget.EventManager) widget : null;
        // A true result from handleBeforeEdit vetoes the edit, and nothing is changed.
        if (em != null && em.handleBeforeEdit()) {
            return;
        }
        final DFEntity entity = fields.get(0).getEntity();
        final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        final SelectionDescription sel = vs.getSelection();

        // Only delete asks for confirmation; cut proceeds straight to clearing the values.
        if (delOrCut) {
            JButton deleteButton = new JButton(NbBundle.getMessage(IJCCoreUtils.class, "LBL_Delete"));

            final String titleKey;
            final String msgKey;
            // The message wording depends on whether one field, one row, both or neither is
            // affected, for example one field and five rows gives the SingleField text.
            if (fields.size() == 1 && sel.getSelectedRowsCount() == 1) {
                titleKey = "TITLE_delSelData_SingleValue";
                msgKey = "MSG_delSelData_SingleValue";
            } else if (fields.size() == 1) {
                titleKey = "TITLE_delSelData_SingleField";
                msgKey = "MSG_delSelData_SingleField";
            } else if (sel.getSelectedRowsCount() == 1) {
                titleKey = "TITLE_delSelData_SingleRow";
                msgKey = "MSG_delSelData_SingleRow";
            } else {
                titleKey = "TITLE_delSelData_Any";
                msgKey = "MSG_delSelData_Any";
            }

            final String title = NbBundle.getMessage(IJCCoreUtils.class, titleKey);
            // Message arguments: {0} selected row count, {1} field count, {2} name of the first
            // field, {3} id of the first selected row.
            final Object[] params = new Object[]{
                sel.getSelectedRowsCount(),
                fields.size(),
                fields.get(0).getName(),
                vs.getIdAt(sel.getMinSelectionIndex())};

            final String msg = NbBundle.getMessage(IJCCoreUtils.class, msgKey, params);
            final NotifyDescriptor dd = new NotifyDescriptor.Confirmation(msg, title);
            dd.setOptions(new Object[]{deleteButton, DialogDescriptor.CANCEL_OPTION});
            dd.setValue(deleteButton);
            if (DialogDisplayer.getDefault().notify(dd) != deleteButton) {
                if (em != null) {
                    em.handleAfterEdit();
                }
                return;
            }
        }
        final Map<String, Object> data = new HashMap<String, Object>();
        for (DFField f : fields) {
            data.put(f.getId(), null);
        }

        final String reason = NbBundle.getMessage(IJCCoreUtils.class,
                delOrCut ? "MSG_DeleteTaskNameDel" : "MSG_DeleteTaskNameCut");
        // The vertex state lock is taken here, outside the background task, and is released in
        // phase1Finally, or right away below if the task never starts.
        final DFLock vsLock = DIFUtilities.getLockable(vs).obtainLock(reason);
        final DFLockable edpLockable = DIFUtilities.getLockable(edp);
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(edpLockable, reason, true) {

            @Override
            public void phase1InRequestProcessor() {
                DFEnvironmentRW env = getEnvironment();
                DFUndoManager undoManager = widget.getView().getUndoManager();

                // When every row of the entity is selected, a single update for all ids replaces
                // the row-by-row batch.
                if (sel.getSelectedRowsCount() == edp.getRowCount(env)) {
                    try {
                        undoManager.startComplexUndo(reason, edpLockable, env.getLock());
                        final DFUpdateDescription updateDescr = DFUpdateDescription.createForAllIds(edp.getEntity(), data);
                        final DFUpdateResult result = edp.update(Collections.singletonList(updateDescr), undoManager, reason, env).get(updateDescr);
                        if (!result.isSuccessful()) {
                            final String msgKey = delOrCut ? "MSG_DeletingDataFailedDel" : "MSG_DeletingDataFailedCut";
                            throw new RuntimeException(NbBundle.getMessage(IJCCoreUtils.class, msgKey),
                                    result.getException());
                        }
                    } finally {
                        // The complex undo is closed even when the update fails, so the undo
                        // manager is not left open.
                        undoManager.stopComplexUndo(edpLockable);
                    }
                } else {
                    final BatchUpdater updater = new BatchUpdater(edp, env, undoManager, reason, sel, 1) {

                        @Override
                        public DFUpdateDescription createUpdate(final int index) {
                            return DFUpdateDescription.create(entity, vs.getIdAt(index), data);
                        }

                        @Override
                        public String getProgressMessage(int counter, int total) {
                            return NbBundle.getMessage(IJCCoreUtils.class, "MSG_DeletingSelectionProgress",
                                    counter, total);
                        }

                        @Override
                        public String getSummaryMessage(BatchUpdater.StopReason reason, int progressCounter,
                                int totalCount, int failuresCount) {
                            final String key;
                            switch (reason) {
                                case CANCELLED:
                                    key = delOrCut ? "MSG_DeleteCancelledDel" : "MSG_DeleteCancelledCut";
                                    break;
                                case NORMALLY_FINISHED:
                                    key = delOrCut ? "MSG_DeleteFinishedDel" : "MSG_DeleteFinishedCut";
                                    break;
                                case TOO_MANY_ERRORS:
                                    key = delOrCut ? "MSG_DeleteStoppedTooManyErrorsDel" : "MSG_DeleteStoppedTooManyErrorsCut";
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown reason: " + reason);
                            }
                            return NbBundle.getMessage(IJCCoreUtils.class, key, progressCounter, totalCount, failuresCount);
                        }
                    };
                    updater.run();

                    // Only the exception of the first failure is rethrown; the other failures are
                    // not reported here.
                    if (updater.hasFailures()) {
                        Collection<DFUpdateResult> failures = updater.getUpdateFailures().values();
                        java.lang.Exception exc = failures.iterator().next().getException();
                        final String msgKey = delOrCut ? "MSG_DeletingDataFailedDel" : "MSG_DeletingDataFailedCut";
                        throw new RuntimeException(NbBundle.getMessage(IJCCoreUtils.class, msgKey), exc);
                    }
                }
            }

            @Override
            public boolean phase1Cancelled(CancelException exc) {
                return false; // prevents from displaying message
            }

            @Override
            public void phase1Finally() {
                super.phase1Finally();
                if (vsLock != null) {
                    vsLock.release();
                }
            }

            @Override
            public void phase2InAWT() {
                // Pairs with handleBeforeEdit above, and runs on the EDT after the background
                // phase.
                if (em != null) {
                    em.handleAfterEdit();
                }
            }
        };
        // A null task means the runner did not start, so phase1Finally will not run to release the
        // lock.
        if (runner.start() == null) {
            vsLock.release();
        }
    }

    /**
     * Finds one selected vertex, if only one is selected.
     *
     * @param widgetCookie widget cookie
     * @return the
     * <code>VertexState</code> of the currently selected interesting element in the Rows API.
     */
    @Deprecated
    public static VertexState computeCommonVS(final IJCWidgetCookie widgetCookie) {
        return computeCommonVS(widgetCookie.getWidget());
    }

    /**
     * Returns the vertex state of the widget.
     *
     * @param widget widget
     * @return the
     * <code>VertexState</code> of the widget
     */
    @Deprecated
    public static VertexState computeCommonVS(final IJCWidget widget) {
        return widget.getVertexState();
    }

    /**
     * Finds common AbstractViewTopComponent from given nodes.
     *
     * @param nodes nodes to find AbstractViewTopComponent
     * @return
     * <code>AbstractViewTopComponent</code> if found nodes are all using the same TC, null
     * otherwise
     */
    public static AbstractViewTopComponent findTopComponent(Node[] nodes) {
        // Both a null and an empty array give null; nodes must share the very same instance,
        // compared by identity.
        if (nodes == null) {
            return null;
        }

        AbstractViewTopComponent avtc = null;
        for (Node n : nodes) {
            AbstractViewTopComponent current = n.getLookup().lookup(AbstractViewTopComponent.class);
            if (current == null) {
                return null;
            }
            if (avtc == null) {
                // first one
                avtc = current;
            } else if (avtc != current) {
                // not matching
                return null;
            }
        }
        return avtc;
    }

    /**
     * Finds common VertexState from given nodes.
     *
     * @param nodes nodes to find VertexState
     * @return
     * <code>VertexState</code> if found nodes are all using the same vertex state, null otherwise
     */
    public static VertexState findVertexState(Node[] nodes) {
        // Same rule as findTopComponent: null or empty input, a node without a vertex state, or
        // two different instances all give null.
        if (nodes == null) {
            return null;
        }

        VertexState vertexState = null;
        for (Node n : nodes) {
            VertexState current = findVertexState(n);
            if (current == null) {
                return null;
            }
            if (vertexState == null) {
                // first one
                vertexState = current;
            } else if (vertexState != current) {
                // not matching
                return null;
            }
        }
        return vertexState;
    }

    /**
     * Finds common VertexState from given node.
     *
     * @param n node to find VertexState
     * @return
     * <code>VertexState</code> if found node is using vertex state
     */
    private static VertexState findVertexState(Node n) {
        // A VertexStateCookie is preferred over the vertex state of a widget cookie.
        VertexStateCookie vsc = n.getCookie(VertexStateCookie.class);
        if (vsc != null) {
            return vsc.getVertexState();
        }

        IJCWidgetCookie wc = n.getCookie(IJCWidgetCookie.class);
        if (wc != null) {
            return wc.getWidget().getVertexState();
        }
        return null;
    }

    /**
     * Finds all fields bound to or selected in this widget.
     *
     * @param widget widget
     * @param bindOrSelected boolean to take fields from selection or bound
     * @param onlyIfAllInOneEntity if true, an empty list is returned when the widget has no
     * vertex state
     * @return fields for specified
     * <code>widget</code>
     */
    public static List<DFField> computeFields(final IJCWidget widget, final boolean bindOrSelected,
            final boolean onlyIfAllInOneEntity) {
        // The LinkedHashSet drops duplicate fields and keeps the order they were first seen in.
        final Set<DFField> set = new LinkedHashSet<>();

        // With onlyIfAllInOneEntity false the fields are returned whether or not the widget has a
        // vertex state.
        if (!onlyIfAllInOneEntity || widget.getVertexState() != null) {
            set.addAll(bindOrSelected ? widget.getBoundFields() : widget.getSelectedFields());
        }
        return new ArrayList<>(set);
    }

    /**
     * Finds out if an item can be shared with some users (saved in a file).
     *
     * @param view view whose sharing privileges must all be granted to the item
     * @param item item to be saved
     * @return if it can be shared
     */
    public static boolean isItemSharable(final DFView view, final DFItem item) {
        final DFSharedObjectCapability viewSOC = DIFUtilities.findCapability(view, DFSharedObjectCapability.class);
        final DFSharedObjectCapability itemSOC = DIFUtilities.findCapability(item, DFSharedObjectCapability.class);

        // Items or views without sharing support impose no restriction.
        if (itemSOC == null || viewSOC == null) {
            return true;
        }

        final DFSharing itemSharing = itemSOC.getSharing(DEV_NULL);
        final DFSharing viewSharing = viewSOC.getSharing(DEV_NULL);

        // Every privilege granted to the view must also be granted to the item; a view with no
        // privileges always passes.
        return Iterables.all(viewSharing.getPrivileges(), new Predicate<GrantedSharingPrivilege>() {
            @Override
            public boolean apply(GrantedSharingPrivilege t) {
                return itemSharing.getPrivileges().contains(t);
            }
        });
    }

    /**
     * Finds out if a view can be shared with some users (saved in a file).
     *
     * @param view view to be checked
     * @param newSharing new Sharing privileges
     * @return if it can be shared
     */
    public static boolean isViewSharable(final DFView view, final DFSharing newSharing) {
        final Set<FieldReference> fields = findUsedFields(view);

        for (final FieldReference fldRef : fields) {
            // Used fields are looked up among the fields of the data tree's root vertex.
            final DFField fld = DFItems.findItemById(
                    DFFields.forVertex(view.getDataTree().getRootVertex()), fldRef.getFieldId());

            final DFSharedObjectCapability cap = DIFUtilities.findCapability(fld, DFSharedObjectCapability.class);
            // Fields without sharing support are skipped; one field lacking any of the new
            // privileges makes the view not sharable.
            if (cap != null) {
                final DFSharing sharing = cap.getSharing(DEV_NULL);

                if (!Iterables.all(newSharing.getPrivileges(), new Predicate<GrantedSharingPrivilege>() {
                    @Override
                    public boolean apply(GrantedSharingPrivilege t) {
                        return sharing.getPrivileges().contains(t);
                    }
                })) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Finds out all field which are used in view (eg. in forms, lists etc.)
     *
     * @param view view to be loaded
     * @return set of fields
     */
    public static Set<FieldReference> findUsedFields(final DFView view) {
        final Set<FieldReference> fields = new LinkedHashSet<>();
        final String content = view.getItemContent().getConfiguration();
        // An empty configuration gives an empty set; a view that fails to load is logged and also
        // gives an empty set.
        if (!content.isEmpty()) {
            try {
                WidgetContainer container = View.load(content);
                fields.addAll(WidgetUtils.findUsedFields(container));
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Cannot load view " + view.getName(), ex);
            }
        }
        return fields;
    }

    /**
     * Adds the sharing privileges of the view to the given items.
     *
     * @param view view for settings sharing
     * @param flds items to which the view's sharing privileges should be added
     */
    public static void fixSharing(final DFView view, List<? extends DFItem> flds) {
        final DFSharedObjectOwnerCapability viewCap = DIFUtilities.findCapability(view, DFSharedObjectOwnerCapability.class);

        if (viewCap != null) {
            // Each item is updated by its own background task; the method returns before these
            // tasks finish.
            for (final DFItem dFField : flds) {
                final DFSharedObjectOwnerCapability itemCap = DIFUtilities.findCapability(dFField, DFSharedObjectOwnerCapability.class);

                if (itemCap != null) {
                    final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(
                            dFField), "msg", false) {
                        @Override
                        public void phase1InRequestProcessor() {
                            DFSharing viewSh = viewCap.getSharing(DEV_NULL);
                            DFSharing itemSh = itemCap.getSharing(DEV_NULL);

                            // The item's privileges are kept and the view's privileges are added
                            // to them; nothing is removed.
                            HashSet<GrantedSharingPrivilege> privileges = new HashSet<>(itemSh.getPrivileges());

                            for (GrantedSharingPrivilege priv : viewSh.getPrivileges()) {
                                if (!privileges.contains(priv)) {
                                    privileges.add(priv);
                                }
                            }
                            itemCap.setSharing(new DFSharing(privileges), getEnvironment());
                        }
                    };
                    runner.start();
                }
            }
        }
    }

    /**
     * Computes dimension of given text component
     *
     * @param comp text component
     * @return
     * <code>Dimension</code> of given <code>comp</code>
     */
    public static Dimension computeTextComponentSize(JTextComponent comp) {
        final String msg = comp.getText();

        final Dimension result;
        if (msg != null && !msg.isEmpty()) {

            final Font font = comp.getFont();
            final FontMetrics fm = comp.getFontMetrics(font);

            final Rectangle rect = SwingUtilities.calculateInnerArea(comp, new Rectangle());
            // A zero width means the component has not been laid out yet, so its preferred size is
            // used instead.
            if (rect.width <= 0) {
                result = comp.getPreferredSize();
            } else {
                final int lineWidth = SwingUtilities.computeStringWidth(fm, msg);
                final int lineHeight = fm.getHeight();
                // The text is measured as one run and split evenly: 450 px of text in a 200 px
                // area gives ceil(2.25) = 3 lines, or 48 px at a 16 px line height.
                final int height = (int) (lineHeight * Math.ceil((double) lineWidth / rect.width));

                result = new Dimension(rect.width, height);
            }
        } else {
            // Null or empty text gives a zero size.
            result = new Dimension(0, 0);
        }
        return result;
    }

    /**
     * Finds all fields bound to or selected in the widget of the cookie.
     *
     * @param widgetCookie widget cookie
     * @param bindOrSelected boolean to take fields from selection or bound
     * @param onlyIfAllInOneEntity if true, an empty list is returned when the widget has no
     * vertex state
     * @return fields for specified
     * <code>widgetCookie</code>
     */
    @Deprecated
    public static List<DFField> computeFields(final IJCWidgetCookie widgetCookie,
            final boolean bindOrSelected, final boolean onlyIfAllInOneEntity) {
        return computeFields(widgetCookie.getWidget(), bindOrSelected, onlyIfAllInOneEntity);
    }

    /**
     * Close all opened views of given <code>dataTrees</code>.
     *
     * @param dataTrees data trees
     */
    public static void closeOpenedViews(final Iterable<? extends DFDataTree> dataTrees) {
        // Must be called on the EDT, since top components are closed directly.
        UIUtilities.checkEDT();

        DFItemTCRegistry<DFView, AbstractViewTopComponent> registry
                = AbstractViewTopComponent.getViewRegistry();

        for (DFDataTree dataTree : dataTrees) {
            for (final DFView view : dataTree.getViews().getItems()) {
                AbstractViewTopComponent tc = registry.getIfOpened(view);
                if (tc != null) {
                    tc.close();
                }
            }
        }
    }

    /**
     * Finds all entities from activated nodes.
     *
     * @param activatedNodes activated nodes
     * @return list of all entities
     */
    public static List<DFEntity> findEntities(Node[] activatedNodes) {
        List<DFEntity> entities = new ArrayList<>();
        // Nodes without an entity cookie, or whose cookie holds no entity, are skipped.
        for (int i = 0; i < activatedNodes.length; i++) {
            EntityCookie ec = (EntityCookie) activatedNodes[i].getCookie(EntityCookie.class);
            if (ec == null || ec.getItem() == null) {
                continue;
            }
            entities.add(ec.getItem());
        }
        return entities;
    }

    /**
     * Finds all relationships from activated nodes.
     *
     * @param activatedNodes activated nodes
     * @return list of all relationships
     */
    public static List<DFRelationship> findRelationships(Node[] activatedNodes) {
        List<DFRelationship> relationships = new ArrayList<>();
        for (int i = 0; i < activatedNodes.length; i++) {
            // Every node must carry a RelationshipCookie; the cookie is used without a null check.
            RelationshipCookie ec = (RelationshipCookie) activatedNodes[i].getCookie(RelationshipCookie.class);
            relationships.add(ec.getRelationship());
        }
        return relationships;
    }

    /**
     * Default implementation to find exception annotation if no such annotation is found then
     * default exception annotation is added
     *
     * @param t exception to annotate
     * @param localizedMessage default annotation to set
     */
    public static void annotateException(Throwable t, String localizedMessage) {
        ErrorManager em = ErrorManager.getDefault();

        ErrorManager.Annotation[] ann = em.findAnnotations(t);

        boolean needToAnnotate = true;
        // The default message is added only when no existing annotation has a non-empty localized
        // message.
        if (ann != null && ann.length > 0) {
            for (int i = 0; i < ann.length; i++) {
                String glm = ann[i].getLocalizedMessage();
                if (glm != null && glm.length() != 0) {
                    needToAnnotate = false;
                }
            }
        }
        if (needToAnnotate) {
            em.annotate(t, localizedMessage);
        }
        // The exception is always notified, whether or not it was annotated here.
        em.notify(t);
    }

    /**
     * Finds all fields from activated nodes.
     *
     * @param activatedNodes activated nodes
     * @return list of all fields
     */
    public static List<DFField> findFields(Node[] activatedNodes) {
        List<DFField> fields = new ArrayList<>();
        for (int i = 0; i < activatedNodes.length; i++) {
            FieldCookie fc = (FieldCookie) activatedNodes[i].getCookie(FieldCookie.class);
            // All or nothing: one node without a FieldCookie gives an empty list, not a partial
            // one.
            if (fc == null) {
                return Collections.emptyList();
            }
            fields.add(fc.getItem());
        }
        return fields;
    }

    /**
     * Finds all result sets which references entity.
     *
     * @param entity entity to find all references result sets
     * @return List of all result sets referencing entity
     */
    public static List<DFResultSet> findActiveResultSetsFor(DFEntity entity) {
        //find data trees that use this entity
        List<DFDataTree.Vertex> vertexes = DIFUtilities.findUsagesInDataTrees(entity);
        List<DFDataTree> dataTrees = new ArrayList<>();
        for (DFDataTree.Vertex v : vertexes) {
            dataTrees.add(v.getDataTree());
        }
        //find results sets for those data trees
        List<DFResultSet> resultSets = new ArrayList<>();
        DFSchemaDataProvider sdp = DFSchemas.find(entity).getDataProvider();
        for (DFDataTree dt : dataTrees) {
            // A data tree without a default result set is left out.
            if (sdp.hasDefaultResultSet(dt)) {
                // Only existing result sets are taken; none is created here.
                DFResultSet rs = sdp.getDefaultResultSet(dt, false, DEV_NULL);
                resultSets.add(rs);
            }
        }
        return resultSets;
    }

    /**
     * Reloads data in result sets for given entity.
     *
     * @param entity entity to find references result sets to reload data
     * @param askUser ask user if reload data
     */
    public static void reloadDataInResultSetsFor(DFEntity entity, boolean askUser) {
        List<DFResultSet> resultSets = findActiveResultSetsFor(entity);
        // With no affected result sets the method returns without asking the user.
        if (resultSets.isEmpty()) {
            return;
        }
        boolean doIt = true;
        if (askUser) {
            JButton reexecButton = new JButton(
                    NbBundle.getMessage(IJCCoreUtils.class, "LBL_ReloadData"));
            JButton ignoreButton = new JButton(
                    NbBundle.getMessage(IJCCoreUtils.class, "LBL_IgnoreChanges"));
            String title = NbBundle.getMessage(IJCCoreUtils.class, "TITLE_ConfirmReexec");
            Iterator<DFResultSet> iter = resultSets.iterator();
            // The list holds at least one entry here, so the first next() cannot fail; names are
            // joined with ", ".
            StringBuilder buf = new StringBuilder(iter.next().getDataTree().getName());
            while (iter.hasNext()) {
                buf.append(", ");
                buf.append(iter.next().getDataTree().getName());
            }
            String msg = NbBundle.getMessage(IJCCoreUtils.class, "MSG_ConfirmReexec", entity.getName(), buf.toString());
            DialogDescriptor dd = new DialogDescriptor(msg, title, true,
                    new Object[]{reexecButton, ignoreButton}, reexecButton, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP,
                    null);
            Object ret = DialogDisplayer.getDefault().notify(dd);
            doIt = ret == reexecButton;
        }

        if (doIt) {
            for (final DFResultSet rs : resultSets) {
                String progressName = NbBundle.getMessage(IJCCoreUtils.class, "MSG_ReloadingData", rs.getDataTree().getName());
                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {
                    @Override
                    public void phase1InRequestProcessor() {
                        // Reloading means setting the last executed query as the working query
                        // again and applying it, one background task per result set.
                        DFTermExpression term = rs.getLastExecutedQuery();
                        rs.setWorkingQuery(term, getEnvironment());
                        rs.applyWorkingQuery(getEnvironment());
                    }
                };
                runner.start();
            }
        }
    }

    /**
     * Selects passed item in Project view if it is open. Does nothing if Project View is closed.
     *
     * @param item item to be selected
     * @param selectIt indicates if item should be just found in projects or selected
     */
    public static void selectInProjects(DFSchema item, boolean selectIt) {
        selectInProjectsImpl(item, selectIt);
    }

    /**
     * Selects passed item in Project view if it is open. Does nothing if Project View is closed.
     *
     * @param item item to be selected
     * @param selectIt indicates if item should be just found in projects or selected
     */
    public static void selectInProjects(DFDataTree item, boolean selectIt) {
        selectInProjectsImpl(item, selectIt);
    }

    /**
     * Selects passed item in Project view if it is open. Does nothing if Project View is closed.
     *
     * @param item item to be selected
     * @param selectIt indicates if item should be just found in projects or selected
     */
    public static void selectInProjects(DFScript item, boolean selectIt) {
        selectInProjectsImpl(item, selectIt);
    }

    /**
     * Selects passed item in Project view if it is open. Does nothing if Project View is closed.
     *
     * @param item item to be selected
     * @param selectIt indicates if item should be just found in projects or selected
     */
    public static void selectInProjects(DFView item, boolean selectIt) {
        selectInProjectsImpl(item, selectIt);
    }

    /**
     * Selects passed item in Project view if it is open. Does nothing if Project View is closed.
     *
     * @param dobj item to be selected
     * @param selectIt indicates if item should be just found in projects or selected
     */
    public static void selectInProjects(DataObject dobj, boolean selectIt) {
        selectInProjectsImpl(dobj, selectIt);
    }

    private static void selectInProjectsImpl(final Object obj, final boolean selectIt) {
        // All lookups in the Project view run later on the EDT; the method itself returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ExplorerManager.Provider ptLogial = findProjectsExplorer();

                if (ptLogial == null) {
                    return;
                }
                Node nodeToSelect = null;
                // Data framework items are found under their schema node; DataObjects are searched
                // for directly among the project nodes.
                if (obj instanceof DFItem) {
                    DFItem item = (DFItem) obj;
                    DFSchema schema = DFSchemas.find(item);
                    Node schemaNode = findSchemaNode(ptLogial, schema);
                    if (schemaNode == null) {
                        return;
                    }
                    nodeToSelect = findItemNode(schemaNode, item);
                } else if (obj instanceof DataObject) {
                    DataObject dobj = (DataObject) obj;
                    nodeToSelect = findNodeForDobjInProjects(ptLogial, dobj);
                }
                if (nodeToSelect != null) {
                    // With selectIt the node is also selected; otherwise the explored context is
                    // only moved to it.
                    if (selectIt) {
                        ptLogial.getExplorerManager().setExploredContext(nodeToSelect, new Node[]{nodeToSelect});
                    } else {
                        ptLogial.getExplorerManager().setExploredContext(nodeToSelect);
                    }
                }
            }
        });
    }

    private static ExplorerManager.Provider findProjectsExplorer() {
        TopComponent tc = WindowManager.getDefault().findTopComponent(PROJECT_TAB_ID_LOGICAL);
        if (tc == null) {
            LOGGER.severe("Project view TC was not found");
        }
        // Null when the Project view is closed or does not provide an explorer manager; callers
        // then do nothing.
        return (tc instanceof ExplorerManager.Provider) ? (ExplorerManager.Provider) tc : null;
    }

    private static Node findSchemaNode(ExplorerManager.Provider ptLogial, DFSchema schema) {
        Node root = ptLogial.getExplorerManager().getRootContext();
        // Only two levels are searched: project nodes and the connection nodes directly under
        // them.
        for (Node projectNode : root.getChildren().getNodes()) {
            if (projectNode.getLookup().lookup(Project.class) != null) {
                for (Node connectionNode : projectNode.getChildren().getNodes()) {
                    SchemaProviderCookie sc = connectionNode.getCookie(SchemaProviderCookie.class);
                    if (sc != null) {
                        DFSchema schemaFromNode = sc.getSchemaProvider(false).getState().getSchema();
                        if (schemaFromNode != null && schemaFromNode.equals(schema)) {
                            return connectionNode;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Node findNodeForDobjInProjects(ExplorerManager.Provider ptLogial, DataObject dobj) {
        Node root = ptLogial.getExplorerManager().getRootContext();
        // getNodes(true) forces lazily created children to be computed, so nodes not expanded yet
        // are found too.
        for (Node projectNode : root.getChildren().getNodes(true)) {
            // Top-level nodes that are not projects are compared themselves; for project nodes
            // only their direct children are compared.
            if (projectNode.getLookup().lookup(Project.class) == null) {
                DataObject dobjCake = projectNode.getCookie(DataObject.class);
                if (dobj.equals(dobjCake)) {
                    return projectNode;
                }
            } else {
                for (Node connectionNode : projectNode.getChildren().getNodes(true)) {
                    DataObject dobjCake = connectionNode.getCookie(DataObject.class);
                    if (dobj.equals(dobjCake)) {
                        return connectionNode;
                    }
                }
            }
        }
        return null;
    }

    private static Node findItemNode(Node schemaNode, DFItem item) {
        if (item instanceof DFSchema) {
            return schemaNode;
        }
        // For a view its data tree is searched first and then the view under it; items other than
        // schema, data tree or view leave dt null and are never found.
        final DFView view = item instanceof DFView ? (DFView) item : null;
        final DFDataTree dt = view != null ? view.getDataTree() : (item instanceof DFDataTree ? (DFDataTree) item : null);

        for (Node dtNode : schemaNode.getChildren().getNodes()) {
            DataTreeCookie dtc = dtNode.getCookie(DataTreeCookie.class);
            if (dtc != null && (dtc.getItem().equals(dt))) {
                if (view == null) {
                    return dtNode;
                } else {
                    for (Node viewNode : dtNode.getChildren().getNodes()) {
                        ViewCookie viewC = viewNode.getCookie(ViewCookie.class);
                        if (viewC != null && viewC.getItem().equals(view)) {
                            return viewNode;
                        }
                    }
                }
                // Once the matching data tree node is found the search ends there, even if the
                // view is not under it.
                return null;
            }
        }
        return null;
    }

    /**
     * Shows the new entity wizard and, once the entity is created, optionally creates a data tree
     * and a view for it in background.
     *
     * @param ijcSchema schema in which the entity is created
     * @param newtypes types offered for the new entity
     * @param createDataTree whether to create a data tree for the new entity
     * @param createView whether to create a view for the new data tree
     * @param extraPanel additional wizard panel, may be null
     * @param size wizard size
     * @return the wizard iterator
     */
    public static NewDFItemWizardIterator<DFEntity> createNewEntityWizard(
            final DFSchema ijcSchema,
            final List<DFNewType<DFEntity>> newtypes,
            final boolean createDataTree,
            final boolean createView,
            final WizardDescriptor.Panel<WizardDescriptor> extraPanel,
            final Dimension size) {
        List<WizardDescriptor.Panel<WizardDescriptor>> panels = Lists.newArrayList();
        if (extraPanel != null) {
            panels.add(extraPanel);
        }
        final NewDFItemWizardIterator<DFEntity> it
                = NewDFItemWizardIterator.showWizard(ijcSchema, newtypes, null, NewDFItemWizardIterator.WizardType.ENTITY,
                        panels, size);

        Task creationTask = it.getCreationTask();
        // Without a creation task no entity is being created, so no data tree or view follows.
        if (creationTask == null) {
            return it;
        }

        creationTask.thenRun(() -> {
            DFEntity en = it.getNewItem();
            // The data tree is created only after the creation task has run and only for an entity
            // that exists and is valid.
            if (createDataTree && en != null && en.isValid()) {
                new UIBackgroundRunnerRW(DIFUtilities.getLockable(ijcSchema),
                        NbBundle.getMessage(IJCCoreUtils.class, "TXT_CreatingDataTree"),
                        false) {

                    @Override
                    public void phase1InRequestProcessor() {
                        DFDataTree newDataTree = DFDataTrees.createDataTree(en, en.getName(),
                                getEnvironment());
                        if (createView) {
                            try {
                                DFViewsUtils.createViewForDataTree(newDataTree, null, getEnvironment());
                            } catch (AlreadyLockedException exc) {
                                LOGGER.log(Level.INFO, "Creating view failed", exc);
                            }

                        }
                    }

                    @Override
                    public void phase1Finally() {
                        // The status message is posted from phase1Finally, so it appears even when
                        // creating the data tree failed.
                        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                                NbBundle.getMessage(IJCCoreUtils.class, "TXT_DataTreeCreated"), null);
                    }
                }.start();
            }
        });
        return it;
    }

    private static final String[] HTML_NAME_UNALLOWED = {"<", ">"};
    private static final String[] HTML_NAME_REPLACEMENT = {"&lt;", "&gt;"};

    /**
     * Formats text with all '<' and '>' chars replaced with HTML formatting.
     *
     * @param text text to format
     * @return
     * <code>String</code> formatted html text for given <code>text</code>
     */
    public static String formatStringForHtmlOutput(String text) {
        String result = text;
        // The two arrays are paired by index; "<" and ">" have no special meaning in a regular
        // expression, so replaceAll replaces them literally, turning "a<b" into "a&lt;b".
        for (int i = 0; i < HTML_NAME_UNALLOWED.length; i++) {
            result = result.replaceAll(HTML_NAME_UNALLOWED[i], HTML_NAME_REPLACEMENT[i]);
        }
        return result;
    }
    /**
     * Characters after which createWrappedText may end a line once the line is near the limit.
     */
    private static final char[] WRAP_CHARS = {' ', '-', '_', '\'', '"',
        '(', ')', '[', ']'};
    private static final int TRY_WRAP_OFFSET = 50;
    private static final int WRAP_OFFSET_PIXEL = 10;

    /**
     * Characters at which text may be wrapped.
     *
     * @return copy of the characters at which text may be wrapped
     */
    public static char[] getBreakChars() {
        // A copy is returned so callers cannot change the shared WRAP_CHARS table.
        return Arrays.copyOf(WRAP_CHARS, WRAP_CHARS.length);
    }

    /**
     * Modifies texts to be wrapped with <code>wrapSymbol</code> nicely and 'reasonably possible' in
     * case that too long words are used (nor possible to wrap in
     * <code>limitInPixel</code> size).
     *
     * @param text text to be wrapped
     * @param wrapSymbol symbol to indicates wrapping place
     * @param limitInPixel maximal size of text string
     * @param fm font metrics used for computations
     * @return Modifies texts to be wrapped with
     * <code>wrapSymbol</code> nicely and 'reasonably possible' in case that too long words are
     * used.
     */
    public static String createWrappedText(String text,
            String wrapSymbol, int limitInPixel, FontMetrics fm) {
        // x0 is the start of the current segment; each segment is measured trimmed, from x0 up to
        // and including the current character.
        int x0 = 0;
        StringBuilder multipleTextAreaBuffer = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int substringWidth = fm.stringWidth(text.substring(x0, i + 1).trim());
            char c = text.charAt(i);

            boolean breakChar = charArrayContains(WRAP_CHARS, c);
            // Example with limitInPixel 300: a wrap character may end a segment once it is wider
            // than 250 px, and any character ends it at 290 px or more.
            boolean inBreakArea = substringWidth > (limitInPixel - TRY_WRAP_OFFSET);
            boolean limitReached = substringWidth >= (limitInPixel - WRAP_OFFSET_PIXEL);
            // A newline always ends a segment; trim drops the newline itself, so it is replaced by
            // wrapSymbol.
            boolean newLineChar = c == '\n';
            if ((breakChar && inBreakArea)
                    || limitReached
                    || newLineChar) {
                // The wrap character stays at the end of the segment it closes, before wrapSymbol.
                multipleTextAreaBuffer.append(text.substring(x0, i + 1).trim()).append(wrapSymbol);
                x0 = i + 1;
            }
        }
        // The remainder after the last break is appended without a trailing wrapSymbol; empty text
        // gives an empty string.
        multipleTextAreaBuffer.append(text.substring(x0, text.length()).trim());
        return multipleTextAreaBuffer.toString();
    }

    /**
     * Determines if the char <code>array</code> contains the char <code>c</code>.
     *
     * @param array an array of char
     * @param c char searching for inside <code>array</code>
     * @return
     * <code>true</code> if <code>array</code> contains <code>c</code>, false otherwise
     */
    private static boolean charArrayContains(final char[] array, final char c) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches mode of all opened topcomponent views in
     * <code>dt</code>.
     *
     * @param dt dt
     * @param viewMode view mode to be swiched to
     */
    public static void switchAllOpenedViewsMode(DFDataTree dt, ViewMode viewMode) {
        DFItemTCRegistry<DFView, AbstractViewTopComponent> registry
                = AbstractViewTopComponent.getViewRegistry();

        for (DFView view : dt.getViews().getItems()) {
            AbstractViewTopComponent tc = registry.getIfOpened(view);
            if (tc != null) {
                // Only top components that list the requested mode are switched; the others keep
                // their current mode.
                for (ViewMode supported : tc.getSupportedModes()) {
                    if (supported == viewMode) {
                        tc.switchToMode(viewMode);
                    }
                }
            }
        }
    }

    /**
     * Gets all values from the
     * <code>expr</code>.
     *
     * @param expr expression
     * @return {@link Object}[]
     */
    public static Object[] getValuesFromExpression(DFTermExpression expr) {
        List<Object> values = new ArrayList<>();
        List<DFTerm> operands = expr.getOperands();
        // Operand 0 is skipped and every later operand must be a value, or the whole call fails; a
        // single operand gives an empty array.
        for (int i = 1; i < operands.size(); i++) {
            final DFTerm term = operands.get(i);
            if (!(term instanceof DFTermValue)) {
                throw new IllegalArgumentException("Unsupported type of query");
            }
            values.add(((DFTermValue) term).getValue());
        }
        return values.toArray();
    }

    /**
     * Tries to find {@link MarvinStructure} in the operand of the
     * <code>expr</code>.
     * If no structure is found an empty structure can be returned.
     *
     * @param expr expr
     * @param returnEmptyStructureInsteadOfNull what to return if no structure
     * found
     * @return the found structure, an empty structure or null
     */
    public static MarvinStructure tryToGetStructureOperand(DFTermExpression expr, boolean returnEmptyStructureInsteadOfNull) {
        List<DFTerm> operands = expr.getOperands();
        MarvinStructure struct = null;

        // Only the second operand is examined for a structure.
        if (operands.size() >= 2) {
            Object operand = operands.get(1);
            if (operand instanceof DFTermValue) {
                Object val = ((DFTermValue) operand).getValue();
                if (val instanceof MarvinStructure) {
                    struct = (MarvinStructure) val;
                }
            }
        }

        // With the flag set the result is never null.
        if (struct == null && returnEmptyStructureInsteadOfNull) {
            struct = new MarvinStructure();
        }

        return struct;
    }

    /**
     * Searches for an {@link org.openide.util.actions.SystemAction} or a
     * {@link javax.swing.Action} in the specified resourceName. If no action is
     * found, null is returned.
     *
     * @param resourceName resourceName path under the layer. It may in the form
     * "a/b/c", in such case it should not start with a slash.
     * @return the action that belongs to
     * <code>resourceName</code> or null
     */
    public static Action findActionFromLayer(String resourceName) {
        FileObject fo = FileUtil.getConfigFile(resourceName);

        // Missing paths, objects without an instance cookie, instances that are not actions, and
        // any failure while creating the instance all give null.
        if (fo == null || !fo.isValid()) {
            return null;
        }
        try {
            DataObject dob = DataObject.find(fo);
            InstanceCookie ic = dob.getCookie(InstanceCookie.class);
            if (ic == null) {
                return null;
            }

            Object instance = ic.instanceCreate();
            if (!(instance instanceof Action)) {
                return null;
            }

            return (Action) instance;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Action not found: {0} - {1}", new Object[]{resourceName, e.getMessage()});
            return null;
        }
    }

    /**
     * Checks if it is {@link LicenseException} and shows dialog with missing
     * license.
     *
     * @param exception exception to be tried
     * @param showEveryTime boolean to show (and log) information every time, or
     * to show/log just if the same license was not shown in some interval.
     * @return true if dialog was shown, false otherwise
     */
    public static boolean showLicenseExpiredDialog(Throwable exception, boolean showEveryTime) {
        // Walks the cause chain until a LicenseException is found; a chain without one ends at
        // null and returns false.
        if (exception == null) {
            return false;
        } else if (exception instanceof LicenseException) {
            final LicenseException licenseException = (LicenseException) exception;
            final String message = licenseException.getMessage();
            // True is returned and the exception logged even when the dialog itself is suppressed
            // by the interval check.
            showLicenseExpiredDialog(licenseException.getProduct(), message, showEveryTime);
            LOGGER.log(Level.INFO, message, exception);
            return true;
        } else {
            return showLicenseExpiredDialog(exception.getCause(), showEveryTime);
        }
    }

    public static boolean showLicenseExpiredDialog(Throwable exception) {
        return showLicenseExpiredDialog(exception, true);
    }

    private static void showLicenseExpiredDialog(final String key, final String msg, boolean showEveryTime) {
        // The map is guarded by its own monitor; the dialog is shown outside the lock, on the EDT.
        synchronized (MISSING_LICENCES_MAP) {
            final Long lastTime = MISSING_LICENCES_MAP.get(key);
            // Unless showEveryTime is set, the same product is shown at most once per 120000 ms,
            // that is two minutes.
            if (!showEveryTime && lastTime != null && lastTime > (System.currentTimeMillis() - MAX_DELAY_BETWEEN_MISSING_LICENSE)) {
                return;
            }
            // The time is recorded only when the dialog is shown, so suppressed repeats do not
            // extend the quiet interval.
            MISSING_LICENCES_MAP.put(key, System.currentTimeMillis());
        }
        UIUtilities.invokeInAwtOrLater(new Runnable() {

            @Override
            public void run() {
                final JButton showLicenseManager = new JButton(NbBundle.getMessage(IJCCoreUtils.class, "IJCCoreUtils.button.Show_License_Manager"));
                final JButton closeButton = new JButton(NbBundle.getMessage(IJCCoreUtils.class, "IJCCoreUtils.button.Close"));
                final NotifyDescriptor nd = new NotifyDescriptor(
                        msg,
                        NbBundle.getMessage(IJCCoreUtils.class, "IJCCoreUtils.msg.missingLicenseTitle"),
                        NotifyDescriptor.DEFAULT_OPTION,
                        NotifyDescriptor.ERROR_MESSAGE,
                        new Object[]{showLicenseManager, closeButton},
                        showLicenseManager);
                if (DialogDisplayer.getDefault().notify(nd) == showLicenseManager) {
                    /*Retrieve and execute the license manager action. */
                    final ShowLicenseManagerAction slma = SystemAction.get(ShowLicenseManagerAction.class);
                    slma.performAction();
                }

            }
        });
    }

    public static String generateNewListName() {
        // Name from the current date and time in the default locale's short style.
        return NEW_LIST_NAME_FORMAT.format(new Date());
    }

    /**
     * Loads actions form the path: IJC/UI/Nodes/{key}
     *
     * @param key key for the node
     * @param addBefore set of Action which should be added before the layer
     * action
     * @param addAfter set of Action which should be added after the layer
     * action
     * @return array of actions, with null entries marking separators
     */
    public static Action[] loadActionsForNode(final String key, Action[] addBefore, Action[] addAfter) {
        final List<Action> actions = new ArrayList<>();

        // addBefore and addAfter must not be null.
        actions.addAll(Arrays.asList(addBefore));

        final Lookup.Template<?> query = new Lookup.Template<>(Object.class);
        final Lookup lookup = Lookups.forPath("IJC/UI/Nodes/" + key);

        final Iterator<?> it = lookup.lookup(query).allInstances().iterator();
        // A null separator is put between addBefore and the layer entries only when the layer has
        // entries.
        if (it.hasNext()) {
            actions.add(null);
        }
        while (it.hasNext()) {
            Object next = it.next();
            // Layer instances that are neither actions nor separators are ignored; a JSeparator
            // becomes a null entry.
            if (next instanceof Action) {
                actions.add((Action) next);
            } else if (next instanceof JSeparator) {
                actions.add(null);
            }
        }
        actions.addAll(Arrays.asList(addAfter));

        return actions.toArray(new Action[actions.size()]);
    }

    /**
     * Finds out if open ijc in java web start or not.
     *
     * @return true if web start, false otherwise
     */
    public static boolean isJavaWebstart() {
        final String platform = System.getProperty("netbeans.home");
        final String netbeansUser = System.getProperty("netbeans.user");
        boolean jnlpInst = false;

        if (netbeansUser != null) {
            final String sep = File.separator;
            final File stdErr = new File(netbeansUser + sep + "var" + sep + "log" + sep + "ws_stderr.log");
            jnlpInst = stdErr.exists();
        }

        // Treated as web start when netbeans.home is not set or when ws_stderr.log exists under
        // the user directory's var/log.
        return platform == null || jnlpInst;
    }

    /**
     * Checks if protocol contains "project://" and replace the url with file url
     * to the currently selected project.
     *
     * @param urif url to be modified
     * @return unmodified url if no project is specified, modified url otherwise
     */
    public static String checkProjectProtocol(String urif) {
        String protocolPref = PROJECT_URL_PROTOCOL + "://";

        if (urif.toLowerCase().startsWith(protocolPref)) {
            urif = "file:///" + findSelectedProjectPath() + "/" + urif.substring(protocolPref.length());
        }
        return urif;
    }

    public static final class PrintUtilities {

        private static PrinterJob printJob;
        private static volatile HashPrintRequestAttributeSet hpras;

        /**
         * Built once on first use with A4, portrait and a fixed job name; later calls return the
         * same shared set.
         */
        public static HashPrintRequestAttributeSet getPrintAttributeSet() {
            if (hpras == null) {
                HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();

                attrs.add(MediaSizeName.ISO_A4);
                attrs.add(OrientationRequested.PORTRAIT);
                JobName jobName = new JobName("Instant JChem", Locale.getDefault());
                attrs.add(jobName);
                hpras = attrs;
            }
            return hpras;
        }

        /**
         * One printer job is created lazily and shared by all callers.
         */
        public static PrinterJob getPrinterJob() {
            if (printJob == null) {
                printJob = PrinterJob.getPrinterJob();
            }
            return printJob;
        }
    }

    @Deprecated
    public static List<? extends Object> convertListValues(DFField sourceField, DFField targetField,
            List<? extends Object> sourceValues, boolean forceValidation, DFEnvironmentRO env) {
        return DIFUtilities.convertListValues(sourceField, targetField, sourceValues, forceValidation, env);
    }

    public static DFNewType<DFList> findNewListNT(DFEntity entity) {
        List<DFNewType<DFList>> newTypes = entity.getLists().getNewTypes();
        // The first new-type with NewList options is returned; when none exists the user sees an
        // error dialog and null is returned.
        for (DFNewType<DFList> nt : newTypes) {
            if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewList) {
                return nt;
            }
        }
        LOGGER.log(Level.INFO, "Unable to find List creator (DFNewType for DFList) for entity: {0}",
                entity.getName());
        Dialogs.showError(NbBundle.getMessage(IJCCoreUtils.class, "MSG_UnableToPerformOperation"));
        return null;
    }

    public static DFNewType<DFQuery> findNewQueryNT(DFDataTree dataTree) {
        List<DFNewType<DFQuery>> newTypes = dataTree.getQueries().getNewTypes();
        // The first new-type with NewQuery options is returned; when none exists the user sees an
        // error dialog and null is returned.
        for (DFNewType<DFQuery> nt : newTypes) {
            if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewQuery) {
                return nt;
            }
        }
        LOGGER.log(Level.INFO, "Unable to find Query creator (DFNewType for DFQuery) for datatree: {0}",
                dataTree.getName());
        Dialogs.showError(NbBundle.getMessage(IJCCoreUtils.class, "MSG_UnableToPerformOperation"));
        return null;
    }

    public static String getNameWithOwner(DFUserItem item, Class<?> sourceClass, String keyOwner, String keyOther) {
        // The name is escaped for HTML; keyOwner receives the name as {0}, while keyOther also
        // receives the owner's username as {1}.
        final String origName = formatStringForHtmlOutput(item.getName());
        if (DIFUtilities.amIOwner(item)) {//owner is me
            return NbBundle.getMessage(sourceClass, keyOwner, origName);
        } else {
            return NbBundle.getMessage(sourceClass, keyOther, origName, DIFUtilities.getOwnerUsername(item));
        }
    }
}
