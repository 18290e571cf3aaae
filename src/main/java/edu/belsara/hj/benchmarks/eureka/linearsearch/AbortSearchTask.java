/*
 * Launches the abort-based search by splitting the rows into blocks and running one
 * AbortBlockProcedure per block, all sharing this task's flag.
 */
package edu.belsara.hj.benchmarks.eureka.linearsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicBoolean;

class AbortSearchTask extends HjSuspendable {

    final LinearSearchHjExceptionAbortBenchmark benchmark;
    final AtomicBoolean resultObject;

    AbortSearchTask(final LinearSearchHjExceptionAbortBenchmark benchmark, final AtomicBoolean ab) {
        this.benchmark = benchmark;
        this.resultObject = ab;
    }

    public void run() throws SuspendableException {
        final int blockSize = LinearSearchConfig.blockSize;
        // Integer division: 10 rows with blockSize 4 gives 2 blocks, which cover rows 0 to 7.
        final int numBlocks = LinearSearchConfig.numRows() / blockSize;
        Module1.forasync(0, numBlocks - 1, new AbortBlockProcedure(this, blockSize));
    }

}
