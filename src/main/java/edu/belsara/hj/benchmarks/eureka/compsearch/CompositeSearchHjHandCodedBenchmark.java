/*
 * Searches a four-dimensional data array in parallel for an item that matches the configured
 * predicate, and prints the index path of the match that is recorded first. initialize must run
 * before runIteration, because it selects the fork-join runtime and fills CompositeSearchConfig.
 * searchNdArray peels off one dimension at a time, giving each element its own async task inside a
 * finish. Each task gets a child NestedAtomicReference chained to its parent, so any task can stop
 * early once an ancestor level has a result. At two dimensions, search2dArray splits the rows into
 * blocks and scans each row, checking for a result every granularity elements.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class CompositeSearchHjHandCodedBenchmark extends Benchmark {

    private CompositeSearchHjHandCodedBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new CompositeSearchHjHandCodedBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        CompositeSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        CompositeSearchConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        final Object dataArray = CompositeSearchConfig.dataArray;
        // The root reference has no parent, and null in it means nothing has been found yet.
        final NestedAtomicReference<int[]> eurekaObject = new NestedAtomicReference<>(null, new AtomicReference<int[]>());

        // The config's dataArray must be nested this many levels deep, or the cast to Object[][]
        // in the base case fails.
        final int dimension = 4;
        final int[] result = searchNdArray(dataArray, dimension, eurekaObject);

        System.out.printf("%25s = %-10s \n", "Result", Arrays.toString(result));
    }

    // recursive method to search an n-dimensional array.
    protected int[] searchNdArray(final Object inputArray, final int dimension, final NestedAtomicReference<int[]> eurekaObject) throws SuspendableException {
        if (dimension < 2) {
            throw new IllegalArgumentException("Dimension must be at least 2, found: " + dimension);
        }
        if (dimension == 2) {
            // base-case handled by specialized method for 2-dimensional arrays
            return search2dArray((Object[][]) inputArray, eurekaObject);
        } else {
            // recursive case
            ModuleZ.finish(new HjSuspendable() {
                public void run() throws SuspendableException {
                    final Object[] castObject = (Object[]) inputArray;
                    for (int i = 0; i < castObject.length; i++) {
                        final int ii = i;
                        ModuleZ.async(new HjSuspendable() {
                            public void run() throws SuspendableException {
                                // resolved() also walks the ancestor references, so a match in any
                                // enclosing subtree skips this element.
                                if (eurekaObject.resolved()) {
                                    return;
                                }
                                final Object arrayObject = castObject[ii];
                                // A separate child reference keeps this subtree's partial index
                                // apart from its siblings' while still seeing ancestor results.
                                final NestedAtomicReference<int[]> childEureka = new NestedAtomicReference<>(eurekaObject, new AtomicReference<int[]>());
                                final int[] indexResult = searchNdArray(arrayObject, dimension - 1, childEureka);
                                if (indexResult != null) {
                                    // The child's path is shifted right by one and this element's
                                    // index goes in front, e.g. a child result [3, 5] with ii = 2
                                    // becomes [2, 3, 5].
                                    final int[] eurekaResult = new int[dimension];
                                    System.arraycopy(indexResult, 0, eurekaResult, 1, dimension - 1);
                                    eurekaResult[0] = ii;
                                    // Only the first task to swap out null wins, and later matches
                                    // at this level are dropped.
                                    eurekaObject.compareAndSet(null, eurekaResult);
                                }
                            }
                        });
                    }
                }
            });
            // finish has joined every async by this point, so this is the recorded path, or null
            // if no task found a match.
            return eurekaObject.get();
        }
    }

    // specialized method to search a 2-dimensional array.
    protected int[] search2dArray(final Object[][] dataArray, final NestedAtomicReference<int[]> eurekaObject) throws SuspendableException {

        ModuleZ.finish(new HjSuspendable() {
            public void run() throws SuspendableException {

                final int blockSize = CompositeSearchConfig.blockSize;
                // The row count is divided by blockSize using integer division, e.g. 12 rows with
                // blockSize 4 give 3 blocks.
                final int numBlocks = dataArray.length / blockSize;
                // One task runs per block index b, from 0 through numBlocks - 1.
                Module1.forasync(0, numBlocks - 1, new HjSuspendingProcedure<Integer>() {
                    public void apply(final Integer b) throws SuspendableException {
                        if (eurekaObject.get() != null) {
                            return;
                        }
                        // Block b starts at row b * blockSize, e.g. b = 2 with blockSize 4 scans
                        // rows 8 to 11.
                        int i = b * blockSize;
                        for (int k = 0; k < blockSize; k++, i++) {
                            final Object[] arrayToSearch = dataArray[i];
                            search1dArray(arrayToSearch, i);
                            if (eurekaObject.get() != null) {
                                return;
                            }
                        }
                    }

                    private void search1dArray(final Object[] arrayToSearch, final int i) {
                        final int granularity = CompositeSearchConfig.granularity;
                        // g counts down from granularity, so the shared result is only polled
                        // every granularity elements, e.g. at j = 3, 6, 9 when granularity is 3.
                        for (int j = 0, g = granularity; j < arrayToSearch.length; j++, g--) {
                            if (g == 0) {
                                if (eurekaObject.get() != null) {
                                    return;
                                }
                                g = granularity;
                            }

                            if (CompositeSearchConfig.itemFoundPredicate(arrayToSearch, j)) {
                                // Records the match as [row, column]; the caller prepends the
                                // outer indices.
                                eurekaObject.compareAndSet(null, new int[]{i, j});
                                return;
                            }
                        }
                    }
                });
            }
        });
        return eurekaObject.get();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        CompositeSearchConfig.cleanup(this);
    }

    /**
     * Links a result slot to its parent's slot, so the search can stop early at any level and the
     * writes stay local to each level.
     */
    static final class NestedAtomicReference<V> {

        private final NestedAtomicReference<V> parentEureka;
        private final AtomicReference<V> currentEureka;

        public NestedAtomicReference(final NestedAtomicReference<V> parentEureka, final AtomicReference<V> currentEureka) {
            this.parentEureka = parentEureka;
            this.currentEureka = currentEureka;
        }

        public boolean resolved() {
            // Recurses up the parent chain, so a result at any ancestor counts as resolved.
            return currentEureka.get() != null || (parentEureka != null && parentEureka.resolved());
        }

        public final boolean compareAndSet(final V expect, final V update) {
            return currentEureka.compareAndSet(expect, update);
        }

        public V get() {
            return currentEureka.get();
        }
    }
}
