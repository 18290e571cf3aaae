package edu.belsara.hj.runtime.javafj;

import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;

/**
 * Runs activities on a fork-join pool; a worker that blocks is compensated by the pool, up to
 * maxThreads workers.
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
        if (!(Thread.currentThread() instanceof ForkJoinWorkerThread)) {
            awaitUninterruptibly(latch);
            return;
        }
        // Blocking in short rounds lets the pool wake an idle worker (or add one) again each
        // round, so a task queued before the block is never left waiting.
        while (latch.getCount() > 0) {
            try {
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() throws InterruptedException {
                        latch.await(1, TimeUnit.MILLISECONDS);
                        return true;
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

    @Override
    public void shutdown() {
        pool.shutdown();
    }
}
