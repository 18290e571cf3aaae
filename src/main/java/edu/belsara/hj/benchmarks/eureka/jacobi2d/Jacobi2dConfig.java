/*
 * Holds the shared, static settings and data for a blocked two-dimensional Jacobi relaxation, plus
 * the pieces each parallel variant calls: the per-block stencil kernel, the list of blocks one
 * block waits on, and the convergence record. parseArgs must run first: it sets the fields and
 * then builds the grid with its fixed border and the buffer copies that iterations read and write.
 * Block counters are filled while iterations run and are printed and reset each time the buffers
 * are rebuilt. Convergence is kept in an AtomicReference that only ever moves to an earlier
 * iteration.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Jacobi2dConfig {

  /**
   * With these defaults, 1000 / 100 gives a 10 by 10 grid of blocks and 100 block tasks per
   * iteration.
   */
  protected static int dataSize = 1000;
  protected static int blockSize = 100;
  protected static int numBuffers = 2;
  protected static int maxIters = 450;
  protected static double epsilon = 0.001;
  protected static boolean count = false;
  protected static boolean debug = false;

  /**
   * The starting grid is dataSize + 2 cells wide: the outer ring is 1.0 and the interior stays
   * 0.0, so the kernel can read one cell past any block edge.
   */
  protected static double[][] dataArray;
  /**
   * These are numBuffers separate copies of the grid; the benchmark has iteration k read copy k %
   * numBuffers and write copy (k + 1) % numBuffers.
   */
  protected static double[][][] bufferedArray;

  private static ThreadLocalCounter blocksCreatedCounter = new ThreadLocalCounter();
  private static ThreadLocalCounter blocksComputedCounter = new ThreadLocalCounter();

  /**
   * Each flag that takes a value consumes the next argument, and unknown keys are skipped, so
   * later flags override earlier ones.
   */
  protected static void parseArgs(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      final String loopOptionKey = args[i];
      switch (loopOptionKey) {
        case "-ds":
          dataSize = Integer.parseInt(args[++i]);
          break;
        case "-bs":
          // Any block size below 2, including zero or a negative value, is raised to 2, which
          // keeps the division in printArgs from failing.
          blockSize = Math.max(2, Integer.parseInt(args[++i]));
          break;
        case "-nb":
          numBuffers = Integer.parseInt(args[++i]);
          break;
        case "-m":
          maxIters = Integer.parseInt(args[++i]);
          break;
        case "-e":
          epsilon = Double.parseDouble(args[++i]);
          break;
        case "-count":
        case "-work":
          count = true;
          break;
        case "-debug":
        case "-verbose":
          debug = true;
          break;
      }
    }

    initializeDataArray();
    // This must follow initializeDataArray, because the buffers are copied from dataArray.
    initializeBufferedDataArray();
  }

  private static void initializeDataArray() {
    final int dataLength = dataSize + 2;

    dataArray = new double[dataLength][dataLength];

    for (int i = 0; i < dataLength; i++) {
      dataArray[i][0] = 1.0;
      dataArray[i][dataSize + 1] = 1.0;
    }

    for (int j = 0; j < dataLength; j++) {
      dataArray[0][j] = 1.0;
      dataArray[dataSize + 1][j] = 1.0;
    }
  }

  protected static void printArgs() {
    System.out.printf("%25s = %-10s \n", "Data Size", dataSize);
    System.out.printf("%25s = %-10s \n", "Block Size", blockSize);
    System.out.printf("%25s = %-10s \n", "Epsilon", epsilon);
    System.out.printf("%25s = %-10s \n", "Num Buffers", numBuffers);
    System.out.printf("%25s = %-10s \n", "Max Iterations", maxIters);
    System.out.printf("%25s = %-10s \n", "Count", count);
    System.out.printf("%25s = %-10s \n", "debug", debug);

    // For example, 1000 with 100 passes, but 1000 with 300 is rejected, because the kernel covers
    // whole blocks only.
    if (dataSize % blockSize != 0) {
      throw new IllegalStateException("Block size does not evenly divide the data size");
    }
  }

  protected static double[][][] initializeBufferedDataArray() {
    // The counts of the run that just ended are printed only when counting is on and a previous
    // allocation exists; on the first call there is nothing to report.
    if (bufferedArray != null && count) {
      System.out.printf("%25s = %-10s \n", "Blocks Created", blocksCreatedCounter.get());
      System.out.printf("%25s = %-10s \n", "Blocks Computed", blocksComputedCounter.get());
    }
    blocksCreatedCounter.reset();
    blocksComputedCounter.reset();

    final int dataLength = dataSize + 2;
    bufferedArray = new double[numBuffers][dataLength][dataLength];

    // deep copy of data array to buffered array
    for (int i = 0; i < numBuffers; i++) {
      for (int j = 0; j < dataLength; j++) {
        System.arraycopy(dataArray[j], 0, bufferedArray[i][j], 0, dataLength);
      }
    }
    return bufferedArray;
  }

  /**
   * The result lists the block's own future from the previous iteration, then each neighbour
   * above, left, below and right that exists. A corner block (0, 0) in a 10 by 10 grid gets 3
   * entries, and an interior block gets 5.
   */
  protected static <T> List<T> buildDependences(final int rr, final int cc,
      final int numBlocks, final T[][] prevBlocks) {
    final List<T> blockDependences = new ArrayList<T>();
    blockDependences.add(prevBlocks[rr][cc]);
    if (rr > 0) {
      blockDependences.add(prevBlocks[rr - 1][cc]);
    }
    if (cc > 0) {
      blockDependences.add(prevBlocks[rr][cc - 1]);
    }
    if (rr < numBlocks - 1) {
      blockDependences.add(prevBlocks[rr + 1][cc]);
    }
    if (cc < numBlocks - 1) {
      blockDependences.add(prevBlocks[rr][cc + 1]);
    }
    return blockDependences;
  }

  protected static void onLoopBodyCreate() {
    final int numBlocks = dataSize / blockSize;
    // This counts the blocks scheduled for one iteration, whether or not counting is on: a 10 by
    // 10 grid adds 100.
    blocksCreatedCounter.increment(numBlocks * numBlocks);
  }

  /**
   * The arguments r and c are the block's first interior row and column, starting at 1 because of
   * the border. Each cell becomes the mean of its four src neighbours, and the result is the
   * largest change in this block.
   */
  protected static Double jacobiIterationKernel(final int r, final int c,
      final int blockSize, final double[][] dest, final double[][] src) {
    if (count) {
      blocksComputedCounter.increment();
    }

    // 2d jacobi iteration, for a single block

    double localDelta = 0;
    for (int i = r, bi = 0; bi < blockSize; i++, bi++) {
      for (int j = c, bj = 0; bj < blockSize; j++, bj++) {
        // Rows r - 1 through r + blockSize stay inside the grid because the border row and column
        // exist on every side.
        dest[i][j] = 0.25 * (src[i][j - 1] + src[i - 1][j] + src[i][j + 1] + src[i + 1][j]);//4 neighbours

        final double diff = Math.abs(src[i][j] - dest[i][j]);

        localDelta = Math.max(localDelta, diff);
      }
    }

    return localDelta;
  }

  /**
   * Whether an iteration before the given one is recorded as converged.
   */
  protected static boolean convergedBefore(final AtomicReference<IntDouble> resultRef, final int iteration) {
    final IntDouble result = resultRef.get();
    // An equal iteration does not count: a record at iteration 7 is true for 8 but false for 7.
    return result != null && result.iteration < iteration;
  }

  /**
   * Records a converged iteration unless an earlier one is recorded: the completion tasks of
   * successive iterations may run out of order.
   */
  protected static void recordConvergence(final AtomicReference<IntDouble> resultRef, final int iteration, final double delta) {
    final IntDouble mine = new IntDouble(iteration, delta);
    // If iteration 12 is already stored and 11 arrives, 11 replaces it; if 13 arrives instead, 12
    // is kept.
    resultRef.accumulateAndGet(mine, (kept, next) -> kept == null || next.iteration < kept.iteration ? next : kept);
  }

  /**
   * Immutable pair of an iteration number and its maximum change.
   */
  protected final static class IntDouble {
    public final int iteration;
    public final double delta;

    public IntDouble(final int iteration, final double delta) {
      this.iteration = iteration;
      this.delta = delta;
    }
  }
}
