/*
 * Factors a random square matrix in place into a unit lower triangular L and an upper triangular
 * U, without pivoting, as a timed benchmark of async/finish parallelism. allocate fills LUSave
 * with random values, and initialize copies them into LU. runIteration calls calcLU, which splits
 * the matrix into quadrants recursively until it reaches blockSize-square blocks, combining
 * blockLU, triangular solves and Schur-complement updates. lowerSolve, upperSolve and schur split
 * their work further and run independent quadrants as async tasks inside finish scopes, so each
 * phase completes before anything reads its results. When check is set, cleanupIteration
 * multiplies L by U and compares the product with LUSave, then rebuilds both matrices for the next
 * iteration.
 */
package edu.belsara.hj.benchmarks.asyncfinish.ludecomp;

import static edu.belsara.hj.Module1.async;
import static edu.belsara.hj.Module1.finish;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

public class LudHjBenchmark extends Benchmark {
    /**
     * Matrix order and the side of the leaf blocks. The recursion halves the block count with
     * integer division, so the whole matrix is factored only when size is blockSize times a power
     * of two, as with the defaults 1024 = 16 * 64.
     */
    private int size = 1024;
    private int blockSize = 16;

    /**
     * When true, each cleanupIteration checks the product of the computed factors against LUSave.
     */
    private boolean check = true;

