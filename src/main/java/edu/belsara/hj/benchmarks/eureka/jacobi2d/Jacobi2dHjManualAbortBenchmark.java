/*
 * Runs a blocked 2-D Jacobi stencil as a dataflow of futures and stops creating work once some
 * iteration's largest block delta passes the convergence test. runIteration seeds iteration -1
 * with resolved futures, then runs InitialSpawner inside finish. spawnIterations schedules
 * iterations in windows of at most numBuffers, and each iteration's completion task calls it again
 * from the next iteration. putIfAbsent on the spawn tracker keeps an iteration from being
 * scheduled twice, and the converged iteration and delta come back through resultRef.
 */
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

public class Jacobi2dHjManualAbortBenchmark extends Benchmark {

    private Jacobi2dHjManualAbortBenchmark() {
    }

    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Jacobi2dHjManualAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        Jacobi2dConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        Jacobi2dConfig.printArgs();
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        // Reinitializes Jacobi2dConfig's buffered arrays after each timed run, before the next run
        // reads them.
        Jacobi2dConfig.initializeBufferedDataArray();
    }

    @Override
    public void runIteration() throws SuspendableException {
        final HjLambda<Double, Boolean> convergenceChecker = new ConvergenceChecker(this);

        // Both maps are keyed by iteration: one holds the DDF put once that iteration has created
        // its block tasks, the other that iteration's grid of block futures.
        final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker = new ConcurrentHashMap<>();
        final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker = new ConcurrentHashMap<>();

        prepareForZerothIteration(iterSpawnTracker, iterDataBlockTracker);

        // Stays null until a completion task records convergence; block kernels and
        // spawnIterations check it to stop early.
        final AtomicReference<Jacobi2dConfig.IntDouble> resultRef = new AtomicReference<>(null);
        // finish returns only after InitialSpawner and every task spawned from it end, so
        // resultRef is final when read below.
        Module0.finish(new InitialSpawner(this, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker));

        final Jacobi2dConfig.IntDouble result = resultRef.get();

        if (result != null) {
            System.out.printf("%25s = %-10s \n", "Delta", result.delta);
            System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
        } else {
            // The size also counts the seeded -1 entry, so it is excluded here.
            System.out.printf("%25s = %-10s \n", "No result, #iterations", iterSpawnTracker.size() - 1);
        }
    }

    private static void prepareForZerothIteration(final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
                                                  final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker) {
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;

        // The -1 spawn DDF is already TRUE, so iteration 0's IterationTask can start as soon as it
        // is scheduled.
        final HjDataDrivenFuture<Boolean> spawnFuture = Module0.newDDF();
        spawnFuture.put(Boolean.TRUE);

        iterSpawnTracker.put(-1, spawnFuture);

        //noinspection unchecked
        final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];

        for (int rr = 0; rr < numBlocks; rr++) {
            for (int cc = 0; cc < numBlocks; cc++) {
                // Each seed block resolves to 0.0 at once, so iteration 0's block dependences are
                // met immediately.
                final HjDataDrivenFuture<Double> loopDdf = Module0.newDDF();
                loopDdf.put(0.0);
                blockTrackerArray[rr][cc] = loopDdf;
            }
        }
        iterDataBlockTracker.put(-1, blockTrackerArray);
    }

    protected static void spawnIterations(
            final int iteration,
            final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
            final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
            final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
            final HjLambda<Double, Boolean> convergenceChecker) {

        // Example: numBuffers 3, maxIters 10, iteration 8 gives min(11, 10) = 10, so only
        // iterations 8 and 9 are scheduled.
        final int iterLimit = Math.min(iteration + Jacobi2dConfig.numBuffers, Jacobi2dConfig.maxIters);

        for (int loopIter = iteration; loopIter < iterLimit; loopIter++) {
            scheduleIteration(resultRef, loopIter, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
            // Stop extending the window once convergence has been recorded.
            if (resultRef.get() != null) {
                return;
            }
        }
    }

    private static void scheduleIteration(
            final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
            final int iteration,
            final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
            final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
            final HjLambda<Double, Boolean> convergenceChecker) {

        // new DDF for this iteration's spawning
        final HjDataDrivenFuture<Boolean> currIterSpawnDdf = Module0.newDDF(true);
        // putIfAbsent returns null only for the first caller, so overlapping windows from
        // successive completion tasks skip iterations already scheduled.
        final HjDataDrivenFuture<Boolean> existingValue = iterSpawnTracker.putIfAbsent(iteration, currIterSpawnDdf);
        if (existingValue != null) {
            // this iteration has already been spawned
            return;
        }

        // get previous iteration's spawning DDF
        final HjDataDrivenFuture<Boolean> prevIterSpawnDdf = iterSpawnTracker.putIfAbsent(iteration - 1, currIterSpawnDdf);

        // await completion of previous iteration's spawn
        Module1.asyncAwait(prevIterSpawnDdf, new IterationTask(iteration, iterDataBlockTracker, resultRef, iterSpawnTracker, convergenceChecker, currIterSpawnDdf));
    }
}
