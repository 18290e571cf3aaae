/*
 * Benchmarks a sequential blocked multiplication of two n-by-n float matrices whose entries are
 * all ones. initialize parses the flags and then calls init, which allocates A and B as flat
 * row-major arrays and C as a two-dimensional array of zeros. Each iteration runs compute over the
 * whole matrix; compute halves blocks recursively until they are at most granularity wide and then
 * hands them to multiplyStride2. cleanupIteration can check C, and then rebuilds all three arrays
 * for the next iteration because compute adds into C.
 */
package edu.belsara.hj.benchmarks.asyncfinish.matmul;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

@SuppressWarnings("PMD.LinguisticNaming")
public class MatMulSeqBenchmark extends Benchmark {

  public static void main(final String... args) {
    BenchmarkRunner.runBenchmark(args, new MatMulSeqBenchmark());
  }

  private int n = 1024;
  private int granularity = 256;
  private boolean check = false;
  private float[] a;
  private float[] b;
  private float[][] c;

  // Marks the class as already processed by the Kilim weaver.
  public static final boolean $isWoven = true;

  @Override
  public void initialize(final String[] args) {
    int argLimit = args.length - 1;
    // Each index is read as a flag name paired with the next argument, so a flag given as the last
    // argument has no value and is ignored; unknown names are skipped.
    for (int i = 0; i < argLimit; i++) {
      String argName = args[i];
      String argValue = args[i + 1];
      if (argName.equalsIgnoreCase("-n")) {
        n = Integer.parseInt(argValue);
      } else if (argName.equalsIgnoreCase("-check")) {
        check = Boolean.valueOf(argValue);
      } else if (argName.equalsIgnoreCase("-g")) {
        granularity = Integer.parseInt(argValue);
      }
    }
    // Allocation runs after parsing so the arrays use the final value of n.
    init();
  }

  private void init() {
    // A and B are flat row-major arrays, so element (r, c) lives at r * n + c.
    a = new float[n * n];
    b = new float[n * n];
    c = new float[n][n];

    for (int i = 0; i < n * n; i++) {
      a[i] = 1.0f;
      b[i] = 1.0f;
    }

    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        c[i][j] = 0.0f;
      }
    }
  }

  @Override
  public void printArgInfo() {
    System.out.printf("%25s = %-10s \n", "n", n);
    System.out.printf("%25s = %-10s \n", "granularity", granularity);
    System.out.printf("%25s = %-10s \n", "check", check);
  }

  @Override
  public void runIteration(final Fiber fiber) throws SuspendableException {
    // Multiplies the full matrices in one call, starting at offset (0, 0) of each with block size
    // n.
    compute(a, 0, 0, b, 0, 0, c, 0, 0, n);
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }

  @Override
  public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
    if (check) {
      check(c, n);
    }
    // The check runs before init, which reallocates and resets C; the last iteration skips the
    // reallocation.
    if (!lastIter) {
      init();
    }
  }

  private void check(final float[][] c, final int n) {
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        // Every entry of A and B is 1, so each entry of C is a sum of n ones and must equal n,
        // e.g. 1024 for the default size; only the first mismatch is printed.
        if (c[i][j] != n) {
          System.out.println("Check Failed at [" + i + "][" + j + "]: " + c[i][j]);
          return;
        }
      }
    }
  }

  @SuppressWarnings("PMD.ConfusingTernary")
  private void compute(final float[] A, final int aRow, final int aCol,
                       final float[] B, final int bRow, final int bCol,
                       final float[][] C, final int cRow, final int cCol,
                       final int size) {

    // With the defaults n = 1024 and granularity = 256, the top call splits into 8 calls of size
    // 512, and each of those splits into 8 of size 256, giving 64 kernel calls.
    if (size <= granularity) {
      multiplyStride2(A, aRow, aCol, B, bRow, bCol, C, cRow, cCol, size);
    } else {
      final int h = size / 2;

      // Each pair of calls adds both products for one quadrant of C, e.g. C00 += A00 * B00 and
      // then C00 += A01 * B10, so the second call depends on the kernel adding rather than
      // storing.
      compute(A, aRow, aCol, B, bRow, bCol, C, cRow, cCol, h);
      compute(A, aRow, aCol + h, B, bRow + h, bCol, C, cRow, cCol, h);

      compute(A, aRow, aCol, B, bRow, bCol + h, C, cRow, cCol + h, h);
      compute(A, aRow, aCol + h, B, bRow + h, bCol + h, C, cRow, cCol + h, h);

      compute(A, aRow + h, aCol, B, bRow, bCol, C, cRow + h, cCol, h);
      compute(A, aRow + h, aCol + h, B, bRow + h, bCol, C, cRow + h, cCol, h);

      compute(A, aRow + h, aCol, B, bRow, bCol + h, C, cRow + h, cCol + h, h);
      compute(A, aRow + h, aCol + h, B, bRow + h, bCol + h, C, cRow + h, cCol + h, h);
    }
  }

  @SuppressWarnings("PMD.ConfusingTernary")
  private void multiplyStride2(final float[] A, final int aRow, final int aCol,
                               final float[] B, final int bRow, final int bCol,
                               final float[][] C, final int cRow, final int cCol,
                               final int size) {
    // Computes a 2x2 block of C for each (i, j) pair, covering rows i and i+1 and columns j and
    // j+1, stepping by 2 in i, j and k so that each loaded A and B value is used twice.
    for (int j = 0; j < size; j += 2) {
      for (int i = 0; i < size; i += 2) {

        final int a0 = aRow + i;
        final int a1 = aRow + i + 1;
        float s00 = 0.0f;
        float s01 = 0.0f;
        float s10 = 0.0f;
        float s11 = 0.0f;

        for (int k = 0; k < size; k += 2) {
          int b0 = bRow + k;
          // Row indices are absolute, so the flat offset is the row times n plus the block's
          // column offset plus k.
          s00 += A[a0 * n + aCol + k] * B[b0 * n + bCol + j];
          s10 += A[a1 * n + aCol + k] * B[b0 * n + bCol + j];
          s01 += A[a0 * n + aCol + k] * B[b0 * n + bCol + j + 1];
          s11 += A[a1 * n + aCol + k] * B[b0 * n + bCol + j + 1];

          int b1 = bRow + k + 1;
          s00 += A[a0 * n + aCol + k + 1] * B[b1 * n + bCol + j];
          s10 += A[a1 * n + aCol + k + 1] * B[b1 * n + bCol + j];
          s01 += A[a0 * n + aCol + k + 1] * B[b1 * n + bCol + j + 1];
          s11 += A[a1 * n + aCol + k + 1] * B[b1 * n + bCol + j + 1];
        }

        // The four partial sums are added once per block position, after the k loop has covered
        // this block's whole inner dimension.
        C[cRow + i][cCol + j] += s00;
        C[cRow + i][cCol + j + 1] += s01;
        C[cRow + i + 1][cCol + j] += s10;
        C[cRow + i + 1][cCol + j + 1] += s11;
      }
    }
  }
}
