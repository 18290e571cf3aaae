/*
 * Holds one range that quickSortParallelS has partitioned and, when run on a fiber, spawns up to
 * two tasks with Module1.async: LeftHalfTask for left..index-1 and RightHalfTask for index..right.
 * The child tasks read these final fields through their owner field and sort through
 * quickSortParallelOn, so deeper levels use the parallel partition.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class SortHalvesTask extends HjSuspendable
{
    final int left;
    final int index;
    final short[] array;
    final int right;

	final QuickSortWebBenchmark benchmark;

    public static final boolean $isWoven = true;
	
	SortHalvesTask(final QuickSortWebBenchmark benchmark, final int left, final int index, final short[] array, final int right){
        this.benchmark = benchmark;
        this.left = left;
        this.index = index;
        this.array = array;
        this.right = right;
		
	}

   
public void run(Fiber __fiber__) throws SuspendableException{  	
    	// A part gets a task only if it has at least two elements; e.g. left 5 with index 6 leaves
    	// one element, so no task is spawned for it.
    	if (left < index - 1)
        {
            // LEFT HALF OF ARRAY
        	Module1.async(new LeftHalfTask(this));
        }

        // The right part runs from index to right inclusive; index equal to right is a single
        // element and needs no sorting.
        if (index < right)
        {
            // RIGHT HALF OF ARRAY
        	Module1.async(new RightHalfTask(this));
        }
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
