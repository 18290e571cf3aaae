package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.eureka.compsearch.CompositeSearchHjExceptionAbortBenchmark.NestedAtomicReference;
import edu.belsara.hj.runtime.javafj.AbortedException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link HjSuspendable} that searches one element of a multi-dimensional array by calling
 * {@link CompositeSearchHjExceptionAbortBenchmark#searchNdArray(Object, int, CompositeSearchHjExceptionAbortBenchmark.NestedAtomicReference)}
 * on it with the next lower dimension.
 *
 * If the parent's eureka is already resolved, the task throws an {@link AbortedException}. When the element
 * contains an eureka, its full index is stored in {@link SearchDimensionTask#eurekaObject}.
 **/
class SearchElementTask extends HjSuspendable {
    final Object[] castObject;
    final int index;
    final SearchDimensionTask parent;
    public static final boolean $isWoven = true;

    /**
     * Creates an object of {@link SearchElementTask}
     */
    SearchElementTask(final SearchDimensionTask parent, final Object[] castObject, final int index) {
        this.parent = parent;
        this.castObject = castObject;
        this.index = index;
    }

    @Override
    public void run(final Fiber f) throws SuspendableException {
        CompositeSearchHjExceptionAbortBenchmark callee;
        Object arrayObject;
        int subDimension;
        NestedAtomicReference<int[]> e;
        switch (f.pc) {
            case 0:
                // Checks the whole chain of enclosing references, so a hit anywhere above stops
                // this element before its subtree is searched.
                if (parent.eurekaObject.resolved()) {
                    throw AbortedException.INSTANCE;
                }

                arrayObject = castObject[index];

                // look for an eureka in any sub-elements.
                e = new NestedAtomicReference<int[]>(parent.eurekaObject, new AtomicReference<int[]>());
                callee = parent.benchmark;
                // For example, each element of a 4D parent is searched as a 3D array.
                subDimension = parent.dimension - 1;
                break;
            default:
                f.wrongPC();
            case 1:
                // resuming after a suspension: the callee restores its own frame
                callee = (CompositeSearchHjExceptionAbortBenchmark) f.getCallee();
                arrayObject = null;
                subDimension = 0;
                e = null;
                break;
        }
        final int[] indexResult = callee.searchNdArray(arrayObject, subDimension, e, f.down());
        switch (f.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                f.setState(state);
                return;
            }
            case 3:
                return;
            default:
                // assuming we found an eureka object, store this object in
                // eurekaObject at the correct index.
                if (indexResult != null) {
                    // if one of the sub-elements found a eureka,
                    // store this in the dimension's eureka object
                    final int[] eurekaResult = new int[parent.dimension];
                    // Prefixes this element's index. With dimension 4, index 2 and indexResult {1,
                    // 5, 7}, eurekaResult becomes {2, 1, 5, 7}.
                    System.arraycopy(indexResult, 0, eurekaResult, 1, parent.dimension - 1);
                    eurekaResult[0] = index;
                    // The first stored result wins; later finds at this level are dropped.
                    parent.eurekaObject.compareAndSet(null, eurekaResult);
                }
                return;
        }
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
