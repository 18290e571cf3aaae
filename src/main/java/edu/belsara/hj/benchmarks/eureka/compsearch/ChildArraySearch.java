/*
 * Fans out the search of one level of a multi-dimensional array by starting an asynchronous
 * ChildElementSearch for each element of that level. Each element is a sub-array one dimension
 * lower. The result reference and dimension held here are read by those children.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

class ChildArraySearch extends HjSuspendable {

    final Object inputArray;
    final CompositeSearchHjScopedAbortBenchmark.NestedAtomicReference eurekaObject;
    final int dimension;
    final CompositeSearchHjScopedAbortBenchmark benchmark;

    ChildArraySearch(final CompositeSearchHjScopedAbortBenchmark benchmark,
            final Object inputArray, final CompositeSearchHjScopedAbortBenchmark.NestedAtomicReference eurekaObject, final int dimension) {
        this.benchmark = benchmark;
        this.inputArray = inputArray;
        this.eurekaObject = eurekaObject;
        this.dimension = dimension;
    }

    @Override
    public void run() throws SuspendableException {
        // The input must be an array whose elements are themselves arrays, or the later casts at
        // lower levels fail.
        Object[] castObject = (Object[]) inputArray;
        for (int i = 0; i < castObject.length; i++) {
            // Each async gets its own captured index.
            final int index = i;
            ModuleZ.async(new ChildElementSearch(this, castObject, index));
        }
    }
}
