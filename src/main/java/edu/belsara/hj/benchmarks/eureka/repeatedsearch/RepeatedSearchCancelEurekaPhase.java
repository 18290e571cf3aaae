/*
 * Runs one phase of the eureka search: the rows are divided into blocks of blockSize rows, and one
 * shared block procedure is applied to every block index in parallel, inside the finish that the
 * benchmark ties to this phase's eureka.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.Map;

class RepeatedSearchCancelEurekaPhase extends HjSuspendable {

  final RepeatedSearchHjCancelEurekaBenchmark benchmark;
  final Object[][] dataArray;
  final int phase;
  final Map resultObject;

  RepeatedSearchCancelEurekaPhase(RepeatedSearchHjCancelEurekaBenchmark benchmark,
                                  Object[][] dataArray, int phase, Map resultObject) {
    this.benchmark = benchmark;
    this.dataArray = dataArray;
    this.phase = phase;
    this.resultObject = resultObject;
  }

  @Override
  public void run() throws SuspendableException {
    final int blockSize = RepeatedSearchConfig.blockSize;
    // With integer division, 600 rows and a blockSize of 100 give 6 blocks.
    final int numBlocks = dataArray.length / blockSize;

    Module1.forasync(0, numBlocks - 1, new RepeatedSearchCancelEurekaBlock(this, blockSize));
  }

}
