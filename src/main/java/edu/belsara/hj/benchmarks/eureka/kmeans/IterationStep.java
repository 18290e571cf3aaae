package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One k-means iteration. It runs only after its input centers future is resolved, and it schedules
 * the next iteration before its own work completes.
 */
class IterationStep extends HjSuspendable {
    final HjFuture currentCenterFuture;
    final KMeansConfig.IterationResult resultObject;
    final int iterIndex;
    final ConcurrentHashMap iterCenterTracker;
    final KMeansHjManualAbortBenchmark benchmark;

    IterationStep(KMeansHjManualAbortBenchmark eb, HjFuture currentCenterFuture2, KMeansConfig.IterationResult resultObject1, int iterIndex1, ConcurrentHashMap iterCenterTracker1) {
        this.benchmark = eb;
        this.currentCenterFuture = currentCenterFuture2;
        this.resultObject = resultObject1;
        this.iterIndex = iterIndex1;
        this.iterCenterTracker = iterCenterTracker1;
    }

    public void run() throws SuspendableException {
        // The iteration barrier step
        // Step-1: get the centers used by this iteration

        final KMeansConfig.Point[] currentCenters = (KMeansConfig.Point[]) this.currentCenterFuture.safeGet();

        // Step-2: find closest center for each point, and find number of changed clusters
        final int numChunks = KMeansConfig.numPoints / KMeansConfig.chunkSize;
        final List<HjFuture<Integer>> chunkRefs = new ArrayList<HjFuture<Integer>>(numChunks);

        for (int c = 0; c < numChunks; c++) {
            final int chunkIndex = c;

            HjFuture<Integer> loopFuture = Module1.future(new ChunkCounter(this, chunkIndex, currentCenters));
            chunkRefs.add(loopFuture);
        }

        // Step-3: reduce the change-count
        Module1.asyncAwait(chunkRefs, new ChunkReduce(this, chunkRefs));

        // allocate object for accumulating new center locations. later used for next iteration
        final KMeansConfig.Point[] updatedCenters = new KMeansConfig.Point[currentCenters.length];

        final List<HjFuture<Boolean>> centerRefs = new ArrayList<HjFuture<Boolean>>(currentCenters.length);

        // Step-4: compute new centers (in parallel, one task per center)
        for (int c = 0; c < currentCenters.length; c++) {
            final int centerIndex = c;

            // Each center waits on all chunk futures, so every cluster assignment is final before
            // any center is recomputed.
            HjFuture<Boolean> loopFuture = Module1.futureAwait(chunkRefs, new CenterUpdate(this, updatedCenters, centerIndex));
            centerRefs.add(loopFuture);
        }

        // Step-5: publish the new centers to be used in this next iteration
        HjDataDrivenFuture<KMeansConfig.Point[]> updatedCentersFuture = Module0.newDDF();
        // This must come before spawnIteration, which reads this key for iteration iterIndex + 1.
        iterCenterTracker.put(iterIndex, updatedCentersFuture);
        Module1.asyncAwait(centerRefs, new CenterPublish(this, updatedCentersFuture, updatedCenters));

        // Step-6: Continue with the next step in a tail-recursive fashion
        benchmark.spawnIteration(resultObject, iterIndex + 1, iterCenterTracker);
    }
}
