/*
 * Times each phase of the repeated search under a search eureka. Each phase builds a new eureka
 * and an EurekaBlocksTask, passes both to ModuleZ.finish and prints the elapsed time. After all
 * phases it prints how many phases recorded an item.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjSearchEureka;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repeated search where each phase is aborted through a search eureka once an item is found.
 */
public class RepeatedSearchHjAbortEurekaBenchmark extends Benchmark {

    /**
     * Private, so instances come only from main.
     */
    private RepeatedSearchHjAbortEurekaBenchmark() {
    }

    public static void main(final String[] argv) {
        BenchmarkRunner.runBenchmark(argv, new RepeatedSearchHjAbortEurekaBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        RepeatedSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        RepeatedSearchConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        final Object[][] dataArray = RepeatedSearchConfig.dataArray;
        // One map is shared by all phases and tasks and keyed by phase; it is a ConcurrentHashMap
        // because row tasks of a phase may put into it at the same time.
        final Map resultObject = new ConcurrentHashMap<Integer, RepeatedSearchConfig.IntPair>();

        for (int phase = 0; phase < RepeatedSearchConfig.numPhases; phase++) {
            final int ii = phase;

            final long start = System.nanoTime();

            final int blockSize = RepeatedSearchConfig.blockSize;
            // Integer division: 10 rows with blockSize 3 gives 3 blocks over rows 0 to 8, so row 9
            // is never searched, and a blockSize of 0 throws ArithmeticException.
            final int numBlocks = (dataArray.length / blockSize);

            // A fresh eureka is made for each phase.
            final HjSearchEureka<Boolean> eurekaObject = ModuleZ.newSearchEureka(false);
            final EurekaBlocksTask array = new EurekaBlocksTask(this, numBlocks, blockSize, dataArray, ii,
                    resultObject);
            ModuleZ.finish(eurekaObject, array);

            final long end = System.nanoTime();
            final double execTimeMillis = (end - start) / 1e6;
            System.out.printf("%23s %20s: %9.3f ms \n", "HjEureka", " Phase-" + phase, execTimeMillis);
        }

        // This counts phases with a hit, not hits, since later hits in a phase overwrite the same
        // key.
        System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double lastExecTime) {
        RepeatedSearchConfig.cleanup(this);
    }
}
