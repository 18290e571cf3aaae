/*
 * Computes the top-right quadrant of a four-way split as an async task, taking rows lr..mr and
 * columns mc+1..hc from the enclosing quad task and handing them to JacobiHjBenchmark.buildNode,
 * which stores the largest absolute change in df2. A pause in that call is recorded as a State
 * pointing at this object with pc 1, so the fiber re-enters at case 1.
 */
package edu.belsara.hj.benchmarks.asyncfinish.jacobi;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class JacobiHjBenchmark$1$2 extends HjSuspendable {
    final JacobiHjBenchmark$1 outer;
    
    JacobiHjBenchmark$1$2(final JacobiHjBenchmark$1 outer$) {
        outer = outer$;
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
            a = outer.a;
            b = outer.b;
            loRow = outer.lr;
            hiRow = outer.mr;
            // Starting one past the midpoint keeps this block apart from the top-left one: columns
            // 1..4 give mc 2, so this task takes columns 3..4.
            loCol = outer.mc + 1;
            hiCol = outer.hc;
            leafs = outer.leafs;
            steps = outer.steps;
            result = outer.df2;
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
