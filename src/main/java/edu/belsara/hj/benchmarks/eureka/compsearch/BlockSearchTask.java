/*
 * Splits the rows of a 2D array into equal blocks and runs a BlockSearchProcedure for each block
 * index. All the procedures share this task's array and result reference.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicReference;

class BlockSearchTask extends HjSuspendable {

    final Object[][] dataArray;
    /**
     * Holds the {row, column} pair of the first hit, and stays null until an item is found.
     */
    final AtomicReference eurekaObject;
    final CompositeSearchHjScopedAbortBenchmark benchmark;

    BlockSearchTask(final CompositeSearchHjScopedAbortBenchmark benchmark,
            final Object[][] dataArray, final AtomicReference eurekaObject) {
        this.benchmark = benchmark;
        this.dataArray = dataArray;
        this.eurekaObject = eurekaObject;
    }

    @Override
    public void run() throws SuspendableException {
        final int blockSize = CompositeSearchConfig.blockSize;
        // Integer division, so with 10 rows and a block size of 4 this gives 2 blocks.
        final int numBlocks = dataArray.length / blockSize;

        // The block indices run from 0 up to numBlocks - 1, which is passed as the upper bound.
        Module1.forasync(0, numBlocks - 1, new BlockSearchProcedure(this, blockSize));
    }
}
