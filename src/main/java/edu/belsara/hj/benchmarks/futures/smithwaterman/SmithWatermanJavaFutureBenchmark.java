/*
 * Computes the same alignment score as the Habanero-Java variant, but here each inner cell is a
 * Callable submitted to a ForkJoinPool held in the static executorService field. runIteration
 * first creates the pool and then builds the grid row by row. Each InnerCell submits a task that
 * waits on its above, diagonal and left neighbours, while border cells return 0. After the
 * bottom-right value is printed, the pool is shut down and awaited, so every iteration uses its
 * own pool and discards it.
 */
package edu.belsara.hj.benchmarks.futures.smithwaterman;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.util.ExecutorUtil;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SmithWatermanJavaFutureBenchmark extends Benchmark {

    /**
     * Every InnerCell constructor and compute() call reads this shared pool, so it has to be
     * assigned before the grid is built, and runIteration does that first.
     */
    static ForkJoinPool executorService;

    private SmithWatermanJavaFutureBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new SmithWatermanJavaFutureBenchmark());
    }

    @Override
    public final void initialize(String[] args) throws IOException {
        SmithWatermanConfig.initialize(args);
    }

    @Override
    public final void printArgInfo() {
        SmithWatermanConfig.printArgInfo();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // A fresh pool is needed for each iteration because the previous one was shut down at the
        // end of the last run.
        executorService = ExecutorUtil.createExecutorService();

        final AlignmentMatrix m = new AlignmentMatrix(SmithWatermanConfig.A, SmithWatermanConfig.B);
        final AbstractCell[][] matrix = new AbstractCell[m.height][m.width];
        for (int i = 0; i < m.height; i++) {
            for (int j = 0; j < m.width; j++) {
                if ((i == 0) || (j == 0)) {
                    matrix[i][j] = new BorderCell();
                } else {
                    // Row-major order means these neighbours already exist, so their references
                    // are never null.
                    final AbstractCell valueFromAbove = matrix[i - 1][j];
                    final AbstractCell valueFromDiagonal = matrix[i - 1][j - 1];
                    final AbstractCell valueFromLeft = matrix[i][j - 1];
                    // Constructing the cell submits its task right away; the loop never waits for
                    // a value.
                    matrix[i][j] = new InnerCell(m, i, j, valueFromAbove, valueFromDiagonal, valueFromLeft);
                }
            }
        }

        //Compute the alignment score
        final AbstractCell cornerCell = matrix[m.height - 1][m.width - 1];
        // Reading the corner waits until every cell it depends on has resolved. With a string of
        // length 1 the corner is a BorderCell and the score is 0; with an empty string, index -1
        // makes the array access throw.
        final int value = cornerCell.compute();
        System.out.println("   Alignment score is: " + value);
        // shutdown only refuses new submissions; awaitTermination with Long.MAX_VALUE nanoseconds
        // then waits for all submitted cell tasks to finish. If the wait is interrupted, the stack
        // trace is printed and the JVM exits with status -1.
        executorService.shutdown();
        try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (final InterruptedException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    }

    /**
     * Scores come from alignmentScoreMatrix indexed through getIndex: 'G' against 'G' reads [3][3]
     * = 2, 'G' against 'T' reads [3][4] = -4, and any character against the gap reads -1.
     */
    public static class AlignmentMatrix {
        //This matrix defines the scoring rules.  '_' represents a gap.
        //Index 0 is the gap; indices 1-4 are A, C, G, T.
        public static final int[][] alignmentScoreMatrix = {{-1, -1, -1, -1, -1}, {-1, 2, -4, -2, -4}, {-1, -4, 2, -4, -2}, {-1, -2, -4, 2, -4}, {-1, -4, -2, -4, 2}};

        public final char[] alignString1;
        public final char[] alignString2;
        public final int height;
        public final int width;
        //Store gap object so we don't keep creating one.
        public static Gap gap = new Gap();

        public AlignmentMatrix(final String toBeAligned1, final String toBeAligned2) {
            this.alignString1 = toBeAligned1.toCharArray();
            this.alignString2 = toBeAligned2.toCharArray();
            this.height = toBeAligned1.length();
            this.width = toBeAligned2.length();
        }

        //Gap to normal
        public static int alignmentScore(final Gap o1, final char o2) {
            return alignmentScoreMatrix[o1.index][getIndex(o2)];
        }

        //Normal to gap
        public static int alignmentScore(final char o1, final Gap o2) {
            return alignmentScoreMatrix[getIndex(o1)][o2.index];
        }

        //Normal to normal
        public static int alignmentScore(final char o1, final char o2) {
            return alignmentScoreMatrix[getIndex(o1)][getIndex(o2)];
        }

        /**
         * Only uppercase A, C, G, T map to 1 through 4 and '_' maps to 0; any other character
         * leaves -1 and throws a RuntimeException.
         */
        public static int getIndex(final char passedChar) {
            int toBeReturned = -1;
            switch (passedChar) {
                case 'A':
                    toBeReturned = 1;
                    break;
                case 'C':
                    toBeReturned = 2;
                    break;
                case 'G':
                    toBeReturned = 3;
                    break;
                case 'T':
                    toBeReturned = 4;
                    break;
                case '_':
                    toBeReturned = 0;
                    break;
            }
            if (toBeReturned == -1) {
                throw new RuntimeException(passedChar + " is not a valid nucleotide");
            } else {
                return toBeReturned;
            }
        }

        /**
         * The one static instance in AlignmentMatrix supplies the gap index for the alignmentScore
         * overloads that take a Gap.
         */
        public static class Gap {
            public int index = 0;

            public Gap() {
                try {
                    index = getIndex('_');
                } catch (Throwable e) {
                    System.err.println(e);
                }
            }
        }
    }

    /**
     * compute() declares no checked exception here, because inner cells do their waiting through
     * ExecutorUtil.futureGet.
     */
    public abstract static class AbstractCell {
        public int compute() {
            return 0;
        }
    }

    public static class BorderCell extends AbstractCell {
        @Override
        public int compute() {
            return 0;
        }
    }

    /**
     * The constructor submits the scoring task to the shared pool immediately and keeps its Future
     * for later reads.
     */
    public static class InnerCell extends AbstractCell {
        public final Future<Integer> valueFuture;

        public InnerCell(final AlignmentMatrix m, final int i, final int j, final AbstractCell aboveFuture, final AbstractCell diagFuture, final AbstractCell leftFuture) {
            final Future<Integer> future = executorService.submit(new Callable<Integer>() {

                @Override
                public Integer call() {
                    try {
                        // Each neighbour call waits on that neighbour's future, so a task cannot
                        // produce its value before all three of its inputs exist.
                        final int diagScore = diagFuture.compute();
                        final int aboveScore = aboveFuture.compute();
                        final int leftScore = leftFuture.compute();

                        final int scoreFirstWithGap = AlignmentMatrix.alignmentScore(m.alignString1[i], AlignmentMatrix.gap);
                        final int scoreCurrentAlign = AlignmentMatrix.alignmentScore(m.alignString1[i], m.alignString2[j]);
                        final int scoreSecondWithGap = AlignmentMatrix.alignmentScore(AlignmentMatrix.gap, m.alignString2[j]);

                        // The above move puts the row character against a gap, the diagonal move
                        // pairs both characters, and the left move puts the column character
                        // against a gap. For example, 'C' against 'T' with neighbours above 3,
                        // diagonal 1 and left 0 gives 2, -1 and -1, so the cell returns 2.
                        final int aboveValue = aboveScore + scoreFirstWithGap;
                        final int diagValue = diagScore + scoreCurrentAlign;
                        final int leftValue = leftScore + scoreSecondWithGap;

                        return Math.max(aboveValue, Math.max(diagValue, leftValue));
                    } catch (final RuntimeException re) {
                        // The failing cell's coordinates are printed before rethrowing, so an
                        // invalid character is reported at its source.
                        System.err.println("Error running cell(" + i + "," + j + ")");
                        re.printStackTrace(System.err);
                        throw re;
                    }
                }
            });
            valueFuture = future;
        }

        @Override
        public int compute() {
            // The pool and the future are passed to ExecutorUtil.futureGet, and the Integer it
            // returns is unboxed.
            return ExecutorUtil.futureGet(executorService, valueFuture).intValue();
        }
    }
}
