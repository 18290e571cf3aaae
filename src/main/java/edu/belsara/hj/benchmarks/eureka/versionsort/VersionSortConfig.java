package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.benchmarks.Benchmark;

import java.util.Random;

/**
 * Shared configuration for the version sort benchmarks: the input array and the comparison count.
 */
public class VersionSortConfig {

    /**
     * Length of the input; BitonicSort sorts only powers of two.
     */
    protected static int dataSize = 1024;

    /**
     * Comparisons between two checks of the shared result flag.
     */
    protected static int granularity = 1000;

    protected static boolean debug = false;

    /**
     * The unsorted input, the same for every run.
     */
    protected static int[] DATA_ARRAY;

    /**
     * Comparisons made by all sorts since the last cleanup.
     */
    private static long comparisons = 0;

    protected static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-n":
                    dataSize = Integer.parseInt(args[++i]);
                    break;
                case "-g":
                    granularity = Integer.parseInt(args[++i]);
                    break;
                case "-debug":
                case "-verbose":
                    debug = true;
                    break;
            }
        }
        final Random random = new Random(dataSize);
        DATA_ARRAY = new int[dataSize];
        for (int i = 0; i < dataSize; i++) {
            DATA_ARRAY[i] = random.nextInt(dataSize);
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Data Size", dataSize);
        System.out.printf("%25s = %-10s \n", "Granularity", granularity);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Whether the array is in non-decreasing order.
     */
    protected static boolean valid(final int[] array) {
        for (int i = 1; i < array.length; i++) {
            if (array[i - 1] > array[i]) {
                return false;
            }
        }
        return true;
    }

    protected static synchronized void increment(final long count) {
        comparisons += count;
    }

    /**
     * Records the comparisons of the iteration with the benchmark and starts a new count.
     */
    protected static synchronized void cleanup(final Benchmark benchmark) {
        benchmark.track("Comparisons", comparisons);
        comparisons = 0;
    }
}
