/*
 * Executes activities on one daemon worker thread that polls a shared queue. scheduleActivity only
 * enqueues, so a parent's spawns run later on the same thread. shutdown sets a flag that the
 * worker loop checks between polls.
 */
package edu.belsara.hj.runtime.javafj;

import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs activities one at a time on a single worker. When the worker would block, it runs the
 * queued activities itself until it may go on.
 */
public final class SequentialRuntime extends BaseRuntime {

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final Thread worker;
    private volatile boolean shutdown;

    public SequentialRuntime() {
        super(1, 1);
        worker = new Thread(() -> {
            while (!shutdown) {
                runNext();
            }
        }, "hj-seq-worker");
        worker.setDaemon(true);
        worker.start();
    }

    private void runNext() {
        try {
            // The 1 ms timeout lets the loop notice shutdown, and lets block re-check its latch,
            // even when the queue is empty.
            final Runnable next = queue.poll(1, TimeUnit.MILLISECONDS);
            if (next != null) {
                next.run();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void scheduleActivity(final HabaneroActivity activity) {
        queue.add(activity);
    }

    @Override
    protected void block(final CountDownLatch latch) {
        if (Thread.currentThread() != worker) {
            awaitUninterruptibly(latch);
            return;
        }
        // Waiting here would stall every queued activity, because only this thread runs them.
        // Instead it runs queued ones until the latch reaches zero.
        while (latch.getCount() > 0) {
            runNext();
        }
    }

    @Override
    public void shutdown() {
        // Activities still queued are left unrun once the loop sees the flag.
        shutdown = true;
    }
}
