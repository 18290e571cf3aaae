/*
 * Splits a grid block into four quadrants that run in parallel. The constructor keeps the shared
 * arrays, the bounds lr, mr, hr and lc, mc, hc, the leafs array, the step and four result boxes;
 * the three child tasks read these fields through their outer reference. On a fresh run it spawns
 * the top-left, top-right and bottom-left quadrants with Module1.async and computes the
 * bottom-right one itself into df4. The finish in buildNode waits for all four before reading the
 * boxes.
 */
package edu.belsara.hj.benchmarks.asyncfinish.jacobi;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class JacobiHjBenchmark$1 extends HjSuspendable {
    /**
     * The arrays are shared by reference, and each quadrant writes only its own cells of the
     * destination grid.
     */
    final double[][] a;
    final double[][] b;
    final int lr;
    final int mr;
    final int lc;
    final int mc;
    final int[] leafs;
    final int steps;
    final JacobiHjBenchmark.BoxedDouble df1;
    final int hc;
    final JacobiHjBenchmark.BoxedDouble df2;
    final int hr;
    final JacobiHjBenchmark.BoxedDouble df3;
    final JacobiHjBenchmark.BoxedDouble df4;
    
    JacobiHjBenchmark$1(final double[][] a, final double[][] b, final int lr, final int mr, final int lc, final int mc, final int[] leafs, final int steps, final JacobiHjBenchmark.BoxedDouble df1, final int hc, final JacobiHjBenchmark.BoxedDouble df2, final int hr, final JacobiHjBenchmark.BoxedDouble df3, final JacobiHjBenchmark.BoxedDouble df4) {
        this.a = a;
        this.b = b;
        this.lr = lr;
        this.mr = mr;
        this.lc = lc;
        this.mc = mc;
        this.leafs = leafs;
        this.steps = steps;
        this.df1 = df1;
        this.hc = hc;
        this.df2 = df2;
        this.hr = hr;
        this.df3 = df3;
        this.df4 = df4;
    }
    
    @Override
    public void run(final Fiber fiber)
        throws SuspendableException  {
        double[][] a;
        double[][] b;
        int loRow;
        int hiRow;
        int loCol;
        int hiCol;
        int[] leafs;
        int steps;
        JacobiHjBenchmark.BoxedDouble result;
        switch (fiber.pc) {
        case 0:
            // The children are spawned before this task's own recursion, so the siblings can run
            // while this task computes the fourth quadrant.
            Module1.async(new JacobiHjBenchmark$1$1(this));
            Module1.async(new JacobiHjBenchmark$1$2(this));
            Module1.async(new JacobiHjBenchmark$1$3(this));
            a = this.a;
            b = this.b;
            // For rows and columns 1..4, mr and mc are 2, so this task takes rows 3..4 and columns
            // 3..4.
            loRow = this.mr + 1;
            hiRow = this.hr;
            loCol = this.mc + 1;
            hiCol = this.hc;
            leafs = this.leafs;
            steps = this.steps;
            result = this.df4;
            break;
        default: fiber.wrongPC();
        case 1:
            a = null;
            b = null;
            loRow = 0;
            hiRow = 0;
            loCol = 0;
            hiCol = 0;
            leafs = null;
            steps = 0;
            result = null;
            break;
        }
        JacobiHjBenchmark.buildNode(a, b, loRow, hiRow, loCol, hiCol, leafs, steps, result, fiber.down());
        switch (fiber.up()) {
        case 2: {
            State curState = new State();
            curState.self = this;
            curState.pc = 1;
            fiber.setState(curState);
            return;
        }
        case 3:
            return;
        default:
        }
    }
    
    @Override
    public void run()
        throws SuspendableException  {
        KilimTask.errNotWoven();
    }
    
    public static final boolean $isWoven = true;
}
