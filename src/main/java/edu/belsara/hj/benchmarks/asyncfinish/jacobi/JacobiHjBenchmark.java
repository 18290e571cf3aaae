/*
 * Runs a Jacobi relaxation benchmark on an n by n grid framed by a fixed border of ones. Each
 * runIteration performs steps sweeps, and each sweep calls buildNode over rows and columns 1..n.
 * buildNode quarters or halves the block, running the parts as async tasks under finish, until a
 * block is small enough for processLeafNode. Every level reports its largest absolute cell change
 * through a BoxedDouble, and sweeps alternate which of a and b is read and which is written.
 */
package edu.belsara.hj.benchmarks.asyncfinish.jacobi;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O3;
import edu.belsara.kilim.S_O5;
import edu.belsara.kilim.S_OI;

public class JacobiHjBenchmark extends Benchmark {

    /**
     * This is the starting value of leafs[0] in each sweep, the largest cell count a block may
     * have and still be computed sequentially.
     */
    private static final int DEFAULT_GRANULARITY = 2;
    private int granularity = DEFAULT_GRANULARITY;

    private static final double EPSILON = 0.0001;
    private int n = 1024;
    private int steps = 10;

    /**
     * Sweeps read and write these two grids in turn; rows and columns 0 and n+1 hold the fixed
     * border.
     */
    private double[][] a;
    private double[][] b;

