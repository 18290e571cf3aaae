/*
 * Runs one search phase: the rows are split into blocks of blockSize rows, and one block
 * procedure, sharing this phase's array, phase number and result map, is applied to every block
 * index in parallel.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.Map;

class RepeatedSearchAsyncFinishPhase extends HjSuspendable {

  final RepeatedSearchHjAsyncFinishBenchmark benchmark;
  final Object[][] dataArray;
  final int phase;
  final Map resultObject;

  RepeatedSearchAsyncFinishPhase(RepeatedSearchHjAsyncFinishBenchmark benchmark,
                                 Object[][] dataArray, int phase, Map resultObject) {
    this.benchmark = benchmark;
    this.dataArray = dataArray;
    this.phase = phase;
    this.resultObject = resultObject;
  }

  @Override
  public void run() throws SuspendableException {
    final int blockSize = RepeatedSearchConfig.blockSize;
    // With integer division, 1000 rows and a blockSize of 100 give 10 blocks, numbered 0 to 9.
    final int numBlocks = dataArray.length / blockSize;

    Module1.forasync(0, numBlocks - 1, new RepeatedSearchAsyncFinishBlock(this, blockSize));
  }

}
