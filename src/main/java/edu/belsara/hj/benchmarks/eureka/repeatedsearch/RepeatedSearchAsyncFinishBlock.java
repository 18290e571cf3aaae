/*
 * Scans one block of consecutive rows for one phase, run once per block index by the phase's
 * forasync; the first match in each row goes into the shared result map.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;

class RepeatedSearchAsyncFinishBlock extends HjSuspendingProcedure<Integer> {

  final int blockSize;
  final RepeatedSearchAsyncFinishPhase outerPhase;

  RepeatedSearchAsyncFinishBlock(final RepeatedSearchAsyncFinishPhase phase, final int blockSize) {
    this.outerPhase = phase;
    this.blockSize = blockSize;
  }


  protected void searchRow(int i, Object[] arrayToSearch) {
    for (int j = 0; j < arrayToSearch.length; j++){
      if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch,j, outerPhase.phase)) {
        // Keyed by phase, so the map keeps one pair per phase, and a later match overwrites it.
        outerPhase.resultObject.put(outerPhase.phase, new RepeatedSearchConfig.IntPair(i, j)); break;
      }
    }
  }

  @Override
  public void apply(final Integer b) throws SuspendableException {
    // Block b starts at row b*blockSize: with blockSize 100, block 3 covers rows 300 to 399.
    int i = b * blockSize;
    Object[] arrayToSearch;
    for (int k = 0; k < blockSize; k++, i++) {
      arrayToSearch = outerPhase.dataArray[i];
      searchRow(i, arrayToSearch);
    }
  }
}
