package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared configuration for the dual linear search benchmarks: a rows x cols table whose cell
 * (i, j) holds the value i * cols + j, two values to find and the mode that says whether both or
 * either must be found.
 */
public final class DualLinearSearchConfig {

  /**
   * How the finds of the two items combine.
   */
  enum Mode {
    AND {
      @Override
      boolean evaluate(final boolean found1, final boolean found2) {
        return found1 && found2;
      }
    },
    OR {
      @Override
      boolean evaluate(final boolean found1, final boolean found2) {
        return found1 || found2;
      }
    };

    abstract boolean evaluate(boolean found1, boolean found2);
  }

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
   * Used with: -mode and|or
   */
  protected static Mode mode = Mode.AND;

  /**
   * The two values to find; by default the ones a third and two thirds into the searched rows. A
   * value outside 0 .. rows * cols - 1 is not in the table. Used with: -item1 value, -item2 value
   */
  protected static final int[] items = new int[2];

  /**
   * Count the comparisons. Used with: -count or -work
   */
  protected static boolean count = false;

  private static int[][] dataArray = null;
  private static final ThreadLocalCounter counter = new ThreadLocalCounter();

  private DualLinearSearchConfig() {
  }

  protected static void parseArgs(final String[] args) {
    Integer item1 = null;
    Integer item2 = null;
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
        case "-mode":
          mode = Mode.valueOf(args[++i].toUpperCase());
          break;
        case "-item1":
          item1 = Integer.valueOf(args[++i]);
          break;
        case "-item2":
          item2 = Integer.valueOf(args[++i]);
          break;
        case "-count":
        case "-work":
          count = true;
          break;
      }
    }
    final int searchedRows = (rows / blockSize) * blockSize;
    items[0] = item1 != null ? item1 : searchedRows / 3 * cols + cols / 3;
    items[1] = item2 != null ? item2 : searchedRows * 2 / 3 * cols + cols * 2 / 3;
    dataArray = new int[rows][cols];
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
    System.out.printf("%25s = %-10s \n", "Mode", mode);
    System.out.printf("%25s = %-10s \n", "Items", items[0] + ", " + items[1]);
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

  protected static Object retrieveRow(final int row) {
    return dataArray[row];
  }

  /**
   * Whether column col of the row holds item 0 or item 1 (which).
   */
  protected static boolean checkItem(final Object row, final int col, final int which) {
    if (count) {
      counter.increment();
    }
    return ((int[]) row)[col] == items[which];
  }

  /**
   * The finds of the two items, shared by the search tasks.
   */
  static class DualAtomicBoolean {

    private final Mode mode;
    private final AtomicBoolean[] found = {new AtomicBoolean(), new AtomicBoolean()};

    DualAtomicBoolean(final Mode mode) {
      this.mode = mode;
    }

    void set(final int index, final boolean value) {
      found[index].set(value);
    }

    boolean get(final int index) {
      return found[index].get();
    }

    boolean resolved() {
      return mode.evaluate(get(0), get(1));
    }
  }
}
