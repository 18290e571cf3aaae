package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;

import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Isolated sections of one launch. An object maps to one of a fixed number of lock stripes; a
 * section takes the stripes of its objects, each once (a write if any of its objects there is
 * written) and in stripe order, so sections naming the same objects in any order never deadlock.
 * Readers of a stripe run together, a writer alone; a section on no object takes every stripe
 * for writing. Under abstract metrics a section starts after the conflicting sections that
 * exited before it.
 */
public final class IsolationManager {

    /**
     * An object of a section, read or written.
     */
    public static final class Target {
        final Object object;
        final boolean write;

        public Target(final Object object, final boolean write) {
            this.object = object;
            this.write = write;
        }
    }

    private final ReentrantReadWriteLock[] stripes;
    private final CompanionMetrics[] lastWriteExit;
    private final CompanionMetrics[] lastReadExit;
    private final AbstractMetricsManager metricsManager;
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public IsolationManager(final int numStripes, final AbstractMetricsManager metricsManager) {
        this.metricsManager = metricsManager;
        stripes = new ReentrantReadWriteLock[numStripes];
        lastWriteExit = new CompanionMetrics[numStripes];
        lastReadExit = new CompanionMetrics[numStripes];
        for (int i = 0; i < numStripes; i++) {
            stripes[i] = new ReentrantReadWriteLock();
            lastWriteExit[i] = new CompanionMetrics();
            lastReadExit[i] = new CompanionMetrics();
        }
    }

    public boolean isInsideIsolatedBlock() {
        return depth.get()[0] > 0;
    }

    /**
     * Runs the body isolated on the targets (objects, or {@link Target}s); on none, against every
     * other isolated section.
     */
    public void isolated(final Object[] targets, final HjRunnable body) {
        final TreeMap<Integer, Boolean> writes = new TreeMap<Integer, Boolean>();
        for (final Object target : targets) {
            final Target isolated = target instanceof Target ? (Target) target : new Target(target, true);
            writes.merge(Math.floorMod(System.identityHashCode(isolated.object), stripes.length), isolated.write, Boolean::logicalOr);
        }
        if (targets.length == 0) {
            for (int i = 0; i < stripes.length; i++) {
                writes.put(i, true);
            }
        }
        final Lock[] held = new Lock[writes.size()];
        int n = 0;
        for (final Integer stripe : writes.keySet()) {
            held[n] = writes.get(stripe) ? stripes[stripe].writeLock() : stripes[stripe].readLock();
            held[n++].lock();
        }
        final HabaneroActivity activity = HabaneroActivity.current();
        final boolean measured = metricsManager.enabled() && activity != null;
        if (measured) {
            long start = 0;
            for (final Integer stripe : writes.keySet()) {
                start = Math.max(start, lastWriteExit[stripe].time());
                if (writes.get(stripe)) {
                    start = Math.max(start, lastReadExit[stripe].time());
                }
            }
            metricsManager.onJoin(activity, "isolated", start);
        }
        depth.get()[0]++;
        try {
            body.run();
        } finally {
            depth.get()[0]--;
            if (measured) {
                for (final Integer stripe : writes.keySet()) {
                    (writes.get(stripe) ? lastWriteExit : lastReadExit)[stripe].advanceTo(activity.metrics.time());
                }
            }
            for (int i = n - 1; i >= 0; i--) {
                held[i].unlock();
            }
        }
    }
}
