/*
 * Benchmark that searches a 4-dimensional array for an item matching a configured predicate and
 * prints the index path of a hit. searchNdArray recurses by starting one task per sub-array at
 * each level above 2. At 2 dimensions it hands the array to a block search over its rows. Each
 * level owns a NestedAtomicReference linked to its parent's, so tasks skip work once their own
 * level or any ancestor has a result. Indices are assembled bottom-up as results return.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class CompositeSearchHjScopedAbortBenchmark extends Benchmark {

    private CompositeSearchHjScopedAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new CompositeSearchHjScopedAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // The runtime type is set first, and the config is parsed only after this default is in
        // place.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);

        // call this after setting the default properties!
        CompositeSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        CompositeSearchConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // the search space - data items in an 4d array
        final Object dataArray = CompositeSearchConfig.dataArray;

        // the place that finds the Eureka first will set this original instance
        final NestedAtomicReference<int[]> eurekaObject = new NestedAtomicReference<int[]>(null, new AtomicReference<int[]>());

        // The dimension passed must equal the nesting depth of the configured array, because the
        // recursion casts to Object[][] once it reaches 2.
        final int[] result = searchNdArray(dataArray, 4, eurekaObject);

        System.out.printf("%25s = %-10s \n", "Result", Arrays.toString(result));
    }

    protected int[] searchNdArray(final Object inputArray, final int dimension, final NestedAtomicReference<int[]> eurekaObject) throws SuspendableException {
        if (dimension < 2) {
            throw new IllegalArgumentException("Dimension must be at least 2, found: " + dimension);
        }

        if (dimension == 2) {
            // The 2D search uses a fresh plain AtomicReference, not one chained to eurekaObject,
            // so its block workers stop early only on hits inside this same 2D array.
            return search2dArray((Object[][]) inputArray);
        } else {
            final ChildArraySearch childTask = new ChildArraySearch(this, inputArray, eurekaObject, dimension);

            // The children write into eurekaObject, which is read only after finish returns; it is
            // null if no child found the item.
            ModuleZ.finish(childTask);

            return eurekaObject.get();
        }
    }

    protected int[] search2dArray(final Object[][] dataArray) throws SuspendableException {
        // the place that finds the Eureka first will set this original instance
        final AtomicReference<int[]> eurekaObject = new AtomicReference<int[]>(null);

        final BlockSearchTask blockTask = new BlockSearchTask(this, dataArray, eurekaObject);
        ModuleZ.finish(blockTask);

        return eurekaObject.get();
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        CompositeSearchConfig.cleanup(this);
    }

    // only allows one write per hierarchy level
    final static class NestedAtomicReference<V> {

        private final NestedAtomicReference<V> parentEureka;
        private final AtomicReference<V> currentEureka;

        public NestedAtomicReference(final NestedAtomicReference<V> parentEureka, final AtomicReference<V> currentEureka) {
            this.parentEureka = parentEureka;
            this.currentEureka = currentEureka;
        }

        /**
         * Walks up the parent chain and is true if this level or any ancestor holds a result.
         */
        public boolean resolved() {
            return currentEureka.get() != null || parentEureka != null && parentEureka.resolved();
        }

        /**
         * Writes only this level, never a parent's slot.
         */
        public final boolean compareAndSet(V expect, V update) {
            return currentEureka.compareAndSet(expect, update);
        }

        public V get() {
            return currentEureka.get();
        }
    }
}
