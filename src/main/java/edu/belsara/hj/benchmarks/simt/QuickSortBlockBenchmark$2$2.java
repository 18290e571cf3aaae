/*
 * Sorts the upper half of a range that quickSortParallel has split, from the parent's index to its
 * right, as one child task. The bounds come from the parent QuickSortBlockBenchmark$2 and go
 * through QuickSortBlockBenchmark.access$000 back into quickSortParallel.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class QuickSortBlockBenchmark$2$2 extends HjSuspendable {

    final QuickSortBlockBenchmark$2 parent;
    public static final boolean $isWoven = true;

    QuickSortBlockBenchmark$2$2(QuickSortBlockBenchmark$2 owner) { super(); parent = owner; }
    @Override
    public void run() throws SuspendableException { KilimTask.errNotWoven(); }
    @Override
    public void run(Fiber fiber) throws SuspendableException {
        QuickSortBlockBenchmark benchmark;
        short[] array;
        int left;
        int right;
        switch (fiber.pc) {
            case 0:
                benchmark = parent.benchmark;
                array = parent.array;
                // The upper half begins at the split index, the first position that
                // partitionParallel placed at or above the pivot.
                left = parent.index;
                right = parent.right;
                break;
            default:
                fiber.wrongPC();
            case 1:
                // resumed: the callee restores its own arguments
                benchmark = null;
                array = null;
                left = 0;
                right = 0;
                break;
        }
        QuickSortBlockBenchmark.access$000(benchmark, array, left, right, fiber.down());
        switch (fiber.up()) {
            // The callee paused, so the task saves pc 1. The resumed run goes straight back into
            // access$000.
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }
}
