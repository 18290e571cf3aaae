/*
 * Runs an iterative Rician denoising of a shared image as a chain of asynchronous tasks, one per
 * iteration, which run strictly in order even though each is spawned before its predecessor
 * finishes. Latches stored in a concurrent map link the chain: the map key is the iteration
 * number, each task waits on the latch of iteration - 1 and releases its own when done, and the
 * entry under -1 signals that a result was recorded. Each iteration computes per-pixel weights in
 * phase1 and writes the next image into a rotating buffer in phase2. It then compares the old and
 * new buffers to decide whether to stop. Blocking waits go through the fork-join pool's
 * managed-blocker hook.
 */
package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjProcedureInt1D;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.eureka.riciandenoise.RicianDenoisingConfig.IntDouble;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.hj.runtime.util.ModCountDownLatch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

public class RicianDenoisingJucSpeculationBenchmark extends Benchmark {
    private RicianDenoisingJucSpeculationBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new RicianDenoisingJucSpeculationBenchmark());
    }

    public void initialize(String[] args) throws IOException {
        // The runtime type is set before arguments are parsed, so it is in place before any async
        // or finish call made by runIteration.
        HjSystemProperty.runtime.set(RuntimeType.JAVA_UTIL_CONCURRENT.shortName);
        RicianDenoisingConfig.parseArgs(args);
    }

    public void printArgInfo() {
        RicianDenoisingConfig.printArgs();
    }

    public void runIteration() throws SuspendableException {
        // The finish waits for every task spawned transitively, including the printer and each
        // speculative iteration, so a benchmark iteration ends only after the chain stops.
        Module0.finish(new HjSuspendable() {
            public void run() throws SuspendableException {
                ricianDenoise();
            }
        });
    }

    public void cleanupIteration(boolean lastIter, double exTimeMillis) {
        // Every run overwrites the rotating buffers, so they are rebuilt before the next run
        // starts again from the same input.
        RicianDenoisingConfig.initializeBufferedDataArray();
    }

    protected void ricianDenoise() throws SuspendableException {
        final ConcurrentHashMap<Integer, ModCountDownLatch> iterationSpawnTracker = new ConcurrentHashMap<Integer, ModCountDownLatch>();

        // Stored under key -1 and counted down by the iteration that records a result, which
        // releases the printer and stops further spawning.
        final ModCountDownLatch resultFuture = new ModCountDownLatch(1);
        iterationSpawnTracker.put(-1, resultFuture);

        final ModCountDownLatch spawnFuture = new ModCountDownLatch(1);
        // this guy is already resolved
        spawnFuture.countDown();
        // Key 0 stands for an iteration 0 that is already finished, so iteration 1 can start at
        // once.
        iterationSpawnTracker.put(0, spawnFuture);

        final AtomicReference<IntDouble> resultRef = new AtomicReference<IntDouble>(null);

        final AtomicReference<IntDouble> resultRefFinal = resultRef;
        // Printer task: blocks until a result exists, then reports the recorded tolerance and
        // iteration number.
        Module1.async(new HjSuspendable() {
            public void run() throws SuspendableException {
                awaitLatch(resultFuture);
                final IntDouble result = resultRefFinal.get();
                System.out.printf("%25s = %-10s \n", "Delta", result.delta);
                System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
            }
        });

        // Seeds iterations 1 to NUM_BUFFERS; each later spawns the iteration NUM_BUFFERS ahead, so
        // with 3 buffers iterations 1, 2 and 3 are seeded and iteration 1 spawns 4 once its phase2
        // is done.
        for (int i = 1; i <= RicianDenoisingConfig.NUM_BUFFERS; i++) {
            // how many iterations to spawn before we try to sync on the result
            spawnRicianDenoisingIter(i, iterationSpawnTracker, resultRef);
        }
    }

    /**
     * The two latches are obtained from the tracker through the config helper, with ddfFactory
     * supplying a fresh single-count latch when one is needed.
     */
    protected void spawnRicianDenoisingIter(final int iteration, final ConcurrentHashMap<Integer, ModCountDownLatch> iterationSpawnTracker, final AtomicReference<IntDouble> resultRef) throws SuspendableException {
        final ModCountDownLatch resultTrackerDdf = iterationSpawnTracker.get(-1);


        // Once the result latch is at zero nothing more is spawned, which ends the chain.
        if (resultTrackerDdf.getCount() == 0) {
            System.out.println(" Bypassing iteration " + iteration);
            return;
        }

        // iteration tracker that keeps track on when the current spawn is done
        final HjLambda<Void, ModCountDownLatch> ddfFactory = new HjLambda<Void, ModCountDownLatch>() {
            public ModCountDownLatch apply(final Void b) {
                return new ModCountDownLatch(1);
            }
        };

        final ModCountDownLatch currIterSpawnDdf = RicianDenoisingConfig.retrieveSpawnDdfForIteration(iteration, iterationSpawnTracker, ddfFactory);

        final ModCountDownLatch prevIterSpawnDdf = RicianDenoisingConfig.retrieveSpawnDdfForIteration(iteration - 1, iterationSpawnTracker, ddfFactory);

        // runs this iteration once the previous iteration has been spawned
        Module1.async(new HjSuspendable() {
            public void run() throws SuspendableException {
                // This wait makes iterations run one after another, because iteration - 1 counts
                // its latch down only at the very end of its task.
                awaitLatch(prevIterSpawnDdf);
                final ModCountDownLatch resultTrackerDdf = iterationSpawnTracker.get(-1);

                // A result recorded while this task waited makes its work pointless, but its latch
                // is still released so the iteration waiting on it can also bail out.
                if (resultTrackerDdf.getCount() == 0) {
                    iterationSpawnTracker.remove(iteration - 1);
                    currIterSpawnDdf.countDown();
                    return;
                }
                final int M = RicianDenoisingConfig.SIZE;
                final int N = RicianDenoisingConfig.SIZE;

                // g at key 0 and r at key 1 are fresh for each iteration; only their interior
                // cells are written.
                final HashMap<Integer, double[][]> localData = new HashMap<Integer, double[][]>();
                localData.put(0, new double[M][N]);
                localData.put(1, new double[M][N]);

                phase1(iteration, localData);
                phase2(iteration, localData);

                final int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                // The previous latch has served its wait, so its entry is dropped and the tracker
                // does not grow with the iteration count.
                iterationSpawnTracker.remove(iteration - 1);

                // Spawned before the convergence test so the next task is queued while this one
                // still checks; it cannot run ahead, since it waits on the latch of iteration +
                // numBuffers - 1.
                if (resultTrackerDdf.getCount() != 0) {
                    // speculatively spawn the iteration that reuses this iteration's buffer
                    spawnRicianDenoisingIter(iteration + numBuffers, iterationSpawnTracker, resultRef);
                }
                final double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;

                // Buffers rotate by iteration number: iteration i reads slot (i - 1) % numBuffers,
                // and phase2 wrote slot i % numBuffers; with 3 buffers, iteration 4 compares slot
                // 0 against slot 1.
                final double[][] u_array = bufferedArray[(iteration - 1) % numBuffers];
                final double[][] u_arrayNew = bufferedArray[(iteration) % numBuffers];

                double computedTolerance = 0.0;
                // The tolerance is the largest absolute change over interior cells; border rows
                // and columns are skipped because the phases never write them.
                for (int m = 1; m < M - 1; m++) {
                    for (int n = 1; n < N - 1; n++) {
                        computedTolerance = Math.max(Math.abs(u_array[m][n] - u_arrayNew[m][n]), computedTolerance);
                    }
                }

                // compareAndSet keeps the first recorded result; since the chain runs in order,
                // that is the earliest iteration that converged or reached the 750 cap.
                if (computedTolerance < RicianDenoisingConfig.TOLERANCE) {
                    // this indicate convergence!
                    resultRef.compareAndSet(null, new IntDouble(iteration, computedTolerance));
                    resultTrackerDdf.countDown();
                } else if (iteration >= 750) {
                    // convergence has not happened
                    resultRef.compareAndSet(null, new IntDouble(iteration, computedTolerance));
                    resultTrackerDdf.countDown();
                }
                // Released only after the check and record: iteration + 2 overwrites the buffer
                // read above, and a later iteration must not record before this one.
                currIterSpawnDdf.countDown();
            }
        });
    }

    /**
     * Fills g with the reciprocal gradient magnitude of the previous image and r with a rational
     * function of that image times the input data. The two loops only read shared inputs and write
     * different arrays, so they run concurrently in one finish, which returns once both are
     * complete.
     */
    private void phase1(final int iteration, final Map<Integer, double[][]> localData) throws SuspendableException {
        // positions 0/1 for g/r
        Module0.finish(new HjSuspendable() {
            public void run() throws SuspendableException {
                final int M = RicianDenoisingConfig.SIZE;
                final int N = RicianDenoisingConfig.SIZE;
                parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                    public void apply(final int m) {
                        final int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                        final double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;
                        final double[][] u_array = bufferedArray[(iteration - 1) % numBuffers];
                        final double[][] g_array = localData.get(0);
                        for (int n = 1; n < N - 1; n++) {
                            // The 1e-20 keeps the root above zero, so a pixel equal to all four
                            // neighbours gets a large finite weight instead of a division by zero.
                            final double term = Math.sqrt(1e-20 +
                                    RicianDenoisingConfig.SQR(u_array[m][n] -
                                            RicianDenoisingConfig.RIGHT(u_array, m, n)) +
                                    RicianDenoisingConfig.SQR(u_array[m][n] -
                                            RicianDenoisingConfig.LEFT(u_array, m, n)) +
                                    RicianDenoisingConfig.SQR(u_array[m][n] -
                                            RicianDenoisingConfig.DOWN(u_array, m, n)) +
                                    RicianDenoisingConfig.SQR(u_array[m][n] -
                                            RicianDenoisingConfig.UP(u_array, m, n)));
                            g_array[m][n] = 1.0 / term;
                        }
                    }
                });
                parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                    public void apply(final int m) {
                        final int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                        final double[][] u_array = RicianDenoisingConfig.bufferedArray[(iteration - 1) % numBuffers];
                        final double[][] u0_array = RicianDenoisingConfig.dataArray;
                        final double[][] r_array = localData.get(1);
                        for (int n = 1; n < N - 1; n++) {
                            final double den = RicianDenoisingConfig.SQR(RicianDenoisingConfig.SIGMA);
                            // Example: u = u0 = sigma gives x = 1 and r = (2.38944 + 1.950037) /
                            // (4.65314 + 2.57541 + 2.48937) ≈ 4.3395 / 9.7179 ≈ 0.4465.
                            final double x = u_array[m][n] * u0_array[m][n] / den;
                            r_array[m][n] = (x * (2.38944 + x * (0.950037 + x))) /
                                    (4.65314 + x * (2.57541 + x * (1.48937 + x)));
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the next image into slot iteration % numBuffers. Each interior pixel becomes a
     * weighted average of its old value, its four neighbours weighted by their g values and the
     * data term gamma * u0 * r, with 5.0 scaling every term except the old value. It must follow
     * phase1, whose g and r it reads. Its finish makes the new image complete before the caller
     * compares buffers.
     */
    private void phase2(final int iteration, final Map<Integer, double[][]> localData) throws SuspendableException {
        Module0.finish(new HjSuspendable() {
            public void run() throws SuspendableException {
                final int M = RicianDenoisingConfig.SIZE;
                final int N = RicianDenoisingConfig.SIZE;
                parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                    public void apply(final int m) {
                        final double sigma2 = RicianDenoisingConfig.SQR(RicianDenoisingConfig.SIGMA);
                        // gamma = LAMBDA / sigma squared sets how strongly each pixel is pulled
                        // toward the input data.
                        final double gamma = RicianDenoisingConfig.LAMBDA / sigma2;
                        final double[][] g_array = localData.get(0);
                        final double[][] r_array = localData.get(1);
                        final int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                        final double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;
                        final double[][] u_array = bufferedArray[(iteration - 1) % numBuffers];
                        final double[][] newU_array = bufferedArray[(iteration) % numBuffers];
                        for (int n = 1; n < N - 1; n++) {
                            final double rSqr = RicianDenoisingConfig.RIGHT(u_array, m, n) * RicianDenoisingConfig.RIGHT(g_array, m, n);
                            final double lSqr = RicianDenoisingConfig.LEFT(u_array, m, n) * RicianDenoisingConfig.LEFT(g_array, m, n);
                            final double dSqr = RicianDenoisingConfig.DOWN(u_array, m, n) * RicianDenoisingConfig.DOWN(g_array, m, n);
                            final double uSqr = RicianDenoisingConfig.UP(u_array, m, n) * RicianDenoisingConfig.UP(g_array, m, n);
                            final double numerator = u_array[m][n] + 5.0 * (rSqr + lSqr + dSqr + uSqr + gamma * RicianDenoisingConfig.dataArray[m][n] * r_array[m][n]);
                            final double denominator = 1.0 + 5.0 * (RicianDenoisingConfig.RIGHT(g_array, m, n) + RicianDenoisingConfig.LEFT(g_array, m, n) + RicianDenoisingConfig.DOWN(g_array, m, n) + RicianDenoisingConfig.UP(g_array, m, n) + gamma);
                            newU_array[m][n] = numerator / denominator;
                        }
                    }
                });
            }
        });
    }

    /**
     * Spawns one async per run of blockSize consecutive indices from startInc up to endExc and
     * returns without waiting; the caller's enclosing finish does the waiting. For example,
     * startInc 1, endExc 9 and blockSize 3 give tasks for 1-3, 4-6 and 7-8.
     */
    protected static void parallelFor(final int startInc, final int endExc, final int blockSize, final HjProcedureInt1D body) {
        for (int i = startInc; i < endExc; i += blockSize) {
            final int ii = i;
            Module1.async(new HjSuspendable() {
                public void run() throws SuspendableException {
                    int n = ii;
                    // The endExc bound stops the last, shorter block at the end of the range.
                    for (int numProcessed = 0; n < endExc && numProcessed < blockSize; n++, numProcessed++) {
                        body.apply(n);
                    }
                }
            });
        }
    }

    /**
     * Blocks the calling worker until the latch reaches zero, going through
     * ForkJoinPool.managedBlock so the pool may add a compensating worker while this one is
     * parked.
     */
    static void awaitLatch(final ModCountDownLatch latch) {
        final ForkJoinPool.ManagedBlocker awaitBlocker = new ForkJoinPool.ManagedBlocker() {

            boolean doneExecution = false;

            public boolean block() throws InterruptedException {
                try {
                    latch.await();
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    // Set in finally so an interrupted or failed wait still counts as done; the
                    // exception is printed and the caller continues as if the latch had been
                    // released.
                    doneExecution = true;
                }
                return doneExecution;
            }

            // This is false until block has returned, so managedBlock calls block once before the
            // blocker counts as released.
            public boolean isReleasable() {
                return doneExecution;
            }
        };
        try {
            ForkJoinPool.managedBlock(awaitBlocker);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

}
