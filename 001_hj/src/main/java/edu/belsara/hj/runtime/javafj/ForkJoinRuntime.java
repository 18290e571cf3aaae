package edu.belsara.hj.runtime.javafj;

import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;

/**
 * Runs activities on a fork-join pool. A worker that would block first runs the tasks queued in
 * the pool, then blocks in a way the pool compensates for, up to maxThreads workers.
 */
public final class ForkJoinRuntime extends BaseRuntime {

    private final ForkJoinPool pool;

    public ForkJoinRuntime(final int numWorkers, final int maxThreads) {
        super(numWorkers, maxThreads);
        pool = new ForkJoinPool(numWorkers, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true,
                0, this.maxThreads, 1, null, 60, TimeUnit.SECONDS);
    }

    @Override
    public void scheduleActivity(final HabaneroActivity activity) {
        pool.execute(activity);
    }

    @Override
    protected void block(final CountDownLatch latch) {
        if (!(Thread.currentThread() instanceof ForkJoinWorkerThread)
                || ((ForkJoinWorkerThread) Thread.currentThread()).getPool() != pool) {
            awaitUninterruptibly(latch);
            return;
        }
        while (latch.getCount() > 0) {
            final ForkJoinTask<?> queued = Helper.next();
            if (queued != null) {
                queued.quietlyInvoke();
                continue;
            }
            try {
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() throws InterruptedException {
                        return latch.await(1, TimeUnit.MILLISECONDS);
                    }

                    @Override
                    public boolean isReleasable() {
                        return latch.getCount() == 0;
                    }
                });
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reaches the task queued next for the current worker.
     */
    private abstract static class Helper extends ForkJoinTask<Void> {
        static ForkJoinTask<?> next() {
            return pollTask();
        }
    }

    @Override
    public void shutdown() {
        pool.shutdown();
    }
}
