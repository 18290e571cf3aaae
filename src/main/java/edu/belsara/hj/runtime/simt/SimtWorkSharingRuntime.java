/*
 * Builds one work-sharing pool per place and launches SIMT activities on the current place. Both
 * public launch methods reach the private asyncSimt, which creates the activity with its own fresh
 * default-mode phaser, registers listeners and that phaser, and then runs it. Cloned activities
 * come in through the protected initializeSimtActivity instead: they inherit the parent's phasers
 * and are reported to the parent as spawns. Creating an activity inside an isolated block throws
 * IllegalStateException.
 */
package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjPlace;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.HjSuspendingProcedureInt2DArg;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.phasers.InternalPhaser;

/**
 * A SIMT runtime whose places are served by work-sharing thread pools, in which
 * all workers of a pool take their tasks from one shared queue.
 */
public final class SimtWorkSharingRuntime extends SimtRuntime {
    /**
     * {@inheritDoc}
     */
    @Override
    protected WorkSharingThreadPool[] allocateExecutors(int numPlaces,
                                                        int numWorkers, boolean asyncMode) {
        final WorkSharingThreadPool[] executorServices = new WorkSharingThreadPool[numPlaces];
        for (int i = 0; i < numPlaces; i++) {
            // Every place gets its own pool of numWorkers threads, so with 2 places and 4 workers,
            // 8 worker threads start here.
            executorServices[i] = new WorkSharingThreadPool(numWorkers, asyncMode);
        }
        return executorServices;
    }

    @Override
    public void asyncSimt(long estimatedWorkInMiliseconds, int maxParallelism, int start, int end, HjSuspendingProcedureInt2D runnable) {
        // A name is generated only on this path; the param variant reuses it by delegating here.
        String activityName = generateActivityName("asyncSimt");
        asyncSimt(activityName, estimatedWorkInMiliseconds, maxParallelism, start, end, runnable);
    }

    @Override
    public void asyncSimtParam(long estimatedWorkInMiliseconds, int maxParallelism, Object param, int start, int end, HjSuspendingProcedureInt2DArg runnable) {
        // Wrapping param and runnable in a ParamBody lets the parameterized launch take the same
        // path as a plain 2D procedure.
        asyncSimt(estimatedWorkInMiliseconds, maxParallelism, start, end, new ParamBody(param, runnable));
    }

    private void asyncSimt(String activityName, long estimatedWorkInMiliseconds, int maxParallelism, int start, int end, HjSuspendingProcedureInt2D runnable) {
        final SimtActivity activity = newSimtActivity(activityName, currentPlace(), estimatedWorkInMiliseconds, maxParallelism, start, end, runnable);
        // Passing false marks a fresh launch, so the activity is registered on its own loop phaser
        // rather than inheriting the parent's phasers.
        initializeSimtActivity(activity, false);
        runActivity(activity);
    }

    private SimtActivity newSimtActivity(String activityName, HjPlace hjPlace, long estimatedWorkInMiliseconds, int maxParallelism, int start, int end, HjSuspendingProcedureInt2D runnable) {
        // This check runs before any phaser is allocated, so a rejected launch creates nothing.
        if (isolationManager.isInsideIsolatedBlock()) {
            throw new IllegalStateException("Asynchronous task may not be created inside an isolated block!");
        }

        // initialize new activity
        final HabaneroActivity parentActivity = currentHabaneroActivity();

        final HjPhaser ph = newPhaser(HjPhaserMode.DEFAULT_MODE, HjConfiguration.PHASER_BUSY_WAIT_VALUE);
        final HjPhaserPair phPair = ph.inMode(HjPhaserMode.DEFAULT_MODE);

        final SimtActivity habaneroActivity = new SimtActivity(activityName, hjPlace, estimatedWorkInMiliseconds, maxParallelism, start, end, runnable, this, parentActivity, phPair);
        return habaneroActivity;
    }

    @Override
    protected void initializeSimtActivity(SimtActivity simtActivity) {
        initializeSimtActivity(simtActivity, true);
    }

    private void initializeSimtActivity(SimtActivity simtActivity, boolean isClone) {
        // register the listeners of this task
        simtActivity.registerListener(phaserManager);
        registerListenerForMetrics(simtActivity);
        // The deadlock tracker listens only when TRACK_DEADLOCKS is set; the phaser manager and
        // metrics listeners are always registered.
        if (HjConfiguration.TRACK_DEADLOCKS) {
            simtActivity.registerListener(deadlockTracker);
        }

        if (isClone) {
            // Phasers must be inherited before the spawn is reported to the parent.
            phaserManager.inheritPhasers(simtActivity.getParentActivity(), simtActivity);
            prepareCloneSimtActivity(simtActivity);
        } else {
            final HjPhaserPair pair = simtActivity.getPhaser();
            InternalPhaser loopPhaser = (InternalPhaser) pair.phaser;
            // The new activity is registered on the loop phaser under its parent in pair.mode, and
            // the next line checks that use.
            phaserManager.register(simtActivity.getParentActivity(), simtActivity, loopPhaser, pair.mode);
            phaserManager.checkPhaserUse(loopPhaser, pair.mode);
        }
    }

    private void prepareCloneSimtActivity(SimtActivity simtActivity) {
        final HabaneroActivity parent = simtActivity.getParentActivity();
        if (parent != null) {
            parent.finalizeActivitySpawn(simtActivity);
            if (parent != null) {
                parent.notifyActivitySpawn(simtActivity);
            } else if (HjConfiguration.ABSTRACT_EXECUTION_STATS) {
                metricsManager.onActivitySpawn(parent, simtActivity);
            }
        } else {
            // A clone with no parent activity is rejected here.
            throw new IllegalStateException("No parent activity found!");
        }
    }
}
