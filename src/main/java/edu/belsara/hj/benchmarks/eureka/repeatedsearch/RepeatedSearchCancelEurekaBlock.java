/*
 * Scans one block of rows for one phase; a match is stored in the shared result map under the
 * phase number and then offered to the phase's search eureka, which the benchmark passes to
 * finish.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

class RepeatedSearchCancelEurekaBlock extends HjSuspendingProcedure<Integer> {

  final int blockSize;
  final RepeatedSearchCancelEurekaPhase outerPhase;

  RepeatedSearchCancelEurekaBlock(final RepeatedSearchCancelEurekaPhase phase, final int blockSize) {
    this.outerPhase = phase;
    this.blockSize = blockSize;
  }


  protected void searchRow(int i, Object[] arrayToSearch) throws SuspendableException {
    for (int j = 0; j < arrayToSearch.length; j++){
      if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch,j, outerPhase.phase)) {
        // Stored before the offer, so the pair is already in the map when the eureka is signalled;
        // a later match in the same phase overwrites it.
        outerPhase.resultObject.put(outerPhase.phase, new RepeatedSearchConfig.IntPair(i, j));
        ModuleZ.offerEureka(true); break;
      }
    }
  }

  @Override
  public void apply(final Integer b) throws SuspendableException {
    // Block 2 with a blockSize of 50 covers rows 100 to 149.
    int i = b * blockSize;
    Object[] arrayToSearch;
    for (int k = 0; k < blockSize; k++, i++) {
      arrayToSearch = outerPhase.dataArray[i];
      searchRow(i, arrayToSearch);
    }
  }
}
