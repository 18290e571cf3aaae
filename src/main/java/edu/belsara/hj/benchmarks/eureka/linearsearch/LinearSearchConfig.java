package edu.belsara.hj.benchmarks.eureka.linearsearch;

import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

/**
 * Shared configuration for the linear search benchmarks: a rows x cols table whose cell (i, j)
 * holds the value i * cols + j, and the value to find.
 */
public final class LinearSearchConfig {

    /**
     * Used with: -r value
     */
    protected static int rows = 1000;

    /**
     * Used with: -c value
     */
    protected static int cols = 1000;

    /**
     * Rows searched by one task. Used with: -b value
     */
    protected static int blockSize = 64;

    /**
     * Columns between two checks for a find. Used with: -g value
     */
    protected static int granularity = 100;

    /**
     * The value to find; by default the one in the middle of the searched rows. A value outside
     * 0 .. rows * cols - 1 is not in the table. Used with: -item value
     */
    protected static Integer itemToFind = null;

    /**
     * Count the comparisons. Used with: -count or -work
     */
    protected static boolean count = false;

    private static Integer[][] dataArray = null;
    private static final ThreadLocalCounter counter = new ThreadLocalCounter();

    private LinearSearchConfig() {
    }

    protected static void parseArgs(final String[] args) {
        itemToFind = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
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
            itemToFind = (rows / blockSize) * blockSize / 2 * cols + cols / 2;
        }
        dataArray = new Integer[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                dataArray[i][j] = i * cols + j;
            }
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Rows", rows);
        System.out.printf("%25s = %-10s \n", "Cols", cols);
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

    protected static int numRows() {
        return rows;
    }

    protected static int numCols() {
        return cols;
    }

    protected static Object[] retrieveRow(final int rowIndex) {
        return dataArray[rowIndex];
    }

    protected static boolean itemFoundPredicate(final Object[] row, final int col) {
        if (count) {
            counter.increment();
        }
        return itemToFind.equals(row[col]);
    }
}
