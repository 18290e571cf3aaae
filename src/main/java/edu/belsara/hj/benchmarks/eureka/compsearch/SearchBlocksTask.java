package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link HjSuspendable} which executes a finite parallel for-loop to search
 * a 2d array block by block.
 *
 * Each iteration runs a {@link SearchBlockProcedure} on one block of rows.
 * <p>
 * A found Eureka object is stored in {@link SearchBlocksTask#eurekaObject}.
 */
class SearchBlocksTask extends HjSuspendable {
    final Object[][] dataArray;
    final AtomicReference eurekaObject;
    final CompositeSearchHjExceptionAbortBenchmark benchmark;
    public static final boolean $isWoven = true;

    SearchBlocksTask(final CompositeSearchHjExceptionAbortBenchmark benchmark, final Object[][] dataArray,
                     final AtomicReference eurekaObject) {
        this.benchmark = benchmark;
        this.dataArray = dataArray;
        this.eurekaObject = eurekaObject;
    }

    @Override
    public void run(final Fiber f) throws SuspendableException {
        // Each thread should have at least 'blocksize' elements to work on
        final int blockSize = CompositeSearchConfig.blockSize;

        // Compute the number of blocksizes. This tells the number of forasync iterations
        final int blocks = dataArray.length / blockSize;

        // The upper bound blocks - 1 yields block indices 0 through blocks - 1 under HJ-lib's
        // inclusive bounds. Each index runs in its own async iteration.
        Module1.forasync(0, blocks - 1, new SearchBlockProcedure(this, blockSize));
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
