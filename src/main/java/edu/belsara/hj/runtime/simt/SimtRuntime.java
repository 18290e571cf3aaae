/*
 * Runs asyncSimt launches on a single place. asyncSimt makes a phaser held by the calling
 * activity, registers the new launch on it, counts the launch as the caller's spawn and queues it
 * on the place's pool, where workers join it through SimtActivity. Each worker that joins as a
 * clone comes back through initializeSimtActivity, which gives the clone the launch's phasers. A
 * launch that paused is queued again by scheduleActivity, marked so that one worker resumes it
 * instead of opening a group. All queueing goes to pools[0], the only pool the public constructor
 * makes.
 */
package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjPlace;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.HjSuspendingProcedureInt2DArg;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.ActivityListener;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.phasers.InternalPhaser;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SIMT runtime: each place runs a pool of workers ({@link WorkStealingThreadPool}s here,
 * {@link WorkSharingThreadPool}s in {@link SimtWorkSharingRuntime}) that also run asyncSimt
 * launches, a launch joined by several workers at once.
 */
public class SimtRuntime extends BaseRuntime {

    /**
     * The one place that currentPlace returns for every launch.
     */
    private static final HjPlace PLACE = new HjPlace() {
    };

    /**
     * Deadlock tracking is off ({@link HjConfiguration#TRACK_DEADLOCKS}): this listener tracks nothing.
     */
    protected final ActivityListener deadlockTracker = new ActivityListener() {
    };
    /**
     * One pool per place, indexed by place; only index 0 is used for queueing here.
     */
    private final SimtThreadPool[] pools;
    /**
     * Counter behind generateActivityName, so names stay distinct across threads.
     */
    private final AtomicInteger names = new AtomicInteger();

    /**
     * One place with {@link HjSystemProperty#numWorkers} workers.
     */
    public SimtRuntime() {
        super(HjSystemProperty.numWorkers.intValue(), HjSystemProperty.maxThreads.intValue());
        // One place, so pools has a single entry.
        pools = allocateExecutors(1, numWorkers, true);
    }

    /**
     * Makes numPlaces work-stealing pools, each with numWorkers workers and the given asyncMode.
     */
    protected SimtThreadPool[] allocateExecutors(final int numPlaces, final int numWorkers, final boolean asyncMode) {
        final WorkStealingThreadPool[] executorServices = new WorkStealingThreadPool[numPlaces];
        for (int i = 0; i < numPlaces; i++) {
            executorServices[i] = new WorkStealingThreadPool(numWorkers, asyncMode);
        }
        return executorServices;
    }

    public void asyncSimt(final long estimatedWorkInMiliseconds, final int maxParallelism, final int start, final int end,
                          final HjSuspendingProcedureInt2D runnable) {
        // Checked first, so a refused call leaves no phaser or activity behind.
        if (isolationManager.isInsideIsolatedBlock()) {
            throw new IllegalStateException("Asynchronous task may not be created inside an isolated block!");
        }
        final HabaneroActivity parent = currentHabaneroActivity();
        // newPhaser registers the caller on the new phaser in DEFAULT_MODE, scoped to the caller's
        // current finish, so the caller leaves the phaser when that finish body ends; the launch
        // gets a pair in the same mode.
        final HjPhaserPair pair = newPhaser(HjPhaserMode.DEFAULT_MODE, HjConfiguration.PHASER_BUSY_WAIT_VALUE).inMode(HjPhaserMode.DEFAULT_MODE);
        final SimtActivity activity = new SimtActivity(generateActivityName("asyncSimt"), currentPlace(), estimatedWorkInMiliseconds,
                maxParallelism, start, end, runnable, this, parent, pair);
        activity.registerListener(phaserManager);
        registerListenerForMetrics(activity);
        // The launch is registered in the phase the parent is in; checkPhaserUse then compares the
        // current activity's own registration, made by newPhaser, with the mode given to the
        // launch.
        phaserManager.register(parent, activity, (InternalPhaser) pair.phaser, pair.mode);
        phaserManager.checkPhaserUse((InternalPhaser) pair.phaser, pair.mode);
        runActivity(activity);
    }

