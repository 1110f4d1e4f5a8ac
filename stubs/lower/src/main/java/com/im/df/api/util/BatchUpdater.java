/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates rows one by one: for each row index asks {@link #createUpdate} for the update and writes
 * it. A row without an update (null) or whose update fails counts as a failure; the run stops when
 * cancelled or when the failures reach the limit.
 */
public abstract class BatchUpdater implements Runnable {

    public enum StopReason {
        NORMALLY_FINISHED, CANCELLED, TOO_MANY_ERRORS
    }

    private final DFEntityDataProvider edp;
    private final DFEnvironmentRW env;
    private final DFUndoManager undoManager;
    private final String undoName;
    private final List<Integer> indexes;
    private final int maxFailures;
    private final Map<DFUpdateDescription, DFUpdateResult> failures = new LinkedHashMap<>();
    private StopReason stopReason;
    private int processedRows;
    private int rowsWithoutUpdate;

    /** Rows from firstIndex to lastIndex (both included), without undo. */
    public BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, int firstIndex, int lastIndex,
            int maxFailures) {
        this(edp, env, null, null, range(firstIndex, lastIndex), maxFailures);
    }

    /** The selected rows, undoable under the given name. */
    public BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, DFUndoManager undoManager,
            String undoName, SelectionDescription selection, int maxFailures) {
        this(edp, env, undoManager, undoName, toList(selection), maxFailures);
    }

    private BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, DFUndoManager undoManager,
            String undoName, List<Integer> indexes, int maxFailures) {
        this.edp = edp;
        this.env = env;
        this.undoManager = undoManager;
        this.undoName = undoName;
        this.indexes = indexes;
        this.maxFailures = maxFailures;
    }

    /** The update of the row at the index, or null to leave the row as it is. */
    public abstract DFUpdateDescription createUpdate(int index);

    public abstract String getProgressMessage(int counter, int total);

    public abstract String getSummaryMessage(StopReason reason, int progressCounter, int totalCount,
            int failuresCount);

    @Override
    public void run() {
        if (undoManager != null) {
            // all rows of the batch are undone at once
            undoManager.startComplexUndo(undoName, edp.getLockable(), env.getLock());
        }
        try {
            runRows();
        } finally {
            if (undoManager != null) {
                undoManager.stopComplexUndo(edp.getLockable());
            }
        }
    }

    private void runRows() {
        DFFeedback feedback = env.getFeedback();
        int total = indexes.size();
        feedback.switchToDeterminate(total);
        stopReason = StopReason.NORMALLY_FINISHED;
        for (int index : indexes) {
            if (feedback.isCancelled()) {
                stopReason = StopReason.CANCELLED;
                break;
            }
            DFUpdateDescription update = createUpdate(index);
            processedRows++;
            if (update == null) {
                rowsWithoutUpdate++;
            } else {
                DFUpdateResult result = edp.update(Collections.singletonList(update), undoManager, undoName, env)
                        .get(update);
                if (result != null && !result.isSuccessful()) {
                    failures.put(update, result);
                }
            }
            feedback.progress(processedRows);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getProgressMessage(processedRows, total), null);
            if (getFailuresCount() >= maxFailures) {
                stopReason = StopReason.TOO_MANY_ERRORS;
                break;
            }
        }
    }

    /** Why the last run stopped; null before a run. */
    public StopReason getStopReason() {
        return stopReason;
    }

    /** The rows looked at so far. */
    public int getProcessedRows() {
        return processedRows;
    }

    /** The rows to update in all. */
    public int getTotalUpdatesCount() {
        return indexes.size();
    }

    /** Rows without an update plus failed updates. */
    public int getFailuresCount() {
        return rowsWithoutUpdate + failures.size();
    }

    /** Whether a written update failed (see {@link #getUpdateFailures}). */
    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    /** The updates that failed, with their results. */
    public Map<DFUpdateDescription, DFUpdateResult> getUpdateFailures() {
        return Collections.unmodifiableMap(failures);
    }

    private static List<Integer> range(int first, int last) {
        List<Integer> l = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            l.add(i);
        }
        return l;
    }

    private static List<Integer> toList(SelectionDescription selection) {
        List<Integer> l = new ArrayList<>();
        for (int i : selection) {
            l.add(i);
        }
        return l;
    }
}
