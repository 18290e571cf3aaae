/*
 * Splits a grid block into left and right halves by column. The constructor keeps the full row
 * range lr..hr, the column bounds lc, mc, hc, the shared arrays and leafs array, the step and two
 * result boxes, which the child reads through its outer reference. On a fresh run it spawns the
 * left half with Module1.async and then computes the right half itself with buildNode into df2.
 * The finish in buildNode waits for both before comparing df1 and df2.
 */
package edu.belsara.hj.benchmarks.asyncfinish.jacobi;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class JacobiHjBenchmark$2 extends HjSuspendable {
    final double[][] a;
    final double[][] b;
    final int lr;
    final int hr;
    final int lc;
    final int mc;
    final int[] leafs;
    final int steps;
    final JacobiHjBenchmark.BoxedDouble df1;
    final int hc;
    final JacobiHjBenchmark.BoxedDouble df2;
    
    JacobiHjBenchmark$2(final double[][] a, final double[][] b, final int lr, final int hr, final int lc, final int mc, final int[] leafs, final int steps, final JacobiHjBenchmark.BoxedDouble df1, final int hc, final JacobiHjBenchmark.BoxedDouble df2) {
        this.a = a;
        this.b = b;
        this.lr = lr;
        this.hr = hr;
        this.lc = lc;
        this.mc = mc;
        this.leafs = leafs;
        this.steps = steps;
        this.df1 = df1;
        this.hc = hc;
        this.df2 = df2;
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
            // Spawning first lets the left half run while this task handles the right half.
            Module1.async(new JacobiHjBenchmark$2$1(this));
            a = this.a;
            b = this.b;
            loRow = this.lr;
            hiRow = this.hr;
            // Columns 1..5 give mc 3, so this task covers columns 4..5 and the child covers
            // columns 1..3.
            loCol = this.mc + 1;
            hiCol = this.hc;
            leafs = this.leafs;
            steps = this.steps;
            result = this.df2;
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
        // On 2 the call paused, so a State with pc 1 is saved; on 3 the method returns without
        // saving.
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
