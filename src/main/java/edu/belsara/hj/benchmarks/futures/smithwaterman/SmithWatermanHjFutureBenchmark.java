/*
 * Scores the alignment of the two nucleotide strings in SmithWatermanConfig by filling a
 * dynamic-programming grid in which every inner cell is a Habanero-Java future. runIteration
 * builds the grid row by row, handing each InnerCell its above, diagonal and left neighbours. Each
 * cell's future starts as soon as the cell is constructed and waits on those neighbours through
 * compute(). Border cells in row 0 and column 0 score 0, and the bottom-right cell's value is
 * printed as the result.
 */
package edu.belsara.hj.benchmarks.futures.smithwaterman;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

import java.io.IOException;

public class SmithWatermanHjFutureBenchmark extends Benchmark {

    private SmithWatermanHjFutureBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new SmithWatermanHjFutureBenchmark());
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
        // The finish block keeps runIteration from returning until the cell futures spawned inside
        // it have completed.
        Module1.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                final AlignmentMatrix m = new AlignmentMatrix(SmithWatermanConfig.A, SmithWatermanConfig.B);
                // Grid dimensions equal the string lengths, so row i reads alignString1[i] and
                // column j reads alignString2[j]; the character at index 0 of either string sits
                // only on border cells and never enters a score.
                final AbstractCell[][] matrix = new AbstractCell[m.height][m.width];
                for (int i = 0; i < m.height; i++) {
                    for (int j = 0; j < m.width; j++) {
                        if ((i == 0) || (j == 0)) {
                            matrix[i][j] = new BorderCell();
                            continue;
                        }
                        // Row-major filling means these three neighbours were created in earlier
                        // iterations, so none of the references is null.
                        final AbstractCell valueFromAbove = matrix[i - 1][j];
                        final AbstractCell valueFromDiagonal = matrix[i - 1][j - 1];
                        final AbstractCell valueFromLeft = matrix[i][j - 1];
                        // Constructing the cell launches its future at once; the loop itself never
                        // waits for a value.
                        matrix[i][j] = new InnerCell(m, i, j, valueFromAbove, valueFromDiagonal, valueFromLeft);
                    }
                }

                //Compute the alignment score
                final AbstractCell cornerCell = matrix[m.height - 1][m.width - 1];
                // Reading the corner waits until its chain of dependencies back to the borders has
                // resolved. If either string has length 1 the corner is a BorderCell and the score
                // is 0; if either is empty, index -1 makes the array access throw.
                final int value = cornerCell.compute();

                System.out.println("   Alignment score is: " + value);
            }
        });
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    }

    /**
     * Rows and columns of alignmentScoreMatrix are indexed by getIndex, so 'A' against 'A' reads
     * [1][1] = 2, 'A' against 'C' reads [1][2] = -4, and any pairing with the gap reads row or
     * column 0, which is -1.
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
         * Case matters: only uppercase A, C, G, T and '_' are accepted, and any other character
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
         * The shared static instance is the one the Gap-taking alignmentScore overloads read their
         * index from.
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

    public abstract static class AbstractCell {
        public int compute() throws SuspendableException {
            return 0;
        }
    }

    public static class BorderCell extends AbstractCell {
        @Override
        public int compute() throws SuspendableException {
            return 0;
        }
    }

    /**
     * Its score is computed asynchronously from the three neighbour cells it receives in its
     * constructor.
     */
    public static class InnerCell extends AbstractCell {
        public final HjFuture<Integer> valueFuture;

        public InnerCell(final AlignmentMatrix m, final int i, final int j, final AbstractCell aboveFuture, final AbstractCell diagFuture, final AbstractCell leftFuture) {
            valueFuture = Module1.future(new HjSuspendingCallable<Integer>() {

                @Override
                public Integer call() throws SuspendableException {
                    try {
                        // Each neighbour call waits until that neighbour's value exists, so values
                        // spread outward from the top-left border.
                        final int diagScore = diagFuture.compute();
                        final int aboveScore = aboveFuture.compute();
                        final int leftScore = leftFuture.compute();

                        final int scoreFirstWithGap = AlignmentMatrix.alignmentScore(m.alignString1[i], AlignmentMatrix.gap);
                        final int scoreCurrentAlign = AlignmentMatrix.alignmentScore(m.alignString1[i], m.alignString2[j]);
                        final int scoreSecondWithGap = AlignmentMatrix.alignmentScore(AlignmentMatrix.gap, m.alignString2[j]);

                        // Worked case: both characters 'A' and all three neighbours 0 give above
                        // -1, diagonal 2 and left -1, so the cell returns 2.
                        final int aboveValue = aboveScore + scoreFirstWithGap;
                        final int diagValue = diagScore + scoreCurrentAlign;
                        final int leftValue = leftScore + scoreSecondWithGap;

                        return Math.max(aboveValue, Math.max(diagValue, leftValue));
                    } catch (final RuntimeException re) {
                        // The cell coordinates are printed before rethrowing, so an invalid
                        // character is reported at the cell that read it.
                        System.err.println("Error running cell(" + i + "," + j + ")");
                        re.printStackTrace(System.err);
                        throw re;
                    }
                }
            });
        }

        @Override
        public int compute() throws SuspendableException {
            // compute() declares SuspendableException because waiting on an unresolved HjFuture
            // can suspend the caller.
            return this.valueFuture.get();
        }
    }
}
