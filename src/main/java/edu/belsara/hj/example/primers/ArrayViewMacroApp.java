/*
 * Benchmarks five ways of filling a 4096 by 4096 grid in which every cell holds its row index. The
 * five ways are nested loops over an int[][], region-driven forseqNb over that array, nested loops
 * through an HJ 2D int view backed by a flat int[], forseqNb over the view's region, and
 * forasyncNbChunked inside finish. main runs all five in seven rounds inside a Habanero launch and
 * calls System.gc between them. Each variant times only the fill with nanoTime, then sums the grid
 * and throws IllegalStateException unless the sum matches a fixed target.
 */
package edu.belsara.hj.example.primers;

import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleN;
import edu.belsara.hj.api.HjIntArrayView;
import edu.belsara.hj.api.HjProcedureInt2D;
import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

/**
 * Times filling an F x F grid through plain Java arrays and HJ array views,
 * sequentially and with forasync, and checks the sum of the result.
 */
public class ArrayViewMacroApp {
    /**
     * Side length of the square grid; N = 4096 * 4096 = 16,777,216 cells, still within int range
     * for the flat arrays.
     */
    private static final int F = 4096;
    private static final int N = F*F;
    /**
     * When true, every variant prints the whole grid, about 16.7 million numbers at this F.
     */
    private static boolean DEBUG = false;

