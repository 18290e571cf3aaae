package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

/**
 * Shared configuration for the composite search benchmarks: a 4-dimensional array of
 * dim x dim slices of rows x cols, whose cells hold their position in row-major order
 * (0, 1, 2, ...), and the value to find.
 */
public final class CompositeSearchConfig {

    /**
     * Size of each of the two outer dimensions. Used with: -d value
     */
    protected static int dim = 4;

    /**
     * Used with: -r value
     */
    protected static int rows = 256;

    /**
     * Used with: -c value
     */
    protected static int cols = 256;

    /**
     * Rows of a slice searched by one task. Used with: -b value
     */
    protected static int blockSize = 16;

    /**
     * Elements between two checks for a find. Used with: -g value
     */
    protected static int granularity = 64;

    /**
     * The value to find; by default the one in the middle of the searched rows of the last slice.
     * A value outside 0 .. dim * dim * rows * cols - 1 is not in the array. Used with: -item value
     */
    protected static Integer itemToFind = null;

    /**
     * Count the comparisons. Used with: -count or -work
     */
    protected static boolean count = false;

    protected static Object dataArray = null;

    private static final ThreadLocalCounter counter = new ThreadLocalCounter();

    private CompositeSearchConfig() {
    }

    protected static void parseArgs(final String[] args) {
        itemToFind = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-d":
                    dim = Integer.parseInt(args[++i]);
                    break;
                case "-r":
                    rows = Integer.parseInt(args[++i]);
                    break;
                case "-c":
                    cols = Integer.parseInt(args[++i]);
                    break;
                case "-b":
                    blockSize = Integer.parseInt(args[++i]);
                    break;
                case "-g":
                    granularity = Integer.parseInt(args[++i]);
                    break;
                case "-item":
                    itemToFind = Integer.valueOf(args[++i]);
                    break;
                case "-count":
                case "-work":
                    count = true;
                    break;
            }
        }
        if (itemToFind == null) {
            itemToFind = (dim * dim - 1) * rows * cols + (rows / blockSize) * blockSize / 2 * cols + cols / 2;
        }
        final Integer[][][][] data = new Integer[dim][dim][rows][cols];
        int value = 0;
        for (Integer[][][] slices : data) {
            for (Integer[][] slice : slices) {
                for (Integer[] row : slice) {
                    for (int j = 0; j < cols; j++) {
                        row[j] = value++;
                    }
                }
            }
        }
        dataArray = data;
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Dimensions", dim + " x " + dim + " x " + rows + " x " + cols);
        System.out.printf("%25s = %-10s \n", "Block size", blockSize);
        System.out.printf("%25s = %-10s \n", "Granularity", granularity);
        System.out.printf("%25s = %-10s \n", "Item", itemToFind);
        System.out.printf("%25s = %-10s \n", "Count", count);
    }

    protected static void cleanup(final Benchmark benchmark) {
        if (count) {
            benchmark.track("Comparisons", counter.get());
            counter.reset();
        }
    }

    protected static boolean itemFoundPredicate(final Object[] row, final int index) {
        if (count) {
            counter.increment();
        }
        return itemToFind.equals(row[index]);
    }
}
