/*
 * Sorts the left part of a range split by SortHalvesTask, from owner.left up to owner.index - 1
 * inclusive, by passing it to QuickSortWebBenchmark.quickSortParallelOn on this task's fiber. The
 * Fiber overload of run does the work and can pause and resume. The plain run overload only calls
 * KilimTask.errNotWoven.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class LeftHalfTask extends HjSuspendable
{
    /**
     * The task reads the benchmark, array and bounds from this field only on its first entry (pc
     * 0).
     */
    final SortHalvesTask owner;

    public static final boolean $isWoven = true;
	
	LeftHalfTask(final SortHalvesTask owner ){
        super();
        this.owner = owner;
	}
	
public void run(Fiber __fiber__) throws SuspendableException{  	
		QuickSortWebBenchmark benchmark; short[] array; int left; int right;
        switch (__fiber__.pc) {
        case 0: benchmark = owner.benchmark;
                array = owner.array;
                left = owner.left;
                // index is where partitioning split the range, so index - 1 is the last element of
                // the left part; e.g. left 0 and index 40 sort elements 0 to 39.
                right = owner.index - 1;
                break;
        default: __fiber__.wrongPC();
        case 1: benchmark = null;
                array = null;
                left = 0;
                right = 0;
                break;
        }
        QuickSortWebBenchmark.quickSortParallelOn(benchmark, array, left, right, __fiber__.down());
        // If the call paused, a State with pc 1 is saved so the next run goes back into
        // quickSortParallelOn instead of reading owner again.
        switch (__fiber__.up()) {
        case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                __fiber__.setState(state);
                return;
            }
        case 3: return;
        default: return;
        }
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
