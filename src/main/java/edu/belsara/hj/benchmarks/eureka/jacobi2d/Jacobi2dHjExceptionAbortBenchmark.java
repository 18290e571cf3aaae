/*
 * Runs a blocked 2D Jacobi stencil as a pipeline of dataflow tasks and stops early once a
 * converged result is recorded. runIteration seeds iteration -1 in two maps keyed by iteration
 * number. One map holds a spawn-complete future per iteration and the other holds each iteration's
 * per-block delta futures. Inside a finish, spawnIterations schedules a window of up to numBuffers
 * iterations. Each block task waits on blocks of the previous iteration, and a completion task
 * merges the block deltas, extends the window and records convergence, while later work aborts by
 * throwing AbortedException.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.javafj.AbortedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static edu.belsara.hj.Module0.finish;
import static edu.belsara.hj.Module0.newDDF;
import static edu.belsara.hj.Module1.asyncAwait;
import static edu.belsara.hj.Module1.futureAwait;

/**
 * Jacobi2D Parallel Computation in Habanero-Java (HJ) with termination.
 */

public class Jacobi2dHjExceptionAbortBenchmark extends Benchmark {

    /**
     * Instances come only from main, which hands one to the benchmark runner.
     */
    private Jacobi2dHjExceptionAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Jacobi2dHjExceptionAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Settings land in static Jacobi2dConfig fields that every task below reads directly.
        Jacobi2dConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        Jacobi2dConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // Converged means the largest block change fell strictly below epsilon, so a delta equal
        // to epsilon keeps iterating.
        final HjLambda<Double, Boolean> convergenceChecker = new HjLambda<Double, Boolean>() {
            @Override
            public Boolean apply(Double delta) {
                return delta < Jacobi2dConfig.epsilon;
            }
        };

        // Every task of one run shares both maps; iteration -1 is seeded as an already-finished
        // predecessor, so iteration 0 needs no special case.
        final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker = new ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>>();
        final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker = new ConcurrentHashMap<Integer, HjFuture<Double>[][]>();
        prepareForZerothIteration(iterSpawnTracker, iterDataBlockTracker);

        final AtomicReference<Jacobi2dConfig.IntDouble> resultRef = new AtomicReference<Jacobi2dConfig.IntDouble>(null);
        /*
         * Start Main LOOP to a desired approximation
         */
        finish(new HjSuspendable() {
                   @Override
                   public void run() throws SuspendableException {
                       // finish waits for all tasks spawned transitively from here, so the result
                       // is read below only after every iteration task has ended or aborted.
                       spawnIterations(0, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
                   }
               }
        );

        final Jacobi2dConfig.IntDouble result = resultRef.get();
        if (result != null) {
            System.out.printf("%25s = %-10s \n", "Delta", result.delta);
            System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
        } else {
            // The size also counts the seeded -1 entry, so it is excluded here.
            System.out.printf("%25s = %-10s \n", "No result, #iterations", iterSpawnTracker.size() - 1);
        }
    }

