/*
 * Runs activities on a ThreadPoolExecutor whose core size grows with the number of its workers
 * blocked in block, so queued activities still get threads while workers wait. Each worker marks
 * itself in a thread-local before running its first task, which lets block tell pool threads from
 * outside threads.
 */
package edu.belsara.hj.runtime.javafj;

import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs activities on a java.util.concurrent thread pool of numWorkers threads that grows by one
 * thread for each worker that blocks, up to maxThreads.
 */
public final class JucRuntime extends BaseRuntime {

    private final ThreadPoolExecutor pool;
    private final ThreadLocal<Boolean> worker = new ThreadLocal<Boolean>();
    private int blocked;

    public JucRuntime(final int numWorkers, final int maxThreads) {
        super(numWorkers, maxThreads);
        // The core size starts at numWorkers. With an unbounded queue the executor adds no threads
        // past the core size by itself, so threadBlocked must raise it.
        pool = new ThreadPoolExecutor(numWorkers, this.maxThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), task -> new Thread(() -> {
                    worker.set(Boolean.TRUE);
                    task.run();
                }, "hj-juc-worker"));
    }

    @Override
    public void scheduleActivity(final HabaneroActivity activity) {
        pool.execute(activity);
    }

    @Override
    protected void block(final CountDownLatch latch) {
        // Threads this pool did not create wait without changing the blocked count.
        if (worker.get() == null) {
            awaitUninterruptibly(latch);
            return;
        }
        threadBlocked(1);
        try {
            awaitUninterruptibly(latch);
        } finally {
            // The finally restores the core size even if the wait ends by an exception.
            threadBlocked(-1);
        }
    }

    private synchronized void threadBlocked(final int change) {
        blocked += change;
        // Example: numWorkers 4, maxThreads 6 and three blocked workers give a core size of min(6,
        // 7) = 6.
        pool.setCorePoolSize(Math.min(maxThreads, numWorkers + blocked));
    }

    @Override
    public void shutdown() {
        pool.shutdown();
    }
}
