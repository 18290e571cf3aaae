/*
 * Runs blocking waits, for a future's result or at a barrier, through ForkJoinPool.managedBlock,
 * so a pool thread that waits lets the pool add another thread. futureGet and phaserNext each pass
 * managedBlock a blocking action and a release test. managedBlock wraps the pair in a
 * ManagedBlocker whose block runs the action once and then marks it done. Checked failures come
 * out as IllegalStateException, and an interrupt is restored on the thread before it is rethrown
 * that way.
 */
package edu.belsara.hj.benchmarks.util;

import edu.belsara.hj.runtime.config.HjSystemProperty;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Plain java.util.concurrent helpers for the benchmarks' Java baselines: blocking calls made from
 * pool threads go through a managed blocker, so the pool adds a thread instead of starving.
 */
public final class ExecutorUtil {

    private ExecutorUtil() {
    }

    public static ForkJoinPool createExecutorService() {
        // Parallelism comes from the configured worker count.
        return new ForkJoinPool(HjSystemProperty.numWorkers.intValue());
    }

    public static <T> T futureGet(final ForkJoinPool pool, final Future<T> future) {
        // This first get only waits, and its ExecutionException is dropped so the wait ends
        // normally; the second get then reports the failure. If the future is already done,
        // isReleasable is true and managedBlock does not block.
        managedBlock(() -> {
            try {
                future.get();
            } catch (final ExecutionException e) {
                // reported by the get below
            }
        }, future::isDone);
        try {
            return future.get();
        } catch (final InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void phaserNext(final ForkJoinPool pool, final CyclicBarrier barrier) {
        // The release test is always false, so await is always called once; a
        // BrokenBarrierException comes out as IllegalStateException.
        managedBlock(barrier::await, () -> false);
    }

    private interface Blocking {
        void block() throws Exception;
    }

    private static void managedBlock(final Blocking blocking, final BooleanSupplier releasable) {
        try {
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                private boolean done;

                @Override
                public boolean block() throws InterruptedException {
                    try {
                        blocking.block();
                    } catch (final InterruptedException e) {
                        throw e;
                    } catch (final Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // done is set only after the action returns normally, so isReleasable answers
                    // true from then on and managedBlock stops.
                    done = true;
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    return done || releasable.getAsBoolean();
                }
            });
        } catch (final InterruptedException e) {
            // Catching the InterruptedException cleared the thread's interrupt status, so it is
            // set again before wrapping.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
