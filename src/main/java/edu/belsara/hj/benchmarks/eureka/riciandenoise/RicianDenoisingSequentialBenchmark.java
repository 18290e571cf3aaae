/*
 * Benchmark entry point that runs a sequential Rician denoising pass on the image data held in
 * RicianDenoisingConfig. The runner calls initialize to parse arguments, then runIteration(Fiber)
 * for each timed run, then cleanupIteration to rebuild the buffered arrays between runs.
 * ricianDenoise repeats ricianDenoiseIter until the largest per-cell change falls below the
 * tolerance or 750 iterations pass. Each sweep reads one buffer of bufferedArray and writes the
 * next, using dataArray as the fixed noisy input.
 */
package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;

/**
 * Entry class to benchmark the sequential version of Rician Denoising algorithm.
 */
public class RicianDenoisingSequentialBenchmark extends Benchmark {

    /**
     * Private constructor, instances are created in main().
     */
    private RicianDenoisingSequentialBenchmark() {
        // Intentionally empty constructor
    }

    /**
     * main method
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new RicianDenoisingSequentialBenchmark());
    }

    /*
     * (non-Javadoc)
     * @see edu.belsara.hj.benchmarks.Benchmark#initialize(java.lang.String [])
     */
    @Override
    public void initialize(final String[] args) throws IOException {
        RicianDenoisingConfig.parseArgs(args);
    }

    /*
     * (non-Javadoc)
     * @see edu.belsara.hj.benchmarks.Benchmark#printArgInfo()
     */
    @Override
    public void printArgInfo() {
        RicianDenoisingConfig.printArgs();
    }

    /*
     * (non-Javadoc)
     * @see edu.belsara.hj.benchmarks.Benchmark#runIteration(edu.belsara.kilim.Fiber)
     */
    @Override
    public void runIteration(final Fiber $fiber) throws SuspendableException {
        double[][] dataArray = RicianDenoisingConfig.dataArray;
        double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;
        int M = RicianDenoisingConfig.SIZE;
        int N = RicianDenoisingConfig.SIZE;
        // The iteration cap of 750 is fixed here rather than read from the config.
        ricianDenoise(bufferedArray, dataArray, RicianDenoisingConfig.SIGMA,
                RicianDenoisingConfig.LAMBDA, RicianDenoisingConfig.TOLERANCE, 750);
    }

    /*
     * (non-Javadoc)
     * @see edu.belsara.hj.benchmarks.Benchmark#runIteration()
     */
    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
     * (non-Javadoc)
     * @see edu.belsara.hj.benchmarks.Benchmark#cleanupIteration(boolean, double)
     */
    @Override
    public void cleanupIteration(final boolean lastIter, final double totalTimeMillis) {
        // ricianDenoise writes into bufferedArray in place, so the buffers are reset here so the
        // next timed iteration starts from them afresh.
        RicianDenoisingConfig.initializeBufferedDataArray();
    }

    private static void ricianDenoise(final double[][][] bufferedArray, final double[][] dataArray, final double sigma, final double lambda,
                                      final double tolerance,
                                      final int maxIterations) {
        int M = RicianDenoisingConfig.SIZE;
        int N = RicianDenoisingConfig.SIZE;

        // algorithm parameters
        double sigma2 = RicianDenoisingConfig.SQR(sigma);
        // gamma weights the data-fidelity term against the smoothing term in the update below.
        double gamma = lambda / sigma2;

        boolean converged = false;
        double computedTolerance = 0;

        int iter;
        // iter is declared outside the loop so the converged branch can report the iteration count
        // at which the loop stopped.
        for (iter = 1; iter <= maxIterations; iter++) {
            computedTolerance = ricianDenoiseIter(iter, bufferedArray, dataArray, M, N, sigma2, gamma);

            // Stops on the first sweep whose largest change is strictly below tolerance; a change
            // equal to it keeps iterating.
            if (computedTolerance < tolerance) {
                converged = true;
                break;
            }
        }

        if (converged) {
            System.out.printf("Converged in %d iterations with tolerance %f.\n", iter, computedTolerance);
        } else {
            // On exhaustion iter has reached maxIterations + 1, so maxIterations itself is printed
            // instead.
            System.out.printf("Maximum iterations (%d) exceeded with tolerance %f.\n",
                    maxIterations, computedTolerance);
        }
    }

