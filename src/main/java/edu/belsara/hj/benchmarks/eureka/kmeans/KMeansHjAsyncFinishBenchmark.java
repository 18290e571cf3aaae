/*
 * Runs k-means as a chain of dependent asynchronous iterations inside one finish scope. Each
 * iteration waits for the previous iteration's centers, which are held in a data-driven future
 * stored in a shared map under that iteration's index; key -1 holds the initial centers. Once the
 * centers are ready, the iteration reassigns points in parallel chunks and sums the changes into
 * the shared IterationResult. It then recomputes each center after every chunk is done and
 * publishes the new centers under its own index. Iterations keep being spawned up to maxIters; an
 * iteration with zero changes is recorded but does not stop the chain.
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
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("Duplicates")
public class KMeansHjAsyncFinishBenchmark extends Benchmark {
    public static final boolean $isWoven = true;

    private KMeansHjAsyncFinishBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new KMeansHjAsyncFinishBenchmark());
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

    /**
     * Rebuilds the centers and clears all assignments so each timed run starts from the same
     * state.
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        KMeansConfig.cleanup();
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        final KMeansConfig.IterationResult resultObject;
        {
            // A concurrent map, because iterations store and look up their center futures from
            // different tasks.
            final ConcurrentHashMap<Integer, HjFuture<KMeansConfig.Point[]>> iterCenterTracker = new ConcurrentHashMap<>(KMeansConfig.maxIters);

            final HjDataDrivenFuture<KMeansConfig.Point[]> initalFuture = Module0.newDDF();
            // Iteration 0 looks up key iterIndex - 1 = -1, so the initial centers are stored there
            // already resolved.
            initalFuture.put(KMeansConfig.centers);
            iterCenterTracker.put(-1, initalFuture);
            final KMeansConfig.IterationResult resultObject2 = new KMeansConfig.IterationResult();
            resultObject = resultObject2;
            // finish returns only after every task spawned within it has completed, including all
            // nested iterations, so resultObject holds the final answer when it is printed below.
            Module0.finish(new HjSuspendable() {
                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    spawnIteration(resultObject2, 0, iterCenterTracker);
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            });
            // waits here
        }

        // Prints -1 when no iteration finished with zero changes.
        System.out.printf("%25s = %-10s \n", "Convergence Iteration", resultObject.get());
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    final void spawnIteration(final KMeansConfig.IterationResult resultObject,
                              final int iterIndex,
                              final ConcurrentHashMap<Integer, HjFuture<KMeansConfig.Point[]>> iterCenterTracker) {
        // Ends the recursion; with maxIters 450, iterations 0 to 449 run.
        if (iterIndex >= KMeansConfig.maxIters) {
            return;
        }

        // The previous iteration stores this key before it spawns this one, so the lookup finds
        // it.
        final HjFuture<KMeansConfig.Point[]> currentCenterFuture = iterCenterTracker.get(iterIndex - 1);

        // Start to do work when the centers are ready:
        Module1.asyncAwait(currentCenterFuture, new HjSuspendable() {
            @Override
            public void run(Fiber fiber) throws SuspendableException {
                // Already resolved, since asyncAwait runs this body only after the future is
                // filled.
                @SuppressWarnings("unchecked")
                final KMeansConfig.Point[] currentCenters = currentCenterFuture.safeGet();

                // Integer division: with 1_050 points and a chunk size of 100 there are 10 chunks
                // covering points 0 to 999, and the later points keep their earlier cluster index.
                final int numChunks = KMeansConfig.numPoints / KMeansConfig.chunkSize;
                @SuppressWarnings("LambdaUnfriendlyMethodOverload") final List<HjFuture<Integer>> chunkRefs = new ArrayList<>(numChunks);
                // Create one future per chunk of points.
                for (int c = 0; c < numChunks; c++) {
                    final int chunkIndex = c;
                    final HjFuture<Integer> loopFuture = Module1.future(new HjSuspendingCallable<>() {
                        @Override
                        public Integer call(Fiber fiber) throws SuspendableException {
                            int deltaCounter = 0;
                            // Chunk c owns points c*chunkSize through (c+1)*chunkSize - 1, so no
                            // two chunks write the same point.
                            int i = (chunkIndex * KMeansConfig.chunkSize);
                            int j = 0;
                            while (j < KMeansConfig.chunkSize) {
                                KMeansConfig.Point loopPoint = KMeansConfig.allPoints[i];
                                int closestCenterIndex = KMeansConfig.findClusterForPoint(loopPoint, currentCenters);
                                // On the first iteration every point starts at -1, so with at
                                // least one center each point counts as a change.
                                if (loopPoint.clusterIndex != closestCenterIndex) {
                                    deltaCounter++;
                                }
                                loopPoint.clusterIndex = closestCenterIndex;
                                i++;
                                j++;
                            }
                            return deltaCounter;
                        }

                        @Override
                        public Integer call() throws SuspendableException {
                            KilimTask.errNotWoven();
                            return null;
                        }
                    });

                    chunkRefs.add(loopFuture);
                }

                // After all chunks in an iteration are done, update the global "change markers" (of the whole iteration).
                Module1.asyncAwait(chunkRefs, new HjSuspendable() {
                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        // Every chunk future is resolved by the time this runs, so the plain
                        // overload reads the values without waiting.
                        final int totalDelta = KMeansConfig.sumReduce(chunkRefs);
                        // The lowest zero-delta iteration is kept even when iterations finish out
                        // of order.
                        resultObject.update(totalDelta, iterIndex);
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                });

                final KMeansConfig.Point[] updatedCenters = new KMeansConfig.Point[currentCenters.length];
                {
                    @SuppressWarnings("LambdaUnfriendlyMethodOverload") final List<HjFuture<Boolean>> centerRefs = new ArrayList<>(currentCenters.length);

                    for (int c = 0; c < currentCenters.length; c++) {
                        final int centerIndex = c;
                        // Waits on all chunk futures so the recomputation sees every point's new
                        // assignment. Each future writes only its own slot of updatedCenters.
                        final HjFuture<Boolean> loopFuture = Module1.futureAwait(chunkRefs, new HjSuspendingCallable<>() {
                            @Override
                            public Boolean call(Fiber fiber) throws SuspendableException {
                                updatedCenters[centerIndex] = KMeansConfig.computeUpdatedCenter(centerIndex);
                                return true;
                            }

                            @Override
                            public Boolean call() throws SuspendableException {
                                KilimTask.errNotWoven();
                                return null;
                            }
                        });

                        centerRefs.add(loopFuture);
                    }

                    // After all centers in an iteration are done, update the iteration's new center future.
                    final HjDataDrivenFuture<KMeansConfig.Point[]> updatedCentersFuture = Module0.newDDF();
                    // This must be stored before the recursive call below, because the next
                    // iteration looks up this key at once and would otherwise get null.
                    iterCenterTracker.put(iterIndex, updatedCentersFuture);

                    Module1.asyncAwait(centerRefs, new HjSuspendable() {
                        @Override
                        public void run(Fiber fiber) throws SuspendableException {
                            // The centers are published only after every one has been recomputed,
                            // and this put is what releases the next iteration.
                            updatedCentersFuture.put(updatedCenters);
                        }

                        @Override
                        public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    });
                }

                // Spawn the next iteration right away; it waits for the updated centers.
                spawnIteration(resultObject, iterIndex + 1, iterCenterTracker);
            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        });
    }
}
