/*
 * Holds one partitioned range and, when run on a fiber, spawns up to two tasks with Module1.async:
 * LeftPartitionTask for left..index-1 and RightPartitionTask for index..right. Both child tasks
 * read the array, bounds and benchmark back through their owner field, which is why these fields
 * are final and set only in the constructor.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class PartitionHalvesTask extends HjSuspendable
{
	final int left;
    final int index;
    final short[] array;
    final int right;

	final QuickSortWebBenchmark benchmark;

    public static final boolean $isWoven = true;
	
	PartitionHalvesTask(final QuickSortWebBenchmark benchmark, final int left, final int index, final short[] array, final int right){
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
        	Module1.async(new LeftPartitionTask(this));
        }

        // The right part runs from index to right inclusive; index equal to right is a single
        // element and needs no sorting.
        if (index < right)
        {
            // RIGHT HALF OF ARRAY
        	Module1.async(new RightPartitionTask(this));
        }
     
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
