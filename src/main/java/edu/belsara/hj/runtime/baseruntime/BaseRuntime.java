package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.phasers.PhaserManager;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduler for one launch: it runs activities on its workers and lets a worker block.
 */
public abstract class BaseRuntime {

    private static final AbstractMetricsManager NO_METRICS = new AbstractMetricsManager(false, false);

    protected final int numWorkers;
    protected final int maxThreads;
    protected final AbstractMetricsManager metricsManager = new AbstractMetricsManager(
            HjSystemProperty.abstractMetrics.booleanValue(), HjSystemProperty.eventLogging.booleanValue());
    protected final IsolationManager isolationManager = new IsolationManager(
            HjSystemProperty.isolatedLocks.intValue(), metricsManager);
    protected final PhaserManager phaserManager = new PhaserManager();

    protected BaseRuntime(final int numWorkers, final int maxThreads) {
        this.numWorkers = numWorkers;
        this.maxThreads = Math.max(numWorkers, maxThreads);
    }

    /**
     * The metrics of the current launch; outside a launch, metrics that are off.
     */
    public static AbstractMetricsManager metricsManager() {
        final BaseRuntime runtime = HjConfiguration.runtime();
        return runtime == null ? NO_METRICS : runtime.metricsManager;
    }

    public static PhaserManager phaserManager() {
        return HjConfiguration.runtime().phaserManager;
    }

    public IsolationManager isolationManager() {
        return isolationManager;
    }

    public abstract void scheduleActivity(HabaneroActivity activity);

    /**
     * Blocks the calling thread until the latch opens. A worker that blocks tells its pool, so
     * that the pool can start another worker in its place.
     */
    protected abstract void block(CountDownLatch latch);

    public abstract void shutdown();

    public int numWorkerThreads() {
        return numWorkers;
    }

    /**
     * Runs a launch's body as its root activity and returns when the body and every activity it
     * spawned have ended, throwing what they threw.
     */
    public void runRoot(final HjSuspendable body) {
        final FinishState launch = new FinishState(null, null);
        final BodyActivity root = new BodyActivity("root", body);
        root.registerListener(metricsManager);
        root.registerListener(phaserManager);
        root.startLaunch(launch);
        scheduleActivity(root);
        awaitValue(launch.completion);
        metricsManager.onLaunchEnd(launch.metrics.time());
        launch.rethrow();
    }

    /**
     * The activity running on this thread; refused outside of a launch.
     */
    public static HabaneroActivity currentActivity() {
        final HabaneroActivity current = HabaneroActivity.current();
        if (current == null) {
            throw new IllegalStateException("Not inside a task: call this from the body of launchHabaneroApp");
        }
        return current;
    }

    /**
     * Counts a new activity in the current activity's innermost finish and schedules it.
     */
    public static void spawn(final HabaneroActivity child) {
        spawn(child, List.<HjFuture<?>>of());
    }

    /**
     * Counts a new activity in the current activity's innermost finish now, and schedules it once
     * every awaited future is resolved (by a value or a failure).
     */
    public static void spawn(final HabaneroActivity child, final Collection<? extends HjFuture<?>> awaited) {
        final HabaneroActivity parent = currentActivity();
        final BaseRuntime runtime = HjConfiguration.runtime();
        parent.finalizeActivitySpawn(child);
        parent.notifyActivitySpawn(child);
        final AtomicInteger remaining = new AtomicInteger(awaited.size() + 1);
        final Runnable release = () -> {
            if (remaining.decrementAndGet() == 0) {
                for (final HjFuture<?> future : awaited) {
                    runtime.metricsManager.onJoin(child, future, ((DataDrivenFuture<?>) future).putTime());
                }
                runtime.scheduleActivity(child);
            }
        };
        for (final HjFuture<?> future : awaited) {
            ((ParallelFuture<?>) future).attachListener(event -> {
                if (ParallelFuture.EventType.VALUE.name().equals(event.getPropertyName())) {
                    release.run();
                }
            });
        }
        release.run();
    }

    /**
     * Blocks the calling thread until the ddc has a value.
     */
    public static void awaitValue(final DataDrivenControl<?> ddc) {
        if (!ddc.valueAvailable()) {
            final CountDownLatch latch = new CountDownLatch(1);
            ddc.addResumable(latch::countDown);
            await(latch);
        }
    }

    /**
     * Blocks the calling thread until the latch opens, through the launch's runtime if any.
     */
    public static void await(final CountDownLatch latch) {
        final BaseRuntime runtime = HjConfiguration.runtime();
        if (latch.getCount() == 0) {
            return;
        }
        if (runtime == null) {
            awaitUninterruptibly(latch);
        } else {
            runtime.block(latch);
        }
    }

    protected static void awaitUninterruptibly(final CountDownLatch latch) {
        boolean interrupted = false;
        while (latch.getCount() > 0) {
            try {
                latch.await();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
