package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.runtime.config.HjSystemProperty;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The workers of one place. A worker that blocks tells the pool, which then may add a worker, up
 * to maxThreads ({@link HjSystemProperty#maxThreads}). Workers are {@link SimtThread}s numbered
 * 0, 1, ... in the order they are made.
 */
public abstract class SimtThreadPool extends AbstractExecutorService {

    protected final int maxThreads;
    protected volatile int numThreads;
    protected final AtomicInteger nbThreadBlocked = new AtomicInteger();
    /**
     * The SIMT tasks queued in the pool.
     */
    protected final AtomicInteger simtTasks = new AtomicInteger();
    protected volatile boolean shutdownSignal;
    protected final ThreadFactory simtThreadFactory = new ThreadFactory() {
        private int nextId;

        @Override
        public synchronized Thread newThread(final Runnable logic) {
            return new SimtThread(logic, nextId++);
        }
    };

    protected SimtThreadPool(final int numThreads, final boolean asyncMode) {
        this.numThreads = numThreads;
        this.maxThreads = Math.max(numThreads, HjSystemProperty.maxThreads.intValue());
    }

    /**
     * Called by a worker about to block.
     */
    public abstract void threadBlockedNotification();

    /**
     * Called by a worker that blocked and goes on.
     */
    public void threadUnblockedNotification() {
        nbThreadBlocked.decrementAndGet();
    }

    protected void reportRuntimeError(final String message) {
        System.err.println("HJ runtime: " + message);
    }

    protected void incrementSimtTasks() {
        simtTasks.incrementAndGet();
    }

    protected void decrementSimtTasks() {
        simtTasks.decrementAndGet();
    }

    /**
     * Lets the workers stop once idle.
     */
    @Override
    public void shutdown() {
        shutdownSignal = true;
    }

    @Override
    public abstract List<Runnable> shutdownNow();

    @Override
    public boolean isShutdown() {
        return shutdownSignal;
    }

    @Override
    public boolean isTerminated() {
        return shutdownSignal;
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) {
        return shutdownSignal;
    }
}
