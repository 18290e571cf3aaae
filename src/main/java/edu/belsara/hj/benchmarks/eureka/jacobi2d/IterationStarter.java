/*
 * Runs as the body of the finish in runIteration and starts the chain by scheduling the first
 * window of iterations from 0. Later windows are scheduled by BlockCompletion, so the finish waits
 * for all of them.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

class IterationStarter extends HjSuspendable {

    final AtomicReference resultRef;
    final ConcurrentHashMap iterSpawnTracker;
    final ConcurrentHashMap iterDataBlockTracker;
    final HjLambda convergenceChecker;
    final Jacobi2dHjScopedAbortBenchmark benchmark;

    IterationStarter(final Jacobi2dHjScopedAbortBenchmark benchmark, final AtomicReference resultRef, final ConcurrentHashMap iterSpawnTracker, final ConcurrentHashMap iterDataBlockTracker, final HjLambda convergenceChecker) {
        this.benchmark = benchmark;
        this.resultRef = resultRef;
        this.iterSpawnTracker = iterSpawnTracker;
        this.iterDataBlockTracker = iterDataBlockTracker;
        this.convergenceChecker = convergenceChecker;
    }

    public void run() throws SuspendableException {
        // With numBuffers 2 and maxIters 100 this schedules iterations 0 and 1; with maxIters 1,
        // only iteration 0.
        Jacobi2dHjScopedAbortBenchmark.spawnIterations(0, resultRef, iterSpawnTracker, iterDataBlockTracker,
                            convergenceChecker);
    }
}
