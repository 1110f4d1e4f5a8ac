/*
 * Deletes the selected rows of a form's result set vertex. performAction copies the selected ids
 * under the result set lock and remembers the id after the last one, so the selection can move
 * there afterwards. It then gives the deprecated onDeleteRows hook and the beforeDelete hook the
 * chance to take over. If neither consumes the event, performActionInternal asks for confirmation
 * and starts a UIBackgroundRunnerRW on the entity data provider's lockable. Rows under a
 * many-to-many edge are unlinked from the master row and optionally deleted; other rows are
 * deleted directly, and a single row under a many-to-one edge triggers follow-up work on the
 * master side.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Akce pro fyzické smazání jednoho/více řádků. Vlastní mazání v databázi se provádí v background
 * thread.
 */
public final class DeleteRowsAction extends AbstractIJCAction {

    /**
     * Caps how many ids firstFewIdsToString lists in the confirmation text.
     */
    private static final int MAX_IDS = 3;

    @Override
    protected boolean enableOnlyInBrowseMode() {
        return true;
    }

    @Override
    public String getName() {
        return getMessage("NAME_Delete_row");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/RowDelete.png";
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        // Ids are fixed here, before any dialog, so later selection changes do not alter what gets
        // deleted.
        final ImmutableList<Comparable<?>> idsToDelete = computeSafeIdsToDelete(vs, findWidget(activatedNodes));

        final boolean joinTableDelete = isJoinTableDelete(vs);
        final AtomicReference<Comparable<?>> nextObj = new AtomicReference<Comparable<?>>();

        // The next id follows the last listed id. Example: a last id at index 4 of 10 rows gives
        // index 5; at index 9, last is 10, which is not below 10, so nextObj stays null and no
        // nextId is sent.
        if (!idsToDelete.isEmpty()) {
            int last = vs.indexOfId(idsToDelete.get(idsToDelete.size() - 1)) + 1;
            nextObj.set(last < vs.getSize() ? vs.getIdAt(last) : null);
        }
        AbstractViewTopComponent form = IJCCoreUtils.findTopComponent(activatedNodes);
        // Throws IllegalStateException when the nodes belong to no view top component; enable
        // tests the same condition.
        Preconditions.checkState(form != null, "form");
        // Hook handlers receive the form, the vertex state, the ids and, only when one exists,
        // nextId.
        final ImmutableMap.Builder<String, Object> eventParams = ImmutableMap.builder();
        eventParams.put("form", form);
        eventParams.put("vertexState", vs);
        eventParams.put("ids", idsToDelete);
        if (nextObj.get() != null) {
            eventParams.put("nextId", nextObj.get());
        }
        // Both hooks always fire, the deprecated one first, because both calls run before either
        // result is tested; if either returns true, the built-in delete is skipped.
        boolean consumedByDeprecatedOnDeleteRowsEvent = handleHookEvent(form, "onDeleteRows", eventParams.build());
        boolean consumedByBeforeDeleteEvent = handleHookEvent(form, "beforeDelete", eventParams.build());
        if (consumedByBeforeDeleteEvent || consumedByDeprecatedOnDeleteRowsEvent) {
            return;
        }

        performActionInternal(joinTableDelete, idsToDelete, vs, nextObj);
    }

