/*
 * Searches one sub-array found at a given position in its parent level, by calling the benchmark's
 * N-dimensional search with one dimension fewer. It then prepends its own position to the returned
 * index path. The child gets a new result reference chained to the parent's, so deeper tasks can
 * see a result resolved at this level or above.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicReference;

class ChildElementSearch extends HjSuspendable {

    final ChildArraySearch parent;
    final Object[] arrays;
    final int index;

    ChildElementSearch(final ChildArraySearch parent, final Object[] arrays, final int index) {
        this.parent = parent;
        this.arrays = arrays;
        this.index = index;
    }

    @Override
    public void run() throws SuspendableException {
        // if the result is resolved during the N dimensional search allow this chain to terminate
        if (parent.eurekaObject.resolved()) {
            return;
        }

        final Object arrayObject = arrays[index];

        // Chaining to the parent's reference lets resolved() in deeper tasks see hits from any
        // ancestor level, while writes stay on this new child level.
        final CompositeSearchHjScopedAbortBenchmark.NestedAtomicReference<int[]> childEureka
                = new CompositeSearchHjScopedAbortBenchmark.NestedAtomicReference<int[]>(parent.eurekaObject, new AtomicReference<int[]>());

        final int[] indexResult = parent.benchmark.searchNdArray(arrayObject, parent.dimension - 1, childEureka);

        if (indexResult != null) {
            final int[] eurekaResult = new int[parent.dimension];
            // The indices are shifted right by one so the leading slot can hold this element's
            // position; for example, with dimension 4, a child result {5, 2, 7} at index 3 becomes
            // {3, 5, 2, 7}.
            System.arraycopy(indexResult, 0, eurekaResult, 1, parent.dimension - 1);
            eurekaResult[0] = index;

            // Among siblings, only the first completed path is kept.
            parent.eurekaObject.compareAndSet(null, eurekaResult);
        }
    }
}
