/*
 * Root task that starts the iteration chain at index 0. spawnIteration then looks up tracker key
 * -1, which holds the initial centers, and each step spawns its successor.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.ConcurrentHashMap;

class FirstIteration extends HjSuspendable {
    final KMeansConfig.IterationResult resultObject;
    final ConcurrentHashMap iterCenterTracker;
    final KMeansHjManualAbortBenchmark benchmark;

    FirstIteration(KMeansHjManualAbortBenchmark eb, KMeansConfig.IterationResult iterationResult, ConcurrentHashMap iterCenterTracker1) {
        this.benchmark = eb;
        this.resultObject = iterationResult;
        this.iterCenterTracker = iterCenterTracker1;
    }

    /**
     * Spawning from inside this task places the whole chain under the finish in runIteration.
     */
    public void run() throws SuspendableException {
        // start with iteration-0
        benchmark.spawnIteration(resultObject, 0, iterCenterTracker);
    }
}
