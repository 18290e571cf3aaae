/*
 * Starts the iteration pipeline by scheduling the first window of iterations, beginning at 0, with
 * the trackers, result reference and convergence test shared by the whole run; runIteration runs
 * it inside finish, so every task it spawns is awaited there.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unchecked")
class InitialSpawner extends HjSuspendable {

    final AtomicReference resultRef;
    final ConcurrentHashMap iterSpawnTracker;
    final ConcurrentHashMap iterDataBlockTracker;
    final HjLambda convergenceChecker;
    final Jacobi2dHjManualAbortBenchmark benchmark;

    InitialSpawner(final Jacobi2dHjManualAbortBenchmark benchmark, final AtomicReference resultRef, final ConcurrentHashMap iterSpawnTracker, final ConcurrentHashMap iterDataBlockTracker, final HjLambda convergenceChecker) {
        this.benchmark = benchmark;
        this.resultRef = resultRef;
        this.iterSpawnTracker = iterSpawnTracker;
        this.iterDataBlockTracker = iterDataBlockTracker;
        this.convergenceChecker = convergenceChecker;
    }

    @Override
    public void run() throws SuspendableException {
        // Iteration 0 reads the -1 entries that prepareForZerothIteration seeds in both trackers
        // before this task runs.
        Jacobi2dHjManualAbortBenchmark.spawnIterations(0, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
    }
}
