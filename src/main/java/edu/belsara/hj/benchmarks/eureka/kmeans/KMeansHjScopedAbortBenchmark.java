/*
 * Runs k-means clustering as a benchmark, with iterations chained through data-driven futures
 * instead of barriers. Each iteration waits only for the previous iteration's centers. It then
 * reassigns points in parallel chunks, counts how many points changed cluster, and computes new
 * centers in parallel. It publishes those centers in a map keyed by iteration index, which the
 * next iteration reads. A shared IterationResult is updated with each iteration's total change;
 * once it reports resolved, pending tasks return early. One finish encloses the whole chain, so
 * the result is read only after every spawned task ends.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.eureka.kmeans.KMeansConfig.IterationResult;
import edu.belsara.hj.benchmarks.eureka.kmeans.KMeansConfig.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class KMeansHjScopedAbortBenchmark extends Benchmark {

    /**
     * Private, so the only instance is the one main hands to the runner.
     */
    private KMeansHjScopedAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new KMeansHjScopedAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        KMeansConfig.parseArgs(args);
        KMeansConfig.initializeDataArray();
    }

    @Override
    public void printArgInfo() {
        KMeansConfig.printArgs();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // Called after every timed iteration, so each runIteration starts from state reset by
        // KMeansConfig.
        KMeansConfig.cleanup();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // the centers of iteration -1 are the initial ones
        final ConcurrentHashMap<Integer, HjFuture<Point[]>> iterCenterTracker = new ConcurrentHashMap<>(KMeansConfig.maxIters);
        final HjDataDrivenFuture<Point[]> initalFuture = Module0.newDDF();
        initalFuture.put(KMeansConfig.centers);
        iterCenterTracker.put(-1, initalFuture);
        // Shared by every task of every iteration; it is read here only after the finish has
        // joined them all.
        final IterationResult resultObject = new IterationResult();

        Module0.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // Returns almost at once after registering work; the finish is what blocks until
                // all chained iterations complete.
                spawnIteration(resultObject, 0, iterCenterTracker);
            }
        });

        System.out.printf("%25s = %-10s \n", "Convergence Iteration", resultObject.get());
    }

    final void spawnIteration(final IterationResult resultObject, final int iterIndex, final ConcurrentHashMap<Integer, HjFuture<Point[]>> iterCenterTracker) {
        // Stops spawning further iterations once the result is resolved.
        if (resultObject.resolved()) {
            return;
        }
        // Caps the chain at maxIters, so the recursion at the end of the body stops even if the
        // result never resolves.
        if (iterIndex >= KMeansConfig.maxIters) {
            return;
        }

        // The caller always stores this key before recursing, and the -1 entry seeds iteration 0,
        // so the lookup finds a future.
        final HjFuture<Point[]> currentCenterFuture = iterCenterTracker.get(iterIndex - 1);
        Module1.asyncAwait(currentCenterFuture, new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                final Point[] currentCenters = currentCenterFuture.safeGet();
                // Integer division; for example, 1000 points with chunk size 250 give 4 chunks,
                // and chunk 2 covers indices 500 to 749.
                final int numChunks = KMeansConfig.numPoints / KMeansConfig.chunkSize;
                final List<HjFuture<Integer>> chunkRefs = new ArrayList<>(numChunks);

                for (int c = 0; c < numChunks; c++) {
                    final int chunkIndex = c;
                    final HjFuture<Integer> loopFuture = Module1.future(new HjSuspendingCallable<Integer>() {
                                @Override
                                public Integer call() throws SuspendableException {
                                    if (resultObject.resolved()) {
                                        return 0;
                                    }
                                    int deltaCounter = 0;
                                    int i = chunkIndex * KMeansConfig.chunkSize;

                                    for (int j = 0; j < KMeansConfig.chunkSize; j++) {
                                        final Point loopPoint = KMeansConfig.allPoints[i];
                                        final int closestCenterIndex = KMeansConfig.findClusterForPoint(loopPoint, currentCenters);
                                        // Counts the points whose cluster changed in this chunk;
                                        // the sum over all chunks is what update receives.
                                        if (loopPoint.clusterIndex != closestCenterIndex) {
                                            deltaCounter += 1;
                                        }
                                        loopPoint.clusterIndex = closestCenterIndex;
                                        i++;
                                    }
                                    return deltaCounter;
                                }
                            }
                    );
                    chunkRefs.add(loopFuture);
                }

                Module1.asyncAwait(chunkRefs, new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        // Once an iteration has resolved the result, only earlier iterations may
                        // lower it.
                        if (resultObject.resolved() && resultObject.get() < iterIndex) {
                            return;
                        }

                        // Every chunk future has completed by now, so the reduction reads finished
                        // values.
                        final int totalDelta = KMeansConfig.sumReduce(chunkRefs);
                        resultObject.update(totalDelta, iterIndex);
                    }
                });

                final Point[] updatedCenters = new Point[currentCenters.length];
                final List<HjFuture<Boolean>> centerRefs = new ArrayList<>(currentCenters.length);
                for (int c = 0; c < currentCenters.length; c++) {
                    final int centerIndex = c;
                    // Each center waits for all chunks, because every point must have its new
                    // cluster index before any center is recomputed.
                    final HjFuture<Boolean> loopFuture = Module1.futureAwait(chunkRefs, new HjSuspendingCallable<Boolean>() {
                                @Override
                                public Boolean call() throws SuspendableException {
                                    // A skipped center stays null, but the future still completes,
                                    // so the centers future below is still filled and waiting
                                    // iterations can wake and end.
                                    if (resultObject.resolved()) {
                                        return true;
                                    }

                                    updatedCenters[centerIndex] = KMeansConfig.computeUpdatedCenter(centerIndex);
                                    return true;
                                }
                            }
                    );
                    centerRefs.add(loopFuture);
                }
                final HjDataDrivenFuture<Point[]> updatedCentersFuture = Module0.newDDF();
                // Must be stored before the recursive call, because the next iteration looks up
                // this key as soon as it runs.
                iterCenterTracker.put(iterIndex, updatedCentersFuture);

                Module1.asyncAwait(centerRefs, new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        // Fires only after every center is written, so later iterations never see
                        // a partly filled array.
                        updatedCentersFuture.put(updatedCenters);
                    }
                });

                // Spawned right away; the next iteration's body is deferred until the centers
                // future above is filled.
                spawnIteration(resultObject, iterIndex + 1, iterCenterTracker);
            }
        });
    }
}
