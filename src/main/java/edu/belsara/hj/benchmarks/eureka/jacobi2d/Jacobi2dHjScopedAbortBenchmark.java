package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>Jacobi 2D benchmark.
 *
 * The Jacobi matrices are statically segmented into blocks. Each block depends on blocks
 * from the previous iteration. This means that the blocks can be processed independent of each other.
 *
 * Eureka description:
 *   Currently converged? Notify all iterations to stop. Use structured finish
 *
 */
public class Jacobi2dHjScopedAbortBenchmark extends Benchmark {

    private Jacobi2dHjScopedAbortBenchmark() {
    }

    /**
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Jacobi2dHjScopedAbortBenchmark());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final String[] args) throws IOException {
        Jacobi2dConfig.parseArgs(args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printArgInfo() {
        Jacobi2dConfig.printArgs();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runIteration() throws SuspendableException {
        final HjLambda<Double, Boolean> convergenceChecker = new ConvergenceChecker(this);

        // Spawn DDF per iteration, keyed by iteration number. It is put only after that
        // iteration's body has published its block futures, which then lets the next iteration
        // start.
        final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker = new ConcurrentHashMap<>();

        // Data block futures of each iteration, keyed by iteration number.
        final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker = new ConcurrentHashMap<>();
        // Entries under key -1 give iteration 0 a predecessor that has already completed.
        prepareForZerothIteration(iterSpawnTracker, iterDataBlockTracker);

        final AtomicReference<Jacobi2dConfig.IntDouble> resultRef = new AtomicReference<>(null);
        // finish returns only after every iteration and block task spawned inside it has ended,
        // including those still running after convergence.
        Module0.finish(new IterationStarter(this, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker));

        // Stays null when no iteration converged before maxIters.
        final Jacobi2dConfig.IntDouble result = resultRef.get();
        if (result != null) {
            System.out.printf("%25s = %-10s \n", "Delta", result.delta);
            System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
        } else {
            // The size includes the -1 sentinel entry, so one is taken off to give the number of
            // iterations scheduled.
            System.out.printf("%25s = %-10s \n", "No result, #iterations", iterSpawnTracker.size() - 1);
        }
    }

    /**
     * Prepare the trackers for the zeroth iteration
     *
     * @param iterSpawnTracker Keep track of whether an iteration is spawned such that next iteration can be spawned
     * when iteration completes.
     * @param iterDataBlockTracker Keep track of data blocks for each iteration such that the next iteration can use
     * the data blocks from the previous iteration to build its dependence list.
     */
    private static void prepareForZerothIteration(
            final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
            final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker) {

        // Integer division; e.g. dataSize 100 and blockSize 25 give 4 blocks per side.
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;

        final HjDataDrivenFuture<Boolean> spawnFuture = Module0.newDDF();
        // Put at once so that iteration 0 never waits on its predecessor.
        spawnFuture.put(true);
        iterSpawnTracker.put(-1, spawnFuture);

        @SuppressWarnings("unchecked") final HjFuture<Double>[][] blockTrackerArray = (HjFuture<Double>[][]) (new HjFuture<?>[numBlocks][numBlocks]);
        for (int rr = 0; rr < numBlocks; rr++) {
            for (int cc = 0; cc < numBlocks; cc++) {
                final HjDataDrivenFuture<Double> loopDdf = Module0.newDDF();
                // These futures are already resolved to 0.0, so iteration 0's block dependences
                // are met immediately.
                loopDdf.put(0.0d);
                blockTrackerArray[rr][cc] = loopDdf;
            }
        }
        iterDataBlockTracker.put(-1, blockTrackerArray);
    }

    /**
     * Spawns iterations.
     *
     * @param iteration Current iteration.
     * @param resultRef Stores the final result.
     * @param iterSpawnTracker Keep track of whether an iteration is spawned such that next iteration can be spawned
     * when iteration completes.
     * @param iterDataBlockTracker Keep track of data blocks for each iteration such that the next iteration can use
     * the data blocks from the previous iteration to build its dependence list.
     * @param convergenceChecker Checks for convergence.
     */
    protected static void spawnIterations(
            final int iteration,
            final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
            final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
            final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
            final HjLambda<Double, Boolean> convergenceChecker) {

        // Schedules at most numBuffers iterations ahead, the same count as the rotating buffers,
        // capped at maxIters; e.g. iteration 5, numBuffers 3 and maxIters 100 schedule 5, 6 and 7.
        final int iterLimit = Math.min(iteration + Jacobi2dConfig.numBuffers, Jacobi2dConfig.maxIters);

        for (int loopIter = iteration; loopIter < iterLimit; loopIter++) {
            scheduleIteration(resultRef, loopIter, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
        }
    }

    private static void scheduleIteration(
            final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
            final int iteration,
            final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
            final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
            final HjLambda<Double, Boolean> convergenceChecker) {

        final HjDataDrivenFuture<Boolean> currIterSpawnDdf = Module0.newDDF(true);
        // Successive BlockCompletion tasks call this with overlapping ranges; putIfAbsent lets
        // exactly one caller schedule each iteration.
        final HjDataDrivenFuture<Boolean> existingValue = iterSpawnTracker.putIfAbsent(iteration, currIterSpawnDdf);

        // Iterations are scheduled in ascending order, so the previous entry already exists.
        // putIfAbsent returns its DDF, and the body waits until that iteration has published its
        // block futures.
        if (existingValue == null) {
            // we are the lucky one in this race
            final HjDataDrivenFuture<Boolean> prevIterSpawnDdf = iterSpawnTracker.putIfAbsent(iteration - 1,
                    currIterSpawnDdf);
            // respect the dependency
            Module1.asyncAwait(prevIterSpawnDdf, new IterationBody(iteration, iterDataBlockTracker, resultRef, iterSpawnTracker,
                            convergenceChecker, currIterSpawnDdf)
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        Jacobi2dConfig.initializeBufferedDataArray();
    }
}
