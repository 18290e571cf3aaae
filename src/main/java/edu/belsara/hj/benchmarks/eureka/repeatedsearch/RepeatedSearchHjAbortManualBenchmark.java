/*
 * Times each phase of the repeated search with manual abort. Each phase builds a ManualBlocksTask,
 * whose row tasks share a flag, runs it under ModuleZ.finish and prints the elapsed time. After
 * all phases it prints how many phases recorded an item.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repeated search where each phase is aborted manually through a shared flag once an item is found.
 */
public class RepeatedSearchHjAbortManualBenchmark extends Benchmark {

    private RepeatedSearchHjAbortManualBenchmark() {
    }

    public static void main(final String[] argv) {
        BenchmarkRunner.runBenchmark(argv, new RepeatedSearchHjAbortManualBenchmark());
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
        // Shared by all phases and keyed by phase; it is concurrent because the block tasks of a
        // phase may write it at the same time.
        final Map resultObject = new ConcurrentHashMap<Integer, RepeatedSearchConfig.IntPair>();

        for (int phase = 0; phase < RepeatedSearchConfig.numPhases; phase++) {
            final int ii = phase;

            final long start = System.nanoTime();

            final int blockSize = RepeatedSearchConfig.blockSize;
            // Integer division drops leftover rows: 10 rows with blockSize 3 leave row 9
            // unsearched.
            final int numBlocks = (dataArray.length / blockSize);

            final ManualBlocksTask array = new ManualBlocksTask(this, numBlocks, blockSize, dataArray, ii,
                    resultObject);
            // No eureka is passed here, so stopping early rests only on the flag created inside
            // ManualBlocksTask.
            ModuleZ.finish(array);

            final long end = System.nanoTime();
            final double execTimeMillis = (end - start) / 1e6;
            System.out.printf("%23s %20s: %9.3f ms \n", "HjManAbrt", " Phase-" + phase, execTimeMillis);
        }

        // This counts phases with a hit, not hits: several hits in one phase overwrite the same
        // key.
        System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double lastExecTime) {
        RepeatedSearchConfig.cleanup(this);
    }
}
