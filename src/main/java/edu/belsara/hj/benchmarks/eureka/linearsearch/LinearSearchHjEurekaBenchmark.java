/*
 * Times a parallel linear search in which block tasks report a match through a search eureka
 * instead of a shared flag. Each iteration creates a fresh eureka, runs a finish scoped to it, and
 * spawns one task per block of rows inside it. Each task scans its rows, offers TRUE to the eureka
 * on a match, and calls checkEureka every granularity columns. After the finish returns, the
 * eureka's value tells whether any task found the element.
 */
package edu.belsara.hj.benchmarks.eureka.linearsearch;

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

/**
 * Parallel linear search benchmark that reports the found element through a search eureka.
 */
public class LinearSearchHjEurekaBenchmark extends Benchmark {

    private LinearSearchHjEurekaBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new LinearSearchHjEurekaBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // use the fork-join runtime
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);

        // process command line args
        LinearSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        LinearSearchConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {

        // The initial value false is what get() reports after the finish if no task found the
        // element.
        final HjSearchEureka<Boolean> searchEureka = ModuleZ.newSearchEureka(false);

        ModuleZ.finish(searchEureka, new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
        final int blockSize = LinearSearchConfig.blockSize;
        // Integer division; for example, 100 rows with blockSize 10 yields 10 blocks, indices 0 to
        // 9.
        final int numBlocks = LinearSearchConfig.numRows() / blockSize;

        Module1.forasync(0, numBlocks - 1, new HjSuspendingProcedure<Integer>() {
            public void apply(final Integer b) throws SuspendableException {
                Object[] row;
                // First row of block b; the loop then walks blockSize consecutive rows.
                int jStart = b * blockSize;
                for (int j = 0; j < blockSize; j++) {
                    row = LinearSearchConfig.retrieveRow(jStart);
                    searchArray(row);
                    jStart += 1;
                }
            }

            protected boolean searchArray(final Object[] arrayToSearch) throws SuspendableException {
                // Counts columns down to the next eureka check; with granularity 3, the checks
                // fall before columns 3, 6 and so on.
                int chunkCountdown = LinearSearchConfig.granularity;
                for (int i = 0; i < LinearSearchConfig.numCols(); i++) {
                    if (chunkCountdown == 0) {
                        // after each chunk, give the eureka a chance to stop this task
                        ModuleZ.checkEureka(Boolean.TRUE);
                        chunkCountdown = LinearSearchConfig.granularity;
                    }
                    if (LinearSearchConfig.itemFoundPredicate(arrayToSearch, i)) {
                        ModuleZ.offerEureka(Boolean.TRUE);
                    }
                    chunkCountdown--;
                }
                return false;
            }
        });
            }
        });

        // A false value after the finish means no task offered TRUE, so the element was not found.
        if (!searchEureka.get()) {
            System.out.println("[ERROR] Did not find element!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        LinearSearchConfig.cleanup(this);
    }
}