    public static final boolean $isWoven = true;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new JacobiHjBenchmark());
    }

    /**
     * Performs one sweep over rows lr..hr and columns lc..hc and leaves the largest absolute
     * change in df.df. The fiber pc selects the entry point: 0 is a fresh call, while 1, 2 and 3
     * resume inside the finish of the quadrant, column and row splits.
     */
    public static void buildNode(final double[][] a, final double[][] b,
            final int lr, final int hr, final int lc, final int hc,
            final int[] leafs, final int steps, JacobiHjBenchmark.BoxedDouble df,
            final Fiber fiber)
            throws SuspendableException {
        BoxedDouble rowHalf1;
        BoxedDouble rowHalf2;
        JacobiHjBenchmark$3 rowTask;
        rowSplit:
        {
            BoxedDouble p1;
            BoxedDouble p2;
            JacobiHjBenchmark$2 columnTask;
            columnSplit:
            {
                BoxedDouble q1;
                BoxedDouble q2;
                BoxedDouble q3;
                BoxedDouble q4;
                JacobiHjBenchmark$1 quadTask;
                switch (fiber.pc) {
                    case 0: {
                        // Counts are inclusive, and the unsigned shift keeps each midpoint
                        // non-negative even when lr + hr exceeds Integer.MAX_VALUE.
                        final int rowCount = hr - lr + 1;
                        final int columnCount = hc - lc + 1;
                        final int mr = (lr + hr) >>> 1;
                        final int mc = (lc + hc) >>> 1;
                        final int halfRowCount = mr - lr + 1;
                        final int halfColumnCount = mc - lc + 1;
                        // With leafs[0] at 2, a block of up to 2 cells is computed here. Each leaf
                        // then adds one to leafs[0], which is the limit array shared by every node
                        // of the sweep.
                        if ((rowCount * columnCount) <= leafs[0]) {
                            // sequential
                            leafs[0]++;
                            df.df = processLeafNode(a, b, lr, hr, lc, hc, steps);
                            return;
                        }
                        // The block is quartered when every quadrant still holds at least leafs[0]
                        // cells: a 4x4 block with leafs[0] at 2 has 2x2 quadrants of 4 cells.
                        if ((halfRowCount * halfColumnCount) >= leafs[0]) {
                            q1 = new BoxedDouble();
                            q2 = new BoxedDouble();
                            q3 = new BoxedDouble();
                            q4 = new BoxedDouble();
                            quadTask = new JacobiHjBenchmark$1(a, b, lr, mr, lc, mc, leafs, steps,
                                    q1, hc, q2, hr, q3, q4);
                            break;
                        }
                        // Otherwise the longer side is halved, with columns chosen on a tie. A
                        // block of 3 rows by 2 columns with leafs[0] at 5 has 6 cells, too many
                        // for a leaf, and 2-cell quadrants, too few to quarter, so its rows split
                        // into 2 and 1.
                        if (columnCount >= rowCount) {
                            p1 = new BoxedDouble();
                            p2 = new BoxedDouble();
                            columnTask = new JacobiHjBenchmark$2(a, b, lr, hr, lc, mc, leafs, steps,
                                    p1, hc, p2);
                            break columnSplit;
                        }
                        rowHalf1 = new BoxedDouble();
                        rowHalf2 = new BoxedDouble();
                        rowTask = new JacobiHjBenchmark$3(a, b, lr, mr, lc, hc, leafs, steps,
                                rowHalf1, hr, rowHalf2);
                        break rowSplit;
                    }
                    default:
                        fiber.wrongPC();
                    case 1:
                        // resumed inside the quadrant split; locals come from the saved state
                        q1 = null;
                        q2 = null;
                        q3 = null;
                        q4 = null;
                        quadTask = null;
                        break;
                    // Cases 2 and 3 resume inside the column and row splits; the nulls only
                    // satisfy definite assignment until the saved S_O3 refills them.
                    case 2:
                        p1 = null;
                        p2 = null;
                        columnTask = null;
                        break columnSplit;
                    case 3:
                        rowHalf1 = null;
                        rowHalf2 = null;
                        rowTask = null;
                        break rowSplit;
                }
                // A plain break out of the switch reaches this finish, while break columnSplit
                // skips to the column finish and break rowSplit skips to the row finish.
                Module1.finish(quadTask, fiber.down());
                // On 2 the finish paused, so df and the four boxes go into an S_O5 with pc 1 and
                // the frame returns. On 1 they are unpacked, because the merge below needs them,
                // and 3 returns at once.
                switch (fiber.up()) {
                    case 1: {
                        S_O5 curState = (S_O5) fiber.curState;
                        df = (BoxedDouble) curState.f0;
                        q1 = (BoxedDouble) curState.f1;
                        q2 = (BoxedDouble) curState.f2;
                        q3 = (BoxedDouble) curState.f3;
                        q4 = (BoxedDouble) curState.f4;
                        break;
                    }
                    case 2: {
                        S_O5 curState = new S_O5();
                        curState.pc = 1;
                        curState.f0 = df;
                        curState.f1 = q1;
                        curState.f2 = q2;
                        curState.f3 = q3;
                        curState.f4 = q4;
                        fiber.setState(curState);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        break;
                }
                // The nested tests always yield the largest of q1..q4. For 0.2, 0.5, 0.3 and 0.1,
                // max1 is 0.5 and beats q3, q2 then beats q4, and df.df becomes 0.5.
                final double max1 = (q1.df > q2.df) ? q1.df : q2.df;
                if (max1 > q3.df) {
                    if (q1.df > q2.df) {
                        if (q1.df > q4.df) {
                            df.df = (max1 > q3.df) ? ((q1.df > q2.df) ? q1.df
                                    : q2.df) : q3.df;
                        } else {
                            df.df = q4.df;
                        }
                    } else if (q2.df > q4.df) {
                        df.df = (max1 > q3.df) ? ((q1.df > q2.df) ? q1.df : q2.df)
                                : q3.df;
                    } else {
                        df.df = q4.df;
                    }
                } else if (q3.df > q4.df) {
                    df.df = (max1 > q3.df) ? ((q1.df > q2.df) ? q1.df : q2.df)
                            : q3.df;
                } else {
                    df.df = q4.df;
                }
                return;
            }
            // This column finish and the row finish below both save df and the two half boxes in
            // an S_O3, tagged pc 2 and pc 3 respectively.
            Module1.finish(columnTask, fiber.down());
            switch (fiber.up()) {
                case 1: {
                    S_O3 curState = (S_O3) fiber.curState;
                    df = (BoxedDouble) curState.f0;
                    p1 = (BoxedDouble) curState.f1;
                    p2 = (BoxedDouble) curState.f2;
                    break;
                }
                case 2: {
                    S_O3 curState = new S_O3();
                    curState.pc = 2;
                    curState.f0 = df;
                    curState.f1 = p1;
                    curState.f2 = p2;
                    fiber.setState(curState);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            df.df = p1.df > p2.df ? p1.df : p2.df;
            return;
        }
        Module1.finish(rowTask, fiber.down());
        switch (fiber.up()) {
            case 1: {
                S_O3 curState = (S_O3) fiber.curState;
                df = (BoxedDouble) curState.f0;
                rowHalf1 = (BoxedDouble) curState.f1;
                rowHalf2 = (BoxedDouble) curState.f2;
                break;
            }
            case 2: {
                S_O3 curState = new S_O3();
                curState.pc = 3;
                curState.f0 = df;
                curState.f1 = rowHalf1;
                curState.f2 = rowHalf2;
                fiber.setState(curState);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        df.df = rowHalf1.df > rowHalf2.df ? rowHalf1.df : rowHalf2.df;
    }

    /**
     * Every caller in this code uses the Fiber overload above; this one only calls
     * KilimTask.errNotWoven().
     */
    public static void buildNode(final double[][] a, final double[][] b,
            final int lr, final int hr, final int lc, final int hc,
            final int[] leafs, final int steps, final JacobiHjBenchmark.BoxedDouble df)
            throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Updates one block for a single sweep and returns its largest absolute change, or 0.0 for an
     * empty range. Neighbors i±1 and j±1 are read, so ranges must stay within 1..length-2. With
     * the 1..n ranges used here, the frame of ones is only ever read.
     */
    public static double processLeafNode(final double[][] a, final double[][] b,
            final int loRow, final int hiRow, final int loCol,
            final int hiCol, final int steps) {

        // to avoid array copy, treat
        // even steps specially from odd steps

        final boolean flag = (steps & 1) == 0;
        // steps is the sweep index here: even sweeps read a and write b, odd sweeps do the
        // reverse, so each sweep reads what the previous one wrote.
        final double[][] gs = flag ? a : b;
        final double[][] uts = flag ? b : a;
        double max = 0.0;

        for (int i = loRow; i <= hiRow; i++) {
            for (int j = loCol; j <= hiCol; j++) {
                // On sweep 0, cell (1,1) averages 1, 1, 0.0001 and 0.0001 to 0.50005, a change of
                // 0.49995.
                uts[i][j] = 0.25
                        * (gs[i - 1][j] + gs[i][j - 1] + gs[i + 1][j] + gs[i][j + 1]);
                double diff = uts[i][j] - gs[i][j];
                diff = (diff < 0.0) ? -diff : diff;
                if (diff > max) {
                    max = diff;
                }
            }
        }

        return max;
    }

    @Override
    public void initialize(final String[] args) {
        // Each position is tried as an option, with the next string as its value. argCount keeps
        // args[i + 1] in range, unknown strings are skipped, and a non-numeric value makes
        // Integer.parseInt throw.
        final int argCount = args.length - 1;
        for (int i = 0; i < argCount; i++) {
            final String loopOption = args[i];
            final String loopValue = args[i + 1];
            if (loopOption.equalsIgnoreCase("-n")) {
                n = Integer.parseInt(loopValue);
            } else if (loopOption.equalsIgnoreCase("-s")) {
                steps = Integer.parseInt(loopValue);
            } else if (loopOption.equalsIgnoreCase("-g")) {
                granularity = Integer.parseInt(loopValue);
            }
        }
        init();
    }

    private void init() {
        // allocate arrays with boundary conditions
        a = new double[n + 2][n + 2];
        b = new double[n + 2][n + 2];
        // initialization

        for (int i = 1; i < n + 1; i++) {
            for (int j = 1; j < n + 1; j++) {
                a[i][j] = EPSILON;
            }
        }

        // Sets rows and columns 0 and n+1 of both arrays to 1, corners included, while the
        // interior of b stays 0.0.
        for (int i = 0; i < n + 2; i++) {
            a[i][0] = 1;
            a[i][n + 1] = 1;
            a[0][i] = 1;
            a[n + 1][i] = 1;
            b[i][0] = 1;
            b[i][n + 1] = 1;
            b[0][i] = 1;
            b[n + 1][i] = 1;
        }
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "n", n);
        System.out.printf("%25s = %-10s \n", "granularity", granularity);
        System.out.printf("%25s = %-10s \n", "steps", steps);
    }

    /**
     * Runs steps sweeps and prints the change from the last one. When calling is true, the loop's
     * next pass makes the buildNode call for sweep x; this is also how pc 1 re-enters a paused
     * call.
     */
    @Override
    public void runIteration(final Fiber fiber)
            throws SuspendableException {
        int x;
        JacobiHjBenchmark.BoxedDouble df = null;
        double maxdf = 0;
        double[][] argA = null;
        double[][] argB = null;
        int loRow = 0;
        int hiRow = 0;
        int loCol = 0;
        int hiCol = 0;
        int[] argLeafs = null;
        int step = 0;
        JacobiHjBenchmark.BoxedDouble argDf = null;
        boolean calling;
        switch (fiber.pc) {
            case 0:
                x = 0;
                calling = false;
                break;
            default:
                fiber.wrongPC();
            case 1:
                // resumed inside buildNode; its state is restored from the fiber
                x = 0;
                calling = true;
                break;
        }
        while (true) {
            if (calling) {
                JacobiHjBenchmark.buildNode(argA, argB, loRow, hiRow, loCol, hiCol, argLeafs, step, argDf,
                        fiber.down());
                // On 2 buildNode paused, so df and x are saved in an S_OI with pc 1, and on 1 both
                // are restored. maxdf needs no saving because it is set from df right after the
                // call.
                switch (fiber.up()) {
                    case 1: {
                        S_OI curState = (S_OI) fiber.curState;
                        x = curState.f1;
                        df = (BoxedDouble) curState.f0;
                        break;
                    }
                    case 2: {
                        S_OI curState = new S_OI();
                        curState.self = this;
                        curState.pc = 1;
                        curState.f0 = df;
                        curState.f1 = x;
                        fiber.setState(curState);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        break;
                }
                // Only the latest sweep counts: with steps at 10 the printed value comes from x =
                // 9, and with steps at 0 the output is 0.0.
                maxdf = df.df;
                x++;
                calling = false;
                continue;
            }
            if (x >= steps) {
                System.out.println("Jacobi: max diff after " + steps
                        + " steps = " + maxdf);
                return;
            }
            df = new BoxedDouble();
            // A fresh array each sweep resets the leaf limit to granularity, so increments made by
            // buildNode during one sweep do not carry into the next.
            final int[] leafs = new int[] { granularity };
            argA = a;
            argB = b;
            loRow = 1;
            hiRow = n;
            loCol = 1;
            hiCol = n;
            argLeafs = leafs;
            step = x;
            argDf = df;
            calling = true;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Every iteration except the last starts again from the initial grid, so each timed iteration
     * sweeps the same starting values.
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTime) {
        // reset the array
        if (!lastIteration) {
            init();
        }
    }

    /**
     * This mutable holder lets a child task hand its maximum change to the parent, which reads it
     * after finish; df starts at 0.
     */
    static class BoxedDouble {
        public double df = 0;

        private BoxedDouble() {
        }
    }
}
