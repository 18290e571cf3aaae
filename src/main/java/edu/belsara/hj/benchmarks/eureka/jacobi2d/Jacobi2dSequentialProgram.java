/*
 * Runs the same blocked Jacobi sweeps on one thread as a baseline for the parallel version. Each
 * pass of the do-while reads one buffer of bufferedArray, writes the next, and takes the largest
 * kernel value as delta. It repeats while delta exceeds epsilon; there is no maxIters cap, so only
 * convergence ends the loop.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

import java.io.IOException;

/**
 * Sequential Jacobi program without transformation
 */
public class Jacobi2dSequentialProgram extends Benchmark {

    private Jacobi2dSequentialProgram() {
    }

    /**
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Jacobi2dSequentialProgram());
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
        final int dataSize = Jacobi2dConfig.dataSize;
        final int dataLength = dataSize + 2;
        final int blockSize = Jacobi2dConfig.blockSize;
        final int numBuffers = Jacobi2dConfig.numBuffers;
        final double epsilon = Jacobi2dConfig.epsilon;

        final double[][][] bufferedDataArray = Jacobi2dConfig.bufferedArray;
        try {
            int iteration = 0;
            double delta;

            do {
                // Same rotation as IterationBody: with numBuffers 2, even iterations read buffer 0
                // and write buffer 1.
                final double[][] src  = bufferedDataArray[iteration % numBuffers];
                final double[][] dest = bufferedDataArray[(iteration + 1) % numBuffers];

                // Reset per sweep, so the loop test sees only this sweep's largest change.
                delta = 0.0d;

                final int numBlocks = dataSize / blockSize;

                Jacobi2dConfig.onLoopBodyCreate();
                for (int rr = 0; rr < numBlocks; rr++) {
                    for (int cc = 0; cc < numBlocks; cc++) {
                        final int r = rr * blockSize + 1;
                        final int c = cc * blockSize + 1;

                        for (int i = r, bi = 0; bi < blockSize; i++, bi++) {
                            for (int j = c, bj = 0; bj < blockSize; j++, bj++) {
                                final Double diff = Jacobi2dConfig.jacobiIterationKernel(r, c, blockSize, dest, src);
                                delta = Math.max(delta, diff);
                            }
                        }
                    }
                }

                // next iteration
                iteration++;

            } while (delta > epsilon);

            System.out.printf("%25s = %-10s \n", "Delta", delta);
            // iteration was incremented after the last sweep, so one is taken off to report that
            // sweep's zero-based number; converging on the first sweep prints 0.
            System.out.printf("%25s = %-10s \n", "#iterations", (iteration - 1));

        } catch (final Exception e) {
            // Failures are printed rather than rethrown, so the benchmark run carries on.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // Restores the buffers between runs, since each run overwrites them in place.
        Jacobi2dConfig.initializeBufferedDataArray();
    }
}