    private
    static void prepareForZerothIteration(final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker, final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker) {
        // Integer division gives the blocks per side, for example 1000 / 64 gives 15.
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;

        // A filled spawn future and zero-valued block futures let iteration 0's dependences
        // resolve at once.
        final HjDataDrivenFuture<Boolean> spawnFuture = newDDF();
        spawnFuture.put(true);
        iterSpawnTracker.put(-1, spawnFuture);

        final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];
        for (int rr = 0; rr < numBlocks; rr++) {
            for (int cc = 0; cc < numBlocks; cc++) {
                final HjDataDrivenFuture<Double> loopDdf = newDDF();
                loopDdf.put(0d);
                blockTrackerArray[rr][cc] = loopDdf;
            }
        }
        iterDataBlockTracker.put(-1, blockTrackerArray);
    }

    protected
    static void spawnIterations(final int iteration, final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
                                final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
                                final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
                                final HjLambda<Double, Boolean> convergenceChecker) {
        // The window starts at the given iteration and is capped by both numBuffers and maxIters,
        // for example numBuffers 3 from iteration 5 schedules 5, 6 and 7.
        final int iterLimit = Math.min(iteration + Jacobi2dConfig.numBuffers, Jacobi2dConfig.maxIters);
        for (int loopIter = iteration; loopIter < iterLimit; loopIter++) {
            scheduleIteration(resultRef, loopIter, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
            // Once a result before this window is recorded, spawning stops by throwing
            // AbortedException instead of scheduling further iterations.
            if (Jacobi2dConfig.convergedBefore(resultRef, iteration)) {
                // we already found a solution, so cannot continue
                throw AbortedException.INSTANCE;
            }
        }
    }

    private
    static void scheduleIteration(final AtomicReference<Jacobi2dConfig.IntDouble> resultRef, final int iteration,
                                  final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
                                  final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
                                  final HjLambda<Double, Boolean> convergenceChecker) {
        final HjDataDrivenFuture<Boolean> currIterSpawnDdf = newDDF(true);
        // putIfAbsent lets overlapping windows from different completion tasks try the same
        // iterations, while only the first to claim a number builds it.
        final HjDataDrivenFuture<Boolean> existingValue = iterSpawnTracker.putIfAbsent(iteration, currIterSpawnDdf);
        if (existingValue != null) {
            // iteration was already scheduled
            return;
        }

        // When iteration-1 already has an entry, putIfAbsent returns it unchanged, so the body
        // waits until that iteration has published its block futures.
        final HjDataDrivenFuture<Boolean> prevIterSpawnDdf = iterSpawnTracker.putIfAbsent(iteration - 1, currIterSpawnDdf);

        asyncAwait(prevIterSpawnDdf, new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;
                final int numBuffers = Jacobi2dConfig.numBuffers;
                final double[][][] bufferedDataArray = Jacobi2dConfig.bufferedArray;

                // Buffers rotate by iteration modulo numBuffers, for example with 3 buffers
                // iteration 4 reads buffer 1 and writes buffer 2, and the spawn window has the
                // same width.
                final double[][] src = bufferedDataArray[(iteration) % numBuffers];
                final double[][] dest = bufferedDataArray[(iteration + 1) % numBuffers];

                final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];
                final List<HjFuture<Double>> currBlockList = new ArrayList<HjFuture<Double>>();

                Jacobi2dConfig.onLoopBodyCreate();

                /*
                    * Schedule a 2D slice of the grid (without boundaries)
                    */
                for (int rr = 0; rr < numBlocks; rr++) {
                    for (int cc = 0; cc < numBlocks; cc++) {
                        // Offsets start at 1 to step past the boundary row and column, for example
                        // blockSize 64 and rr 2 give r = 129.
                        final int r = rr * Jacobi2dConfig.blockSize + 1;
                        final int c = cc * Jacobi2dConfig.blockSize + 1;

                        // The previous iteration stores this array before filling its spawn
                        // future, which this body awaited, so the entry is already present.
                        final HjFuture<Double>[][] prevBlocks = iterDataBlockTracker.get(iteration - 1);
                        final List<HjFuture<Double>> blockDependences = Jacobi2dConfig.buildDependences(rr, cc, numBlocks, prevBlocks);

                        final HjFuture<Double> blockFuture = futureAwait(blockDependences, new HjSuspendingCallable<Double>() {

                            @Override
                            public
                            Double call() throws SuspendableException {
                                // Each block checks before computing, so blocks still queued when
                                // a result lands skip the kernel.
                                if (resultRef.get() != null) {
                                    // we already found a solution, so cannot continue
                                    throw AbortedException.INSTANCE;
                                }
                                // The kernel's return value is this block's delta, which the
                                // completion task below merges.
                                return Jacobi2dConfig.jacobiIterationKernel(r, c, Jacobi2dConfig.blockSize, dest, src);
                            }
                        });
                        blockTrackerArray[rr][cc] = blockFuture;
                        currBlockList.add(blockFuture);
                    }
                }

                // Stored before the spawn future is filled at the end of this body, so the next
                // iteration never reads a missing entry.
                iterDataBlockTracker.put(iteration, blockTrackerArray);

                // Runs once every block future of this iteration has completed.
                asyncAwait(currBlockList, new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        if (Jacobi2dConfig.convergedBefore(resultRef, iteration)) {
                            // an earlier iteration converged, so cannot continue
                            throw AbortedException.INSTANCE;
                        }
                        // The next window is spawned before the deltas are merged, keeping later
                        // iterations in flight while this one is checked.
                        spawnIterations(iteration + 1, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);

                        double delta = 0d;
                        // Delta is the largest block delta, for example blocks with 0.002 and
                        // 0.0005 give 0.002, which is not converged when epsilon is 0.001.
                        for (int i = 0; i < currBlockList.size(); i++) {
                            final HjFuture<Double> loopDelta = currBlockList.get(i);
                            delta = Math.max(delta, loopDelta.safeGet());
                        }
                        final boolean converged = convergenceChecker.apply(delta);
                        if (converged) {
                            // The earliest converged iteration keeps its result, even when a later
                            // one gets here first.
                            Jacobi2dConfig.recordConvergence(resultRef, iteration, delta);
                        }
                    }
                });
                // Filling this releases iteration+1, which awaited it as its predecessor.
                currIterSpawnDdf.put(true);
            }
        });
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // Buffers are reset after each timed run so the next run starts from the same grid.
        Jacobi2dConfig.initializeBufferedDataArray();
    }

}
