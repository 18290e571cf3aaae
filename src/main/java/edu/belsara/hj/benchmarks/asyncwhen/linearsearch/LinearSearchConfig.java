package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

/**
 * Configuration of the asyncWhen linear search: a rows x cols table whose cell (i, j) holds the
 * value i * cols + j, searched one row per future, and the value to find.
 */
final class LinearSearchConfig {

  /**
   * Used with: -r value
   */
  static int rows = 100;

  /**
   * Used with: -c value
   */
  static int cols = 10000;

  /**
   * By default the value in the middle of the table; one outside 0 .. rows * cols - 1 is not in
   * it. Used with: -item value
   */
  static long itemToFind = -1;

  static long[][] dataArray = null;

  private LinearSearchConfig() {
  }

  static void parseArgs(final String[] args) {
    boolean itemGiven = false;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-r":
          rows = Integer.parseInt(args[++i]);
          break;
        case "-c":
          cols = Integer.parseInt(args[++i]);
          break;
        case "-item":
          itemToFind = Long.parseLong(args[++i]);
          itemGiven = true;
          break;
      }
    }
    if (!itemGiven) {
      itemToFind = (long) rows / 2 * cols + cols / 2;
    }
    dataArray = new long[rows][cols];
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        dataArray[i][j] = (long) i * cols + j;
      }
    }
  }

  static void printArgs() {
    System.out.printf("%25s = %-10s \n", "Rows", rows);
    System.out.printf("%25s = %-10s \n", "Cols", cols);
    System.out.printf("%25s = %-10s \n", "Item", itemToFind);
  }
}