    public void asyncSimtParam(final long estimatedWorkInMiliseconds, final int maxParallelism, final Object param, final int start,
                               final int end, final HjSuspendingProcedureInt2DArg runnable) {
        // The argument is wrapped in a ParamBody, so the launch runs like any other, with the
        // procedure applied to param and each member's subrange.
        asyncSimt(estimatedWorkInMiliseconds, maxParallelism, start, end, new ParamBody(param, runnable));
    }

    /**
     * A clone joins its launch: it inherits the launch's phasers and counts as its spawn.
     */
    protected void initializeSimtActivity(final SimtActivity clone) {
        // Called from SimtActivity.addWorker under the group's lock; the clone's parent is the
        // launch it was cloned from, not the caller of asyncSimt, so it inherits the launch's
        // phasers in the launch's modes and counts as the launch's spawn.
        final HabaneroActivity parent = clone.getParentActivity();
        clone.registerListener(phaserManager);
        registerListenerForMetrics(clone);
        phaserManager.inheritPhasers(parent, clone);
        parent.finalizeActivitySpawn(clone);
        parent.notifyActivitySpawn(clone);
    }

    protected String generateActivityName(final String prefix) {
        // The first two launches are named asyncSimt1 and asyncSimt2; their clones add -1, -2 and
        // so on to the name.
        return prefix + names.incrementAndGet();
    }

    protected HjPlace currentPlace() {
        return PLACE;
    }

    protected HabaneroActivity currentHabaneroActivity() {
        return BaseRuntime.currentActivity();
    }

    protected HjPhaser newPhaser(final HjPhaserMode mode, final int busyWait) {
        return phaserManager.newPhaser(currentHabaneroActivity(), mode, busyWait);
    }

    protected void registerListenerForMetrics(final HabaneroActivity activity) {
        activity.registerListener(metricsManager);
    }

    /**
     * Starts a fresh launch: it counts as a spawn of its parent.
     */
    protected void runActivity(final SimtActivity activity) {
        // Counted as a spawn of the parent before the pool can start it.
        activity.getParentActivity().finalizeActivitySpawn(activity);
        activity.getParentActivity().notifyActivitySpawn(activity);
        pools[0].execute(activity);
    }

    @Override
    public void scheduleActivity(final HabaneroActivity activity) {
        // A paused member is marked first, so the worker that takes it just resumes it: addWorker
        // then returns true without opening a group or making a clone.
        if (activity instanceof SimtActivity) {
            ((SimtActivity) activity).markResumable();
        }
        pools[0].execute(activity);
    }

    @Override
    protected void block(final CountDownLatch latch) {
        // A thread outside the pools just waits.
        if (!(Thread.currentThread() instanceof SimtThread)) {
            awaitUninterruptibly(latch);
            return;
        }
        // A worker tells the pool it blocks, so the pool may add a worker up to maxThreads; the
        // finally keeps the blocked count balanced even if the wait throws.
        pools[0].threadBlockedNotification();
        try {
            awaitUninterruptibly(latch);
        } finally {
            pools[0].threadUnblockedNotification();
        }
    }

    @Override
    public void shutdown() {
        for (final SimtThreadPool pool : pools) {
            pool.shutdown();
        }
    }

    /**
     * The body of a parameterised launch: the procedure with the launch's argument.
     */
    static final class ParamBody extends HjSuspendingProcedureInt2D {
        private final Object param;
        private final HjSuspendingProcedureInt2DArg runnable;

        ParamBody(final Object param, final HjSuspendingProcedureInt2DArg runnable) {
            this.param = param;
            this.runnable = runnable;
        }

        @Override
        public void apply(final int start, final int end, final Fiber fiber) throws SuspendableException {
            // The result of up() is not used: this frame saves no state, so after a pause the
            // procedure is simply called again and its own frame one level down resumes at its
            // saved state.
            runnable.apply(param, start, end, fiber.down());
            fiber.up();
        }

        @Override
        public void apply(final int start, final int end) throws SuspendableException {
            // Only the woven apply is meant to run; this one fails through errNotWoven.
            KilimTask.errNotWoven();
        }
    }
}
