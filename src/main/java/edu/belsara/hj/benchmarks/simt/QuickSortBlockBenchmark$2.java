/*
 * Holds one range that quickSortParallel has partitioned: array, left, index and right. When run,
 * it passes up to two child tasks to Module1.async, QuickSortBlockBenchmark$2$1 for [left, index -
 * 1] and $2$2 for [index, right]. Both children read their bounds back from this object.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class QuickSortBlockBenchmark$2 extends HjSuspendable {

    final int left;
    final int index;
    final short[] array;
    final int right;
    final QuickSortBlockBenchmark benchmark;
    public static final boolean $isWoven = true;

    QuickSortBlockBenchmark$2(final QuickSortBlockBenchmark benchmark, int left, int index, short[] array, int right) { super(); this.benchmark = benchmark; this.left = left; this.index = index; this.array = array; this.right = right; }
    @Override
    public void run() throws SuspendableException { KilimTask.errNotWoven(); }
    @Override
    public void run(Fiber fiber) throws SuspendableException {
        // Halves with fewer than two elements are left alone. For example, index equal to right
        // means the upper half is a single slot and needs no task.
        if (left < index - 1) {
            Module1.async(new QuickSortBlockBenchmark$2$1(this));
        }
        if (index < right) {
            Module1.async(new QuickSortBlockBenchmark$2$2(this));
        }
    }
}