    private void performActionInternal(final boolean joinTableDelete, final ImmutableList<Comparable<?>> idsToDelete,
            final DFResultSet.VertexState vs, final AtomicReference<Comparable<?>> nextObj) {
        NotifyDescriptor nd = null;
        // The many-to-many wording differs, but both messages receive the count, up to three ids
        // and the entity name.
        StringBuilder question = new StringBuilder(getMessage(joinTableDelete ? "MSG_delDbRowsDialogDetailM_To_N" : "MSG_delDbRowsDialogSimple",
                idsToDelete.size(), firstFewIdsToString(idsToDelete), vs.getVertex().getEntity().getName()));

        // Only many-to-many deletes get the panel with the join-table choice; the runner below
        // reads that choice after the modal dialog has closed.
        final DeleteRowsMNPanel deleteRowsMNPanel = joinTableDelete ? new DeleteRowsMNPanel(question.toString()) : null;

        String dialogTitle = getMessage("LBL_delRowsDialog");
        if (joinTableDelete) {
            nd = new DialogDescriptor(deleteRowsMNPanel, dialogTitle, true,
                    NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.YES_OPTION, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
            nd.setMessageType(NotifyDescriptor.QUESTION_MESSAGE);
        } else {
            nd = new NotifyDescriptor.Confirmation(question.toString(),
                    dialogTitle, NotifyDescriptor.YES_NO_OPTION);
        }

        Object result = DialogDisplayer.getDefault().notify(nd);


        // Anything but YES, including closing the dialog, ends the action with nothing deleted.
        if (result == NotifyDescriptor.YES_OPTION) {
            UIBackgroundRunnerRW runner = null;
            final DFEntity entity = vs.getVertex().getEntity();
            final DFSchema schema = DFSchemas.find(vs.getVertex().getEntity());
            final DFEntityDataProvider edp = schema.getDataProvider().getEntityDataProvider(entity);
            if (joinTableDelete) {
                DFDataTree.Edge incomingEdge = vs.getVertex().getIncomingEdge();
                final DFResultSet.VertexState vs2 = vs.getResultSet().getVertexState(incomingEdge.getOrigin());
                Comparable<?> masterID;
                // masterID is the single selected row of the origin vertex, and null when that
                // selection is not exactly one row.
                if (vs2.getSelection().isSingleRow()) {
                    masterID = vs2.getIdAt(vs2.getSelection().getMinSelectionIndex());
                } else {
                    masterID = null;
                }
                runner = new UIBackgroundRunnerRW(edp.getLockable(), getMessage("MSG_LockDeleteRows"), true) {
                    @Override
                    public void phase1InRequestProcessor() {
                        DFSchemaDataProvider sdp = schema.getDataProvider();
                        // The link between the master row and each id is removed first; the ids
                        // are passed as a HashSet, so duplicates collapse.
                        sdp.getRelationshipDataProvider(vs.getVertex().getIncomingEdge().getRelationshipDir()).removeRelation(masterID, Sets.
                                newHashSet(idsToDelete), getEnvironment());
                        // With the preselected join-table-only choice the detail rows themselves
                        // are kept; choosing full delete removes them as well.
                        if (!deleteRowsMNPanel.isDeleteFromJoinTable()) {
                            edp.deleteIds(idsToDelete, getEnvironment());
                        }
                        if (nextObj.get() != null) {
                            // indexOfId is evaluated after the deletion, so the selection goes to
                            // the next row's position at that time.
                            IJCCoreUtils.setNewSelection(vs, SelectionDescription.create(vs.indexOfId(nextObj.get())));
                        }
                        String msg = DeleteRowsAction.getMessage("MSG_RowsDeleted", idsToDelete.size());
                        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
                    }
                };
            } else {
                runner = new UIBackgroundRunnerRW(edp.getLockable(), getMessage("MSG_LockDeleteRows"), true) {
                    @Override
                    public void phase1InRequestProcessor() {
                        DFDataTree.Edge incomingEdge = vs.getVertex().getIncomingEdge();
                        // The master-side follow-up applies only to one deleted row under a
                        // many-to-one edge; deleting two or more rows skips it.
                        boolean mTo1Rel = (incomingEdge != null
                                && incomingEdge.getRelationshipDir().getType() == DFRelationship.Type.MANY_TO_ONE
                                && idsToDelete.size() == 1);
                        List<? extends Comparable<?>> ids = null;
                        final DFEntityDataProvider masterEdp = mTo1Rel ? schema.getDataProvider().getEntityDataProvider(incomingEdge.getOrigin().getEntity()) : null;
                        boolean multipleRelations = false;
                        if (mTo1Rel) {
                            DFField srcField = incomingEdge.getRelationshipDir().getSrcField();
                            DFResultSet resultSet = vs.getResultSet();
                            DFResultSet.VertexState masterVertexState = resultSet.getVertexState(incomingEdge.getOrigin());
                            // When the master vertex itself has an incoming edge, no query runs
                            // and the result set is reloaded instead.
                            multipleRelations = incomingEdge.getOrigin().getIncomingEdge() != null;
                            if (!multipleRelations) {
                                DFSchemaDataProvider dp = resultSet.getDataTree().getSchema().getDataProvider();
                                // Looks up the ids whose source field equals the single deleted
                                // id, ordered by the master vertex's sort; this runs before
                                // deleteIds below.
                                DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, srcField, new HashMap<>(), idsToDelete.get(0));

                                ids = dp.queryForIds(resultSet.
                                        getDataTree(), expr,
                                        masterVertexState.getSort(), null, getEnvironment());
                            }
                        }
                        edp.deleteIds(idsToDelete, getEnvironment());
                        // The status message reports the number of ids that were passed to
                        // deleteIds.
                        String msg = DeleteRowsAction.getMessage("MSG_RowsDeleted", idsToDelete.size());
                        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
                        if (nextObj.get() != null) {
                            IJCCoreUtils.setNewSelection(vs, SelectionDescription.create(vs.indexOfId(nextObj.get())));
                        }
                        if (mTo1Rel) {
                            if (!multipleRelations) {
                                // An empty query result starts no follow-up runner.
                                if (!ids.isEmpty()) {
                                    final DFEntityDataProvider finalMasterEdp = masterEdp;
                                    final List<? extends Comparable<?>> finalIds = ids;
                                    UIBackgroundRunnerRW backRunner = new UIBackgroundRunnerRW(masterEdp.getLockable(),
                                            DeleteRowsAction.getMessage("MSG_LockDeleteRows"), false) {
                                        @Override
                                        public void phase1InRequestProcessor() {
                                            // The master ids are deleted only when getData returns
                                            // an empty list for them; the check and the delete run
                                            // in a separate runner on the master provider's
                                            // lockable.
                                            if (finalMasterEdp.getData(finalIds, getEnvironment()).isEmpty()) {
                                                finalMasterEdp.deleteIds(finalIds, getEnvironment());
                                            }
                                        }
                                    };
                                    backRunner.start();
                                }
                            } else {
                                final DFResultSet rs = vs.getResultSet();
                                // This reload runner locks the whole result set rather than the
                                // entity provider.
                                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(),
                                        DeleteRowsAction.getMessage("DeleteRowsAction.msg.Reloading_data"), true) {
                                    @Override
                                    public void phase1InRequestProcessor() {
                                        rs.reload(getEnvironment());
                                    }
                                };
                                runner.start();
                            }
                        }
                    }
                };
            }
            runner.start();


        }
    }

    /**
     * True only for an incoming many-to-many edge; a vertex with no incoming edge gives false.
     */
    private static boolean isJoinTableDelete(DFResultSet.VertexState vs) {
        DFDataTree.Edge incomingEdge = vs.getVertex().getIncomingEdge();
        if (incomingEdge != null) {
            DFRelationship.Type detailTableType = incomingEdge.getRelationshipDir().getType();
            return detailTableType.equals(DFRelationship.Type.MANY_TO_MANY);
        }
        return false;
    }

    /**
     * Example: ids 7, 8, 9, 10 give "7, 8, 9, ...)"; three or fewer ids are joined with no suffix,
     * and an empty list gives an empty string.
     */
    private static String firstFewIdsToString(List<? extends Comparable<?>> idsToDelete) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < Math.min(MAX_IDS, idsToDelete.size()); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(idsToDelete.get(i));
        }
        if (idsToDelete.size() > MAX_IDS) {
            buf.append(", ...)");
        }
        return buf.toString();
    }

    /**
     * The lock is released in finally even if copying fails; ImmutableList.copyOf throws
     * NullPointerException on a null element.
     */
    private static ImmutableList<Comparable<?>> computeSafeIdsToDelete(DFResultSet.VertexState vs, IJCWidget widget) {
        DFLock lock = vs.getResultSet().getLockable().
                obtainLock(getMessage("MSG_LockComputeRowsToDelete"));
        try {
            return ImmutableList.copyOf(getSelectedIds(vs, widget));
        } finally {
            lock.release();
        }
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            final AbstractViewTopComponent form = IJCCoreUtils.findTopComponent(activatedNodes);
            return form != null;
        }
        return false;
    }

    /**
     * Enabled only for an unlocked, valid vertex with a non-empty selection, whose entity allows
     * DELETE edits and whose data provider is not locked forever.
     */
    @Override
    protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
        if (vs != null && !DIFUtilities.getLockable(vs).isLocked() && vs.getVertex().isValid()) {
            if (!getSelection(vs, widget).isEmpty()) {
                DFEntity entity = vs.getVertex().getEntity();

                if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.DELETE)) {
                    return false;
                }

                DFSchema schema = DFSchemas.find(entity);
                DFEntityDataProvider edp = schema.getDataProvider().
                        getEntityDataProvider(entity);

                return !DIFUtilities.getLockable(edp).
                        isLockedForever();
            }
        }
        return false;
    }

    /**
     * Formats a bundle message with positional parameters; being static, it also serves the
     * anonymous runner classes.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(DeleteRowsAction.class, key, params);
    }
}