    /**
     * Working matrix, overwritten in place: after calcLU, entries below the diagonal hold L (its
     * unit diagonal is implicit) and entries on and above the diagonal hold U.
     */
    private double[][] LU = null;
    /**
     * Unmodified copy of the input matrix, kept for verifyResult.
     */
    private double[][] LUSave = null;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new LudHjBenchmark());
    }

    /**
     * Reads flag/value pairs, then builds the input matrix. Unknown flags are ignored, and a
     * non-numeric -size or -block value makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public void initialize(final String[] args) {
        // Stopping one short of the end lets every name read its value at i + 1 without going out
        // of bounds. The index advances by one, so values are also tested as names.
        final int argLimit = args.length - 1;

        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            final String argValue = args[i + 1];

            if (argName.equalsIgnoreCase("-size")) {
                size = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-block")) {
                blockSize = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-check")) {
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text turns checking off.
                check = Boolean.valueOf(argValue);
            }
        }

        // allocate must run first because initialize(int) copies LUSave into the newly created LU.
        allocate(size);
        initialize(size);
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "size", size);
        System.out.printf("%25s = %-10s \n", "blockSize", blockSize);
        System.out.printf("%25s = %-10s \n", "check", check);
    }

    /**
     * With the defaults, 1024 / 16 gives 64 blocks per side, so calcLU halves six times (64, 32,
     * 16, 8, 4, 2) before reaching single blocks.
     */
    @Override
    public void runIteration() throws SuspendableException {
        final int numOfBlocks = size / blockSize;
        calcLU(0, 0, numOfBlocks);
    }

    /**
     * The factorization overwrites LU, so every iteration except the last gets a fresh random
     * matrix. The check runs before that rebuild because it needs the current LU and LUSave.
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        if (check) {
            verifyResult();
        }

        if (!lastIteration) {
            allocate(size);
            initialize(size);
        }
    }

    /**
     * Recomputes each entry of L times U, treating L's diagonal as ones, L's upper part as zeros
     * and U's lower part as zeros, and tracks the largest absolute difference from LUSave.
     */
    private boolean verifyResult() {
        double maxDiff = 0.0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                double v = 0.0;
                int k;
                for (k = 0; k < i; k++) {
                    // U is zero below its diagonal, so terms with k > j add nothing and the sum
                    // stops there.
                    if (k > j) {
                        break;
                    }
                    v += LU[i][k] * LU[k][j];
                }
                // k == i means the loop ran to the end without a break, covering every strictly
                // lower L term. The remaining term is L's implicit 1 times U[i][j], which exists
                // only when i <= j. For i = j = 0 the loop is skipped and v is just LU[0][0].
                if (k == i) {
                    if (k <= j) {
                        v += LU[k][j];
                    }
                }
                final double diff = Math.abs(LUSave[i][j] - v);
                if (diff > maxDiff) {
                    maxDiff = diff;
                }
            }
        }
        // The result passes when no entry differs by more than 1.0e-5; otherwise the largest
        // difference is printed and false is returned.
        if (maxDiff <= 1.0e-5) {
            return true;
        }
        System.out.println("Bad Result: maxDiff is " + maxDiff);
        return false;
    }

    /**
     * Replaces both matrices with new n-by-n arrays, leaving LU zeroed until initialize(int) fills
     * it. Math.random gives values in [0, 1).
     */
    private void allocate(final int n) {
        LU = new double[n][n];
        LUSave = new double[n][n];
        // Initialize LUSave matrix
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                LUSave[i][j] = Math.random();
            }
        }
        // Create large values on the diagonal.
        for (int k = 0; k < n; k++) {
            // Multiplying by ten puts diagonal values in [0, 10) while off-diagonal values stay
            // below 1. The factorization later divides by diagonal pivots without any row
            // exchanges.
            LUSave[k][k] *= 10.0;
        }
    }

    /**
     * Copies entry by entry, so LU and LUSave stay separate arrays and the factorization leaves
     * LUSave intact.
     */
    private void initialize(final int n) {
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                LU[i][j] = LUSave[i][j];
            }
        }
    }

    /**
     * Unblocked LU of the blockSize-square block whose top-left corner is (posBR, posBC). For each
     * pivot k, every row below it stores its multiplier in column k, then subtracts that multiple
     * of pivot row k from its remaining columns.
     */
    private void blockLU(final int posBR, final int posBC) {
        // Do LU in KIJ order
        for (int k = 0; k < blockSize; k++) {
            for (int i = k + 1; i < blockSize; i++) {
                // Store the calculation for L.
                LU[posBR + i][posBC + k] /= LU[posBR + k][posBC + k];
                final double a = LU[posBR + i][posBC + k];
                // Row k does not change while the rows below it are updated, so descending column
                // order gives the same result as ascending order.
                for (int n = blockSize - 1; n >= k + 1; n--) {
                    LU[posBR + i][posBC + n] -= a * LU[posBR + k][posBC + n];
                }
            }
        }
    }

    /**
     * Overwrites block B at (posBR, posBC) with L^-1 * B, where L is the unit lower triangular
     * block at (posLR, posLC), using forward substitution row by row.
     */
    private void blockLowerSolve(final int posBR,
                                 final int posBC, final int posLR, final int posLC) {
        // Row 0 stays unchanged because L's diagonal is an implicit 1, and later rows need no
        // division for the same reason. Each row i subtracts the earlier rows k < i, which are
        // already solved.
        for (int i = 1; i < blockSize; i++) {
            for (int k = 0; k < i; k++) {
                final double a = LU[posLR + i][posLC + k];
                for (int n = blockSize - 1; n >= 0; n--) {
                    LU[posBR + i][posBC + n] -= a * LU[posBR + k][posBC + n];
                }
            }
        }
    }

    /**
     * Overwrites block R at (posBR, posBC) with R * U^-1, where U is the upper triangular block at
     * (posUR, posUC). Each row is solved on its own, column by column from left to right, dividing
     * by U's diagonal.
     */
    private void blockUpperSolve(final int posBR,
                                 final int posBC, final int posUR, final int posUC) {

        for (int i = 0; i < blockSize; i++) {
            for (int k = 0; k < blockSize; k++) {
                // R[i][k] = R[i][k] / U[k][k]
                LU[posBR + i][posBC + k] /= LU[posUR + k][posUC + k];

                final double a = LU[posBR + i][posBC + k];
                for (int n = blockSize - 1; n >= k + 1; n--) {
                    // R[i][n] -= a * U[k][n]
                    LU[posBR + i][posBC + n] -= a * LU[posUR + k][posUC + n];
                }
            }
        }
    }

    /**
     * Subtracts the product of block A at (posAR, posAC) and block C at (posCR, posCC) from block
     * B at (posBR, posBC). B is written while A and C are read, so B must not overlap either of
     * them.
     */
    private void blockSchur(final int posBR, final int posBC, final int posAR, final int posAC,
                            final int posCR, final int posCC) {

        for (int i = 0; i < blockSize; i++) {
            for (int k = 0; k < blockSize; k++) {
                final double a = LU[posAR + i][posAC + k];
                for (int n = blockSize - 1; n >= 0; n--) {
                    // B[i][n] -= a * C[k][n]
                    LU[posBR + i][posBC + n] -= a * LU[posCR + k][posCC + n];
                }
            }
        }
    }

    //calculate schur into m
    final void schur(final int posMR, final int posMC, final int posVR, final int posVC, final int posWR,
                     final int posWC, final int numOfBlocks) throws SuspendableException {
        // Computes M -= V * W on regions numOfBlocks blocks square. A single block goes straight
        // to blockSchur; a larger region is split into quadrants, and each quadrant of M receives
        // two products.
        if ((numOfBlocks == 1)) {
            blockSchur(posMR, posMC, posVR, posVC, posWR, posWC);
        } else {
            // partition into 4 regions
            final int halfNb = numOfBlocks / 2;

            // position of m00, m01, m10 and m11
            final int posM00R = posMR;
            final int posM00C = posMC;
            final int posM01R = posMR;
            final int posM01C = posMC + halfNb * blockSize;
            final int posM10R = posMR + halfNb * blockSize;
            final int posM10C = posMC;
            final int posM11R = posMR + halfNb * blockSize;
            final int posM11C = posMC + halfNb * blockSize;

            // position of v00, v01, v10, v11
            final int posV00R = posVR;
            final int posV00C = posVC;
            final int posV01R = posVR;
            final int posV01C = posVC + halfNb * blockSize;
            final int posV10R = posVR + halfNb * blockSize;
            final int posV10C = posVC;
            final int posV11R = posVR + halfNb * blockSize;
            final int posV11C = posVC + halfNb * blockSize;

            // position of w00, w01, w10, w11
            final int posW00R = posWR;
            final int posW00C = posWC;
            final int posW01R = posWR;
            final int posW01C = posWC + halfNb * blockSize;
            final int posW10R = posWR + halfNb * blockSize;
            final int posW10C = posWC;
            final int posW11R = posWR + halfNb * blockSize;
            final int posW11C = posWC + halfNb * blockSize;

            // each of these are independent tasks
            final HjSuspendable schurPhase1Part1 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM00R, posM00C, posV00R, posV00C, posW00R, posW00C, halfNb);
                }
            };

            final HjSuspendable schurPhase1Part2 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM01R, posM01C, posV00R, posV00C, posW01R, posW01C, halfNb);
                }
            };

            final HjSuspendable schurPhase1Part3 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM10R, posM10C, posV10R, posV10C, posW00R, posW00C, halfNb);
                }
            };

            // M00 -= V00*W00, M01 -= V00*W01, M10 -= V10*W00 and M11 -= V10*W01 write four
            // disjoint quadrants. Three of them run as async tasks and the fourth on the current
            // task, and finish waits for all four.
            finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    async(schurPhase1Part1);
                    async(schurPhase1Part2);
                    async(schurPhase1Part3);

                    schur(posM11R, posM11C, posV10R, posV10C, posW01R, posW01C, halfNb);
                }
            });

            // The second products V01*W10, V01*W11, V11*W10 and V11*W11 accumulate into the same
            // quadrants. They start only after the first finish returns, so no two tasks update
            // one quadrant at once.
            final HjSuspendable schurPhase2Part1 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM00R, posM00C, posV01R, posV01C, posW10R, posW10C, halfNb);
                }
            };

            final HjSuspendable schurPhase2Part2 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM01R, posM01C, posV01R, posV01C, posW11R, posW11C, halfNb);
                }
            };

            final HjSuspendable schurPHase2Part3 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    schur(posM10R, posM10C, posV11R, posV11C, posW10R, posW10C, halfNb);
                }
            };

            // Same layout as the first phase. This finish makes schur return only after M holds
            // the complete update.
            finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    async(schurPhase2Part1);
                    async(schurPhase2Part2);
                    async(schurPHase2Part3);

                    schur(posM11R, posM11C, posV11R, posV11C, posW11R, posW11C, halfNb);
                }
            });
        }

    }

    //calculate lower schur into m
    final void lowerSolve(final int posMR, final int posMC, final int posLR, final int posLC,
                          final int numOfBlocks) throws SuspendableException {
        // Computes M = L^-1 * M. Columns of M are independent under this solve, so the left pair
        // (M00, M10) and the right pair (M01, M11) run in parallel against the whole of L.
        if ((numOfBlocks == 1)) {
            blockLowerSolve(posMR, posMC, posLR, posLC);
        } else {
            // partition into 2 regions
            final int halfNb = numOfBlocks / 2;
            // position of M00, M10, M01 and M11
            final int posM00R = posMR;
            final int posM00C = posMC;
            final int posM01R = posMR;
            final int posM01C = posMC + halfNb * blockSize;
            final int posM10R = posMR + halfNb * blockSize;
            final int posM10C = posMC;
            final int posM11R = posMR + halfNb * blockSize;
            final int posM11C = posMC + halfNb * blockSize;

            // each of these are independent tasks
            final HjSuspendable lowerSolvePart1 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    auxLowerSolve(posM00R, posM00C, posM10R, posM10C, posLR, posLC, halfNb);
                }
            };

            finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    async(lowerSolvePart1);
                    auxLowerSolve(posM01R, posM01C, posM11R, posM11C, posLR, posLC, halfNb);
                }
            });
        }
    }

    /**
     * Solves Ma stacked over Mb against the lower triangle at (posLR, posLC), whose quadrants are
     * numOfBlocks blocks wide. The three calls must run in this order: L00 solves Ma, Mb -= L10 *
     * Ma reads the solved Ma, and L11 then solves the updated Mb.
     */
    final void auxLowerSolve(final int posMaR, final int posMaC, final int posMbR, final int posMbC,
                             final int posLR, final int posLC, final int numOfBlocks) throws SuspendableException {
        // partition into 4 regions
        // position of L00, L10, L01 and L11
        final int posL00R = posLR;
        final int posL00C = posLC;
        final int posL01R = posLR;
        final int posL01C = posLC + numOfBlocks * blockSize;
        final int posL10R = posLR + numOfBlocks * blockSize;
        final int posL10C = posLC;
        final int posL11R = posLR + numOfBlocks * blockSize;
        final int posL11C = posLC + numOfBlocks * blockSize;

        lowerSolve(posMaR, posMaC, posL00R, posL00C, numOfBlocks);

        schur(posMbR, posMbC, posL10R, posL10C, posMaR, posMaC, numOfBlocks);

        lowerSolve(posMbR, posMbC, posL11R, posL11C, numOfBlocks);
    }

    //calculate upper schur into m
    final void upperSolve(final int posMR, final int posMC, final int posUR, final int posUC,
                          final int numOfBlocks) throws SuspendableException {
        // Computes M = M * U^-1. Rows are independent under this solve, so the top pair (M00, M01)
        // and the bottom pair (M10, M11) run in parallel.
        if ((numOfBlocks == 1)) {
            blockUpperSolve(posMR, posMC, posUR, posUC);
        } else {
            // partition into 2 regions
            final int halfNb = numOfBlocks / 2;
            // position of M00, M10, M01 and M11
            final int posM00R = posMR;
            final int posM00C = posMC;
            final int posM01R = posMR;
            final int posM01C = posMC + halfNb * blockSize;
            final int posM10R = posMR + halfNb * blockSize;
            final int posM10C = posMC;
            final int posM11R = posMR + halfNb * blockSize;
            final int posM11C = posMC + halfNb * blockSize;

            // each of these are independent tasks
            final HjSuspendable upperSolvePart1 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    auxUpperSolve(posM00R, posM00C, posM01R, posM01C, posUR, posUC, halfNb);
                }
            };

            finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    async(upperSolvePart1);
                    auxUpperSolve(posM10R, posM10C, posM11R, posM11C, posUR, posUC, halfNb);
                }
            });
        }
    }

    /**
     * Solves Ma (left) beside Mb (right) against U. First Ma = Ma * U00^-1, then Mb -= Ma * U01,
     * then Mb = Mb * U11^-1; each step needs the previous one.
     */
    final void auxUpperSolve(final int posMaR, final int posMaC, final int posMbR, final int posMbC,
                             final int posUR, final int posUC, final int numOfBlocks) throws SuspendableException {
        // partition into 4 regions
        // position of U00, U01, U10 and U11
        final int posU00R = posUR;
        final int posU00C = posUC;
        final int posU01R = posUR;
        final int posU01C = posUC + numOfBlocks * blockSize;
        final int posU10R = posUR + numOfBlocks * blockSize;
        final int posU10C = posUC;
        final int posU11R = posUR + numOfBlocks * blockSize;
        final int posU11C = posUC + numOfBlocks * blockSize;

        upperSolve(posMaR, posMaC, posU00R, posU00C, numOfBlocks);

        schur(posMbR, posMbC, posMaR, posMaC, posU01R, posU01C, numOfBlocks);

        upperSolve(posMbR, posMbC, posU11R, posU11C, numOfBlocks);
    }

    /**
     * Recursively factors the region numOfBlocks blocks square at (posR, posC): factor A00, derive
     * U01 and L10 from it, subtract their product from A11, then factor the result.
     */
    private void calcLU(final int posR, final int posC, final int numOfBlocks) throws SuspendableException {
        if ((numOfBlocks == 1)) {
            blockLU(posR, posC);
        } else {
            // partition into 4 regions
            final int halfNb = numOfBlocks / 2;

            // position of L00, L01, L10 and L11
            final int pos00R = posR;
            final int pos00C = posC;
            final int pos01R = posR;
            final int pos01C = posC + halfNb * blockSize;
            final int pos10R = posR + halfNb * blockSize;
            final int pos10C = posC;
            final int pos11R = posR + halfNb * blockSize;
            final int pos11C = posC + halfNb * blockSize;

            // A00 must be factored first, because both solves below read its L and U.
            calcLU(pos00R, pos00C, halfNb);

            // each of these are independent tasks
            final HjSuspendable calcLuPart1 = new HjSuspendable() {
                public void run() throws SuspendableException {
                    lowerSolve(pos01R, pos01C, pos00R, pos00C, halfNb);
                }
            };

            // U01 = L00^-1 * A01 (top-right) and L10 = A10 * U00^-1 (bottom-left) read only A00
            // and write disjoint quadrants, so they run concurrently. finish guarantees both are
            // done before the update below.
            finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    async(calcLuPart1);
                    upperSolve(pos10R, pos10C, pos00R, pos00C, halfNb);
                }
            });

            // A11 -= L10 * U01 leaves the Schur complement, which the next call factors into L11
            // and U11.
            schur(pos11R, pos11C, pos10R, pos10C, pos01R, pos01C, halfNb);
            calcLU(pos11R, pos11C, halfNb);
        }
    }
}
