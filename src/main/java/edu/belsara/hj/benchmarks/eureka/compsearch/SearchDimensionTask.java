package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.eureka.compsearch.CompositeSearchHjExceptionAbortBenchmark.NestedAtomicReference;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

/**
 * An {@link HjSuspendable} which performs a finite parallel search for all
 * 2d sub-arrays in a multi-dimensional array.
 *
 * Executes within a finish scope and spawns one asynchronous {@link SearchElementTask}
 * for each element of this array. The tasks store a found Eureka object
 * in {@link SearchDimensionTask#eurekaObject}.
 */
class SearchDimensionTask extends HjSuspendable {
    final Object inputArray;
    /**
     * Raw type; the stored values are int[] index arrays.
     */
    final NestedAtomicReference eurekaObject;
    final int dimension;
    final CompositeSearchHjExceptionAbortBenchmark benchmark;
    public static final boolean $isWoven = true;

    SearchDimensionTask(final CompositeSearchHjExceptionAbortBenchmark benchmark,
                        final Object inputArray, final NestedAtomicReference eurekaObject, final int dimension) {
        this.benchmark = benchmark;
        this.inputArray = inputArray;
        this.eurekaObject = eurekaObject;
        this.dimension = dimension;
    }

    @Override
    public void run(final Fiber f) throws SuspendableException {
        // cast inputArray
        final Object[] castObject = (Object[]) inputArray;

        for (int i = 0; i < castObject.length; i++) {
            // Find if any eureka in any sub-dimension
            final int index = i;
            // Each element gets its own task. This run returns at once, and the finish in
            // searchNdArray waits for the tasks.
            ModuleZ.async(new SearchElementTask(this, castObject, index));
        }
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }

}
