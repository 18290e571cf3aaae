package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.Random;

/**
 * Shared configuration for the repeated search benchmarks: a rows x cols array of Integers in
 * which phase p looks for the value -(p + 1), planted once per phase in the searched rows.
 */
public class RepeatedSearchConfig {

    protected static int numRows = 1000;
    protected static int numCols = 1000;
    protected static int numPhases = 10;
    protected static int blockSize = 100;

    /**
     * Elements tested between two eureka or flag checks.
     */
    protected static int granularity = 100;

    protected static boolean count = false;

    protected static Object[][] dataArray;

    /**
     * Counts the elements tested when counting is on.
     */
    private static final ThreadLocalCounter counter = new ThreadLocalCounter();

    protected static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-rows":
                    numRows = Integer.parseInt(args[++i]);
                    break;
                case "-cols":
                    numCols = Integer.parseInt(args[++i]);
                    break;
                case "-p":
                    numPhases = Integer.parseInt(args[++i]);
                    break;
                case "-bs":
                    blockSize = Integer.parseInt(args[++i]);
                    break;
                case "-g":
                    granularity = Integer.parseInt(args[++i]);
                    break;
                case "-count":
                case "-work":
                    count = true;
                    break;
            }
        }
        final Random random = new Random(numRows * 31L + numCols);
        dataArray = new Object[numRows][numCols];
        for (final Object[] row : dataArray) {
            for (int col = 0; col < numCols; col++) {
                row[col] = random.nextInt(Integer.MAX_VALUE);
            }
        }
        // only the rows of whole blocks are searched: none, and nothing planted, when a block is
        // larger than the array
        final int searchedRows = numRows / blockSize * blockSize;
        for (int phase = 0; searchedRows > 0 && phase < numPhases; phase++) {
            final int row = random.nextInt(searchedRows);
            final int col = random.nextInt(numCols);
            dataArray[row][col] = -(phase + 1);
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Rows", numRows);
        System.out.printf("%25s = %-10s \n", "Columns", numCols);
        System.out.printf("%25s = %-10s \n", "Phases", numPhases);
        System.out.printf("%25s = %-10s \n", "Block size", blockSize);
        System.out.printf("%25s = %-10s \n", "Granularity", granularity);
        System.out.printf("%25s = %-10s \n", "Count", count);
    }

    /**
     * Whether the element at col of the row is the item that the phase looks for.
     */
    protected static boolean itemFoundPredicate(final Object[] row, final int col, final int phase) {
        if (count) {
            counter.increment();
        }
        return ((Integer) row[col]) == -(phase + 1);
    }

    /**
     * Records the elements tested in the iteration with the benchmark, when counting is on.
     */
    protected static void cleanup(final Benchmark benchmark) {
        if (count) {
            benchmark.track("Elements tested", counter.get());
            counter.reset();
        }
    }

    protected static final class IntPair {
        public final int row;
        public final int col;

        public IntPair(final int row, final int col) {
            this.row = row;
            this.col = col;
        }
    }
}