    private static double ricianDenoiseIter(final int iter, final double[][][] data, final double[][] origin,
                                            final int M, final int N, final double sigma2, final double gamma) {
        int numBuffers = data.length;
        // Buffers rotate by iteration number: with two buffers, iter 1 reads data[0] and writes
        // data[1], and iter 2 reads data[1] and writes data[0].
        double[][] src = data[(iter - 1) % numBuffers];
        double[][] dst = data[(iter + 0) % numBuffers];
        // g and r are fresh per sweep and only interior cells are filled, so their border entries
        // stay 0.
        double[][] g = new double[M][N];

        // g <- 1.0 / sqrt( 1e-20 + (D_x U)^2 + (D_y U)^2)
        for (int m = 1; m < M - 1; m++) {
            for (int n = 1; n < N - 1; n++) {
                // The 1e-20 term keeps the root positive when all four differences are zero,
                // giving gradU = 1e-10 and g = 1e10 instead of a division by zero.
                double gradU = Math.sqrt(1e-20
                        + RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.RIGHT(src, m, n))
                        + RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.LEFT(src, m, n))
                        + RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.DOWN(src, m, n))
                        + RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.UP(src, m, n)));
                g[m][n] = 1.0 / gradU;
            }
        }

        // r <- f(u0 * u / sigma2), rational approximation
        double[][] r = new double[M][N];
        for (int m = 1; m < M - 1; m++) {
            for (int n = 1; n < N - 1; n++) {
                double r1 = src[m][n] * origin[m][n] / sigma2;
                // Ratio of two cubics in r1: r1 = 0 gives 0, and for large r1 both leading terms
                // are r1 cubed, so the result approaches 1.
                r[m][n] = r1 * (2.38944 + r1 * (0.950037 + r1)) /
                        (4.65314 + r1 * (2.57541 + r1 * (1.48937 + r1)));
            }
        }

        // main Rician denoising update
        for (int m = 1; m < M - 1; m++) {
            for (int n = 1; n < N - 1; n++) {
                double rSqr = RicianDenoisingConfig.RIGHT(src, m, n) * RicianDenoisingConfig.RIGHT(g, m, n);
                double lSqr = RicianDenoisingConfig.LEFT(src, m, n) * RicianDenoisingConfig.LEFT(g, m, n);
                double dSqr = RicianDenoisingConfig.DOWN(src, m, n) * RicianDenoisingConfig.DOWN(g, m, n);
                double uSqr = RicianDenoisingConfig.UP(src, m, n) * RicianDenoisingConfig.UP(g, m, n);
                // Combines the current value with the g-weighted neighbour values of src and the
                // gamma-scaled data term; the factor 5 appears in both numerator and denominator.
                double numerator = src[m][n] + 5 * (rSqr + lSqr + dSqr + uSqr
                        + gamma * origin[m][n] * r[m][n]);
                // The denominator sums the same g weights and gamma, so dst is a weighted average
                // of src, its neighbours and the data term.
                double denominator = 1.0
                        + 5 * (RicianDenoisingConfig.RIGHT(g, m, n)
                        + RicianDenoisingConfig.LEFT(g, m, n)
                        + RicianDenoisingConfig.DOWN(g, m, n)
                        + RicianDenoisingConfig.UP(g, m, n) + gamma);
                // Only interior cells of dst are written; its first and last rows and columns keep
                // whatever the buffer already held.
                dst[m][n] = numerator / denominator;
            }
        }

        // maximum change between the two buffers
        double loopTolerance = 0;
        for (int m = 1; m < M - 1; m++) {
            for (int n = 1; n < N - 1; n++) {
                // The result is the largest absolute change over interior cells, which
                // ricianDenoise compares with the tolerance.
                loopTolerance = Math.max(Math.abs(src[m][n] - dst[m][n]), loopTolerance);
            }
        }

        return loopTolerance;
    }
}
