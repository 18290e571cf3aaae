/*
 * Runs a parallel two-item search over rows from DualLinearSearchConfig, repeated by
 * BenchmarkRunner as timed iterations. Each iteration splits the rows into blocks and searches
 * each block in its own async task inside a finish. Tasks record hits in a shared
 * DualAtomicBoolean. Once the finish returns, the configured mode combines the two flags, and a
 * miss is printed as an error.
 */
package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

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

public class DualLinearSearchHjAsyncFinishBenchmark extends Benchmark {

    private DualLinearSearchHjAsyncFinishBenchmark () { }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new DualLinearSearchHjAsyncFinishBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // The runtime type is set before the arguments are parsed, so it is in place before any
        // iteration runs.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        DualLinearSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        DualLinearSearchConfig.printArgs();
    }

    @SuppressWarnings("unchecked")
	@Override
    public void runIteration () throws SuspendableException {


        // This object is created fresh for each iteration, so hits from an earlier run cannot
        // satisfy this one. Slots 0 and 1 record whether any task saw the first or the second
        // item.
        final DualLinearSearchConfig.DualAtomicBoolean resultObject =
                new DualLinearSearchConfig.DualAtomicBoolean(DualLinearSearchConfig.mode);

        ModuleZ.finish(new HjSuspendable() {
			@Override
			public void run() throws SuspendableException {
				final int blockSize = DualLinearSearchConfig.blockSize;
				// Integer division: 10 rows with a blockSize of 4 gives 2 blocks.
				final int numBlocks = DualLinearSearchConfig.numRows() / blockSize;
				Module1.forasync(0, numBlocks - 1, new HjSuspendingProcedure<Integer>() {
                    @Override
                    public void apply(final Integer i) throws SuspendableException {
                        // Block i covers rows i*blockSize up to i*blockSize+blockSize-1, so with a
                        // blockSize of 4, block 1 scans rows 4 to 7.
                        final int threshold = i * blockSize;
                        for (int k = 0; k < blockSize; k++) {
                            final int startPt = threshold+k;
                            final Object arrayToSearch = DualLinearSearchConfig.retrieveRow(startPt);
                            final boolean resultFound = searchArray(arrayToSearch);
                            // Returning ends only this block's task, and other blocks keep
                            // running.
                            if (resultFound) {
                                // terminate search (break is not ok since we are executing in an asynchronous task)
                                return;
                            }
                        }
                    }

                    /**
                     * @return true if search is to be terminated, false otherwise
                     */
                    protected boolean searchArray(final Object arrayToSearch) {
                        int granularity = DualLinearSearchConfig.granularity;
                        for (int j = 0; j < DualLinearSearchConfig.numCols(); j++) {
                            if (granularity == 0) {
                                granularity = DualLinearSearchConfig.granularity;
                            }

                            // Each hit is recorded even when the mode is not yet satisfied, so
                            // finds from different rows or tasks accumulate.
                            final boolean value1 = DualLinearSearchConfig.checkItem(arrayToSearch, j,0);
                            final boolean value2 = DualLinearSearchConfig.checkItem(arrayToSearch, j,1);

                            if (value1) {
                                resultObject.set(0, true);
                            }

                            if (value2) {
                                resultObject.set(1, true);
                            }

                            // Once the mode accepts this column's pair, the row scan stops, and
                            // the caller then ends the block.
                            if (DualLinearSearchConfig.mode.evaluate(value1, value2)) {
                                // terminate search (break is not ok since we are executing in an asynchronous task)
                                return true;
                            }
                            granularity--;
                        }
                        return false;
                    }
                });

			}
		});

        // These flags are read after the finish, so the writes of all tasks are counted.
        final boolean res1 = resultObject.get(0);
        final boolean res2 = resultObject.get(1);

        if (!DualLinearSearchConfig.mode.evaluate(res1, res2)) {
            System.out.println("[ERROR] Did not find element(s)!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // Runs after every iteration.
        DualLinearSearchConfig.cleanup(this);
    }
}
