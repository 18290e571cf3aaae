package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.api.HjLambda;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared configuration for the Rician denoising benchmarks: a SIZE x SIZE noisy image (a bright
 * square on a dark ground with Rician noise of deviation SIGMA) and a ring of NUM_BUFFERS buffers.
 */
public class RicianDenoisingConfig {

    protected static int SIZE = 256;

    /**
     * Buffers in the ring; iteration k reads buffer (k - 1) % NUM_BUFFERS and writes k % NUM_BUFFERS.
     */
    protected static int NUM_BUFFERS = 3;

    /**
     * Rows per async block.
     */
    protected static int ROW_BLOCKS = 16;

    protected static double SIGMA = 0.05;
    protected static double LAMBDA = 0.065;

    /**
     * The sweeps stop once the largest change of a cell falls below this.
     */
    protected static double TOLERANCE = 1e-3;

    protected static double[][] dataArray;
    protected static double[][][] bufferedArray;

    protected static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-n":
                    SIZE = Integer.parseInt(args[++i]);
                    break;
                case "-nb":
                    NUM_BUFFERS = Integer.parseInt(args[++i]);
                    break;
                case "-rb":
                    ROW_BLOCKS = Integer.parseInt(args[++i]);
                    break;
                case "-sigma":
                    SIGMA = Double.parseDouble(args[++i]);
                    break;
                case "-lambda":
                    LAMBDA = Double.parseDouble(args[++i]);
                    break;
                case "-tol":
                    TOLERANCE = Double.parseDouble(args[++i]);
                    break;
            }
        }
        final Random random = new Random(SIZE);
        dataArray = new double[SIZE][SIZE];
        for (int m = 0; m < SIZE; m++) {
            for (int n = 0; n < SIZE; n++) {
                final boolean inSquare = Math.abs(m - SIZE / 2) < SIZE / 4 && Math.abs(n - SIZE / 2) < SIZE / 4;
                final double clean = inSquare ? 0.8 : 0.2;
                dataArray[m][n] = Math.hypot(clean + SIGMA * random.nextGaussian(), SIGMA * random.nextGaussian());
            }
        }
        initializeBufferedDataArray();
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Size", SIZE);
        System.out.printf("%25s = %-10s \n", "Buffers", NUM_BUFFERS);
        System.out.printf("%25s = %-10s \n", "Row blocks", ROW_BLOCKS);
        System.out.printf("%25s = %-10s \n", "Sigma", SIGMA);
        System.out.printf("%25s = %-10s \n", "Lambda", LAMBDA);
        System.out.printf("%25s = %-10s \n", "Tolerance", TOLERANCE);
    }

    /**
     * Sets every buffer to a copy of the noisy image.
     */
    protected static void initializeBufferedDataArray() {
        bufferedArray = new double[NUM_BUFFERS][SIZE][];
        for (final double[][] buffer : bufferedArray) {
            for (int m = 0; m < SIZE; m++) {
                buffer[m] = dataArray[m].clone();
            }
        }
    }

    protected static double SQR(final double x) {
        return x * x;
    }

    protected static double RIGHT(final double[][] a, final int m, final int n) {
        return a[m][n + 1];
    }

    protected static double LEFT(final double[][] a, final int m, final int n) {
        return a[m][n - 1];
    }

    protected static double UP(final double[][] a, final int m, final int n) {
        return a[m - 1][n];
    }

    protected static double DOWN(final double[][] a, final int m, final int n) {
        return a[m + 1][n];
    }

    /**
     * The tracker's entry for the iteration, made by the factory if there is none yet.
     */
    protected static <T> T retrieveSpawnDdfForIteration(final int iteration, final ConcurrentHashMap<Integer, T> tracker,
                                                        final HjLambda<Void, T> factory) {
        final T existing = tracker.get(iteration);
        if (existing != null) {
            return existing;
        }
        final T created = factory.apply(null);
        final T raced = tracker.putIfAbsent(iteration, created);
        return raced == null ? created : raced;
    }

    protected static final class IntDouble {
        public final int iteration;
        public final double delta;

        public IntDouble(final int iteration, final double delta) {
            this.iteration = iteration;
            this.delta = delta;
        }
    }
}
