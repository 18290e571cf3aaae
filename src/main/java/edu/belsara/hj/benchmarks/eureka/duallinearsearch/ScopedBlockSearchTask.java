/*
 * Divides the rows into whole blocks and runs a ScopedBlockSearchProcedure for each one through
 * forasync. The procedures set found flags in the shared result object and check it between rows.
 */
package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class ScopedBlockSearchTask extends HjSuspendable {

  final DualLinearSearchConfig.DualAtomicBoolean resultObject;
  final DualLinearSearchHjScopedAbortBenchmark benchmark;

  ScopedBlockSearchTask(final DualLinearSearchHjScopedAbortBenchmark benchmark,
                        final DualLinearSearchConfig.DualAtomicBoolean resultObject) {
    this.benchmark = benchmark;
    this.resultObject = resultObject;
  }

  @Override
  public void run() throws SuspendableException {
    final int blockSize = DualLinearSearchConfig.blockSize;
    // Integer division, so 9 rows with blockSize 3 give 3 blocks.
    final int numBlocks = DualLinearSearchConfig.numRows() / blockSize;

    // numBlocks - 1 is passed as the last block number; block b starts at row b * blockSize.
    Module1.forasync(0, numBlocks - 1, new ScopedBlockSearchProcedure(this, blockSize));
  }
}
