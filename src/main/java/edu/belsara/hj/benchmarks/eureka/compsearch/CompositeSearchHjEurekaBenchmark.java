/*
 * Runs a parallel search of a nested array for a matching item and returns the index path of a
 * match. The harness calls initialize, then runIteration, which recurses through searchNdArray.
 * Each level above two dimensions spawns one async task per sub-array under a finish bound to a
 * search eureka, and each task prepends its own index to any result found below it. At two
 * dimensions, rows are split into blocks run by forasync, and every element is tested by the
 * config predicate.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjSearchEureka;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.Arrays;

/**
 * Benchmark for Eureka search: searches an n-dimensional array for a given
 * value (specified as an argument).
 */
public class CompositeSearchHjEurekaBenchmark extends Benchmark {

    /**
     * Private, so instances come only from main, which hands one to the benchmark runner.
     */
    private CompositeSearchHjEurekaBenchmark() {
    }

    public static void main(final String[] argv) {
            BenchmarkRunner.runBenchmark(argv, new CompositeSearchHjEurekaBenchmark());
    }
    
    public void initialize(final String[] args) throws IOException {
		// The runtime property is set before the arguments are parsed.
		HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        CompositeSearchConfig.parseArgs(args);
    }

    public void printArgInfo() {
        CompositeSearchConfig.printArgs();
    }

    public void runIteration() throws SuspendableException {
        // The data is always searched as four-dimensional, so the config must build an array
        // nested that deep or the casts below fail.
        final int[] result = searchNdArray(CompositeSearchConfig.dataArray, 4);

        // If the search returns null, Arrays.toString prints null.
        System.out.printf("%25s = %-10s \n", "Result", Arrays.toString(result));
    }

    protected <T> int[] searchNdArray(final Object inputArray, final int dimension) throws SuspendableException {
        // Two is the base case, so smaller values have no handler.
        if (dimension < 2) {
            throw new IllegalArgumentException("Dimension must be at least 2, found: "+dimension); 
        }
            
        
        if (dimension == 2) {
            @SuppressWarnings("unchecked")
            final T[][] dataArray = (T[][]) inputArray;
            return search2dArray(dataArray);
        }

        // The eureka starts at null, and the check further down treats a null result from a
        // sub-array as no match.
        final HjSearchEureka<int[]> eureka = ModuleZ.newSearchEureka(null);

        ModuleZ.finish(eureka, new HjSuspendable() {
            public void run() throws SuspendableException {
                @SuppressWarnings("unchecked")
                final T[] castObject = (T[]) inputArray;
                for (int i = 0; i < castObject.length; i++) {
                    final int ii = i; // needed for "effectively final" in the anonymous class
                    ModuleZ.async(new HjSuspendable() {
                        public void run() throws SuspendableException {
                            final Object arrayObject = castObject[ii];
                            // The recursive call opens its own eureka and finish, so each
                            // sub-array's result is complete before it is offered at this level.
                            final int[] indexResult = CompositeSearchHjEurekaBenchmark.this.searchNdArray(
                                    arrayObject, dimension - 1);
                            if (indexResult != null) {
                                // For example, at dimension 4 a child result of {2,5,7} from index
                                // 1 becomes {1,2,5,7}.
                                final int[] eurekaResult = new int[dimension];

                                System.arraycopy(indexResult, 0, eurekaResult, 1, dimension - 1);
                                eurekaResult[0] = ii; // prepend the index in this dimension
                                ModuleZ.offerEureka(eurekaResult);
                            }
                        }
                    });
                }
            }
        });

        return eureka.get();
    }

    protected int[] search2dArray(final Object[][] dataArray) throws SuspendableException {
        final HjSearchEureka<int[]> eureka = ModuleZ.newSearchEureka(null);

        ModuleZ.finish(eureka, new HjSuspendable() {
            public void run() throws SuspendableException {
                final int blockSize = CompositeSearchConfig.blockSize;
                // This uses integer division, so 10 rows with a blockSize of 4 give 2 blocks.
                final int numBlocks = dataArray.length / blockSize;
                
                // Block b covers rows b*blockSize through (b+1)*blockSize-1.
                Module1.forasync(0, numBlocks - 1, new HjSuspendingProcedure<Integer>() {
                    public void apply(final Integer b) throws SuspendableException {
                        for (int k = 0, i = b.intValue() * blockSize;
                             k < blockSize; 
                             i++, k++) {
                            search1dArray(dataArray[i], i);
                        }    
                        }
                    private void search1dArray(final Object[] arrayToSearch, final int i) throws SuspendableException {
                        final int granularity = CompositeSearchConfig.granularity;
                        // Because g starts at granularity, the first poll happens only after
                        // granularity elements. With a granularity of 3, polls fall before j = 3,
                        // 6, 9 and so on.
                        for (int g = granularity, j = 0; j < arrayToSearch.length; j++) {
                            // poll the eureka once every "granularity" elements
                            if (g == 0) {
                                ModuleZ.checkEureka(true);

                                g = granularity;
                            }

                            if (CompositeSearchConfig.itemFoundPredicate(arrayToSearch, j)) {
                                // i is the absolute row index and j is the column, so the pair
                                // locates the item in the whole 2-D array.
                                int[] eurekaResult = new int[] { i, j };
                                ModuleZ.offerEureka(eurekaResult);
                            }

                            g--;
                        }
                    }
                });
            }
        });

        return eureka.get();
    }

    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // The benchmark instance is passed to the config's per-iteration cleanup.
        CompositeSearchConfig.cleanup(this);
    }
}
