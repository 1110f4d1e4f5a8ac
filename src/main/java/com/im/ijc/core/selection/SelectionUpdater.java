/*
 * Queues selection changes per vertex state and applies them on a shared request processor,
 * folding every queued change into one before it is applied. The public setNewSelection overloads
 * wrap a request as a delta move or a fixed selection, fetch or create the updater for that vertex
 * state from a weak-keyed cache, enqueue the unit and schedule the updater's task, then optionally
 * wait for it. The Worker drains the queue, merging each later unit with the result so far, and
 * applies the single outcome inside a read-only environment whose feedback it finishes afterwards.
 */
package com.im.ijc.core.selection;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.SelectionDescription;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * Serializes all selection changing tasks for one specific vertex state and merges
 * the pending ones before they are applied.
 */
public final class SelectionUpdater {
    
    /**
     * Instances come only from the cache loader, one per vertex state.
     */
    private SelectionUpdater(){
        
    }

    private static final Logger LOG = Logger.getLogger(SelectionUpdater.class.getName());

    /**
     * Weak keys make the cache compare vertex states by identity and drop an entry once its vertex
     * state is no longer strongly reachable, so all changes for one vertex state object share one
     * queue and task.
     */
    private static final LoadingCache<VertexState, SelectionUpdater> SELECTION_UPDATERS_CACHE =
            CacheBuilder.newBuilder().weakKeys().
            build(new CacheLoader<VertexState, SelectionUpdater>() {

                @Override
                public SelectionUpdater load(VertexState key) throws Exception {
                    return new SelectionUpdater();
                }
            });
    
    /**
     * Shared by all updaters; a throughput of 4 lets up to four updaters' tasks run at once.
     */
    private static final RequestProcessor RP = new RequestProcessor("SelectionUpdater", 4, false, true);
    
    /**
     * Created in the finished state, so waitFinished returns at once if nothing has been scheduled
     * yet.
     */
    private final RequestProcessor.Task task = RP.create(new Worker(), true);
    
    /**
     * Concurrent because callers add from any thread while the worker polls on a processor thread.
     */
    private final Queue<WorkUnit> queue = new ConcurrentLinkedQueue<>();
    
    private static void setNewSelection(final VertexState vertexState, WorkUnit workUnit, boolean synchronous) {
        if (LOG.isLoggable(Level.FINEST)) {
            // The exception is logged only to record the caller's stack trace at FINEST.
            LOG.log(Level.FINEST, String.format("update: %s,sync: %s", workUnit, synchronous), new Exception("just stack trace"));
        }
        
        SelectionUpdater updater = SELECTION_UPDATERS_CACHE.getUnchecked(vertexState);
        
        updater.addWorkUnit(workUnit);
        
        // Only synchronous callers block; otherwise the change is applied later on a processor
        // thread.
        if (synchronous) {
            updater.waitFinished();
        }
    }
    
    private void addWorkUnit(WorkUnit unit) {
        queue.add(unit);

        // Several units added before the task runs can all be drained by one run; a later run may
        // then find the queue empty, which Worker.run tolerates.
        task.schedule(0);
    }

    private void waitFinished() {
        task.waitFinished();
    }
    
    /**
     * Moves the selection by delta when applied; consecutive deltas are summed before use.
     */
    public static void setNewSelection(final VertexState vertexState,
            final int delta, boolean synchronous) {
        setNewSelection(vertexState, new DeltaUpdate(vertexState, delta), synchronous);
    }

    /**
     * Replaces the selection; any unit still queued before it is discarded at merge time.
     */
    public static void setNewSelection(final VertexState vertexState,
            final SelectionDescription newSelection, boolean synchronous) {
        setNewSelection(vertexState, new FixedUpdate(vertexState, newSelection), synchronous);
    }


    private final class Worker implements Runnable {