    public static void main(String[] args) {
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // Seven rounds, each ending with a blank line, so later rounds can be compared
                // with the first.
                for (int r = 0; r < 7; r++) {
                    ArrayViewMacroApp.doSequentialJavaArrayLoop(r);
                    // Requests collection of the previous variant's 64 MiB grid before the next
                    // one allocates.
                    System.gc();
                    ArrayViewMacroApp.doSequentialArrayViewLoop(r);
                    System.gc();
                    ArrayViewMacroApp.doSequentialJavaArrayRegion(r);
                    System.gc();
                    ArrayViewMacroApp.doSequentialArrayViewRegion(r);
                    System.gc();
                    ArrayViewMacroApp.doForasyncChunked(r);
                    System.gc();
                    System.out.println();
                }
            }
        });
    }

    private static void doSequentialJavaArrayLoop(int r) {
        final int[][] dataArray = new int[F][F];
        // Timing starts after allocation and stops before verification, so neither array zeroing
        // nor summing is counted.
        final long s = System.nanoTime();
        for (int i = 0; i < F; i++) {
            for (int j = 0; j < F; j++) {
                // The value depends only on the row, so row i ends up holding F copies of i.
                dataArray[i][j] = computeValue(i);
            }
        }
        final long e = System.nanoTime();
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < F; i++) {
                for (int j = 0; j < F; j++) {
                    System.out.printf("%3d", dataArray[i][j]);
                }
                System.out.println();
            }
        }
        // The nanosecond difference divided by 1e6 gives milliseconds.
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "seq-java-2d-array-loop", r, (e - s) / 1e6);
    }

    private static void doSequentialJavaArrayRegion(int r) {
        final int[][] dataArray = new int[F][F];
        // The later sum check passes only if this region makes apply visit every row and column
        // from 0 to F-1.
        final HjRegion.HjRegion2D region = Module1.newRectangularRegion2D(0, F-1, 0, F-1);
        final long s = System.nanoTime();
        Module1.forseqNb(region, new HjProcedureInt2D() {
            @Override
            public void apply(final int i, final int j) {
                // Each (i, j) is a distinct cell, so the body has no ordering dependency.
                dataArray[i][j] = computeValue(i);
            }
        });
        final long e = System.nanoTime();
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < F; i++) {
                for (int j = 0; j < F; j++) {
                    System.out.printf("%3d", dataArray[i][j]);
                }
                System.out.println();
            }
        }
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "seq-java-2d-array-region", r, (e - s) / 1e6);
    }

    private static void doSequentialArrayViewLoop(int r) {
        final int[] dataArray = new int[N];
        // A 2D view over the flat N-element array, addressed by (i, j) within the region.
        final HjIntArrayView.HjIntArrayView2D arrayView2D =
                ModuleN.newIntArrayView2D(dataArray, Module1.newRectangularRegion2D(0, F-1, 0, F-1));
        final long s = System.nanoTime();
        for (int i = 0; i < F; i++) {
            for (int j = 0; j < F; j++) {
                // set takes the value first and the indices after it.
                arrayView2D.set(computeValue(i), i, j);
            }
        }
        final long e = System.nanoTime();
        // Verification reads the flat backing array directly, so it only passes if writes through
        // the view land in dataArray.
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < N; i++) {
                System.out.printf("%3d", dataArray[i]);
                // A newline after every F values prints the flat array as grid rows.
                if ((i + 1) % F == 0)
                    System.out.println();
            }
        }
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "seq-hj-arrayview-loop", r, (e - s) / 1e6);
    }

    private static void doSequentialArrayViewRegion(int r) {
        final int[] dataArray = new int[N];
        final HjIntArrayView.HjIntArrayView2D arrayView2D =
                ModuleN.newIntArrayView2D(dataArray, Module1.newRectangularRegion2D(0, F-1, 0, F-1));
        final long s = System.nanoTime();
        // Iterates the view's own region, so the bounds come from the view itself.
        Module1.forseqNb(arrayView2D.region(), new HjProcedureInt2D() {
            @Override
            public void apply(final int i, final int j) {
                arrayView2D.set(computeValue(i), i, j);
            }
        });
        final long e = System.nanoTime();
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < N; i++) {
                System.out.printf("%3d", dataArray[i]);
                if ((i + 1) % F == 0)
                    System.out.println();
            }
        }
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "seq-hj-arrayview-region", r, (e - s) / 1e6);
    }

    private static void doForasyncChunked(int r) throws SuspendableException {
        final int[] dataArray = new int[N];
        final HjIntArrayView.HjIntArrayView2D arrayView2D =
                ModuleN.newIntArrayView2D(dataArray, Module1.newRectangularRegion2D(0, F-1, 0, F-1));
        long s1 = System.nanoTime();

        // finish returns only after all tasks spawned inside it complete, so e1 is taken after
        // every write and the check sees a full array.
        Module1.finish(new HjSuspendable() {
            @Override
            public void run() {
                // Parallel tasks write disjoint cells and only read i, so they need no
                // synchronization.
                Module1.forasyncNbChunked(arrayView2D.region(), new HjProcedureInt2D() {
                    @Override
                    public void apply(final int i, final int j) {
                        arrayView2D.set(computeValue(i), i, j);
                    }
                });
            }
        });

        final long e1 = System.nanoTime();
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < N; i++) {
                System.out.printf("%3d", dataArray[i]);
                if ((i + 1) % F == 0)
                    System.out.println();
            }
        }
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "hj-arrview-forasyncNb-chunked", r, (e1 - s1) / 1e6);
    }

    /**
     * Same as doForasyncChunked but uses forasyncNb and prints its own label.
     */
    private static void doForasync(int r) throws SuspendableException {
        final int[] dataArray = new int[N];
        final HjIntArrayView.HjIntArrayView2D arrayView2D =
                ModuleN.newIntArrayView2D(dataArray, Module1.newRectangularRegion2D(0, F-1, 0, F-1));
        long s1 = System.nanoTime();

        Module1.finish(new HjSuspendable() {
            @Override
            public void run() {
                Module1.forasyncNb(arrayView2D.region(), new HjProcedureInt2D() {
                    @Override
                    public void apply(final int i, final int j) {
                        arrayView2D.set(computeValue(i), i, j);
                    }
                });
            }
        });
        final long e1 = System.nanoTime();
        assertComputation(dataArray);
        if (DEBUG) {
            for (int i = 0; i < N; i++) {
                System.out.printf("%3d", dataArray[i]);
                if ((i + 1) % F == 0)
                    System.out.println();
            }
        }
        System.out.printf("%-30s Run-%d    Time: %10.3f ms.\n", "hj-arrview-forasyncNb-unchunked", r, (e1 - s1) / 1e6);
    }

    private static void assertComputation(int[] dataArray) {
        // Summed in double because the total, 34,351,349,760, overflows int; each partial sum is
        // an integer below 2^53, so the double stays exact.
        double sum = 0.0;
        for (int i = 0; i < dataArray.length; i++) {
            sum += dataArray[i];
        }
        verifySumAgainstTarget(sum);
    }

    private static void assertComputation(int[][] dataArray) {
        double sum = 0.0;
        // Uses each row's own length, so ragged arrays are summed as given.
        for (int i = 0; i < dataArray.length; i++) {
            for (int j = 0; j < dataArray[i].length; j++) {
                sum += dataArray[i][j];
            }
        }
        verifySumAgainstTarget(sum);
    }

    // sin^2 + cos^2 is 1, so after rounding this yields i
    static int computeValue(int i) {
        // In floating point, t1 + t2 may differ from 1 by a tiny amount. For i = 3, t3 is about
        // 3.0 plus or minus a rounding error, and Math.round brings it back to 3.
        final double t1 = Math.pow(Math.sin(i), 2.0);
        final double t2 = Math.pow(Math.cos(i), 2.0);
        final double t3 = t1 + t2 + i - 1.0;
        final double t4 = Math.round(t3);
        // Math.round returns a long; the cast is safe because i stays below 4096.
        return (int)t4;
    }

    private static void verifySumAgainstTarget(double sum) {
        // F * (0 + 1 + ... + (F - 1)) for F = 4096
        final double targetSum = 34351349760.0;
        // Exact comparison works because the sum is exact. A single wrong cell, such as row 5
        // holding 4, moves the sum by 1 and triggers the exception.
        if (Double.compare(sum, targetSum) != 0) {
            throw new IllegalStateException("Verification failed! Expected: " + targetSum + ", found: " + sum);
        }
    }
}