        @Override
        public void run() {
            if (queue.isEmpty()) {
                //the queue may already have been drained by a previous run
                return;
            }
            DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(
                    NbBundle.getMessage(SelectionUpdater.class, "LOCK_VertexSelectionChange"), true);
            // The feedback is finished in the finally block so it is closed even when the update
            // throws.
            try {
                doUpdates(env);
            } finally {
                env.getFeedback().finish();
            }
        }

        private void doUpdates(DFEnvironmentRO env) {
            Optional<WorkUnit> workUnit = getMergedWorkUnits();
            if(workUnit.isPresent()){
                workUnit.get().updateSelection(env);
            }
        }

        /**
         * Example: a queue of Delta +2, Delta +3, Fixed S, Delta -1 folds to Delta +5, then Fixed
         * S, then Fixed with S moved by -1, and only that last unit is applied.
         */
        private Optional<WorkUnit> getMergedWorkUnits() {
            WorkUnit current = queue.poll();
            if (current == null) {
                return Optional.absent();
            }

            while (true) {
                WorkUnit next = queue.poll();
                if (next == null) {
                    //cannot be null, checked above
                    return Optional.of(current);
                }
                
                // The later unit decides how to combine, which keeps queue order meaningful: a
                // fixed unit discards everything before it.
                current = next.mergeWithPrevious(current);
                
            }
        }

    }
    
    private static interface WorkUnit {

        void updateSelection(DFEnvironmentRO env);

        WorkUnit mergeWithPrevious(WorkUnit previous);
        
    }
    
    private static final class DeltaUpdate implements WorkUnit {

        private final VertexState vertexState;
        private final int delta;

        DeltaUpdate(VertexState vs, int delta) {
            vertexState = vs;
            this.delta = delta;
        }
        
        @Override
        public void updateSelection(DFEnvironmentRO env) {
            // The delta is resolved against the selection current at apply time, with the vertex
            // state's size passed to the move.
            SelectionDescription newSelection = SelectionDescription.move(vertexState.getSelection(), delta, vertexState.getSize());

            vertexState.setSelection(newSelection, env);
        }

        @Override
        public WorkUnit mergeWithPrevious(WorkUnit previous) {
            if(previous instanceof SelectionUpdater.DeltaUpdate){
                DeltaUpdate previousDelta = (DeltaUpdate)previous; 
                // Holds because every unit in a queue was built for the vertex state that keys its
                // updater.
                Preconditions.checkArgument(previousDelta.vertexState == vertexState, "%s != %s", previousDelta.vertexState, vertexState);
                return new DeltaUpdate(vertexState,  delta + previousDelta.delta);
            }else if(previous instanceof SelectionUpdater.FixedUpdate){
                FixedUpdate previousFixed = (FixedUpdate)previous; 
                Preconditions.checkArgument(previousFixed.vertexState == vertexState, "%s != %s", previousFixed.vertexState, vertexState);
                // A delta after a fixed selection moves that selection, and the result stays fixed
                // so it still overrides older units.
                SelectionDescription newSelection = SelectionDescription.move(previousFixed.newSelection, delta, vertexState.getSize());
                return new FixedUpdate(vertexState,  newSelection);
            } else {
                // Reached only for a WorkUnit type other than the two merged here.
                throw new UnsupportedOperationException("Can't merge with " + previous);
            }
                
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("vertexState", vertexState)
                    .add("delta", delta)
                    .toString();
        }
        
    }
    
    private static final class FixedUpdate implements WorkUnit{

        private final VertexState vertexState;
        private final SelectionDescription newSelection;

        FixedUpdate(VertexState vs, SelectionDescription newSelection) {
            vertexState = vs;
            this.newSelection = newSelection;
        }

        @Override
        public void updateSelection(DFEnvironmentRO env) {
            vertexState.setSelection(newSelection, env);
        }

        @Override
        public WorkUnit mergeWithPrevious(WorkUnit previous) {
            //fixed replaces anything
            return this;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("vertexState", vertexState)
                    .add("newSelection", newSelection)
                    .toString();
        }

        
        
    }
    
}
