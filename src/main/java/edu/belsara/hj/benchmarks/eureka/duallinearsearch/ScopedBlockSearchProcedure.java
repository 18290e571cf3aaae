package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;

/**
 * Searches one block of consecutive rows; block b covers rows b * blockSize to b * blockSize +
 * blockSize - 1, e.g. b = 3 and blockSize = 8 give rows 24 to 31.
 */
class ScopedBlockSearchProcedure extends HjSuspendingProcedure<Integer> {

  final ScopedBlockSearchTask task;
  final int blockSize;

  ScopedBlockSearchProcedure(final ScopedBlockSearchTask task, final int blockSize) {
    this.task = task;
    this.blockSize = blockSize;
  }

  @Override
  public void apply(final Integer b) throws SuspendableException {
    // First, check to ensure we have not finished the job already
    if (task.resultObject.resolved()) {
      return;
    }

    // Second, find the local base offset based on which block number this task models
    final int baseRowIndex = b * blockSize;
    for (int i = 0; i < blockSize; ++i) {
      // Third, for this row, iterate over every element until found
      final Object cursor = DualLinearSearchConfig.retrieveRow(baseRowIndex + i);
      // The returned value is not used; the shared result object is checked below instead, so a
      // resolve by any task also stops this one.
      searchArray(cursor);

      // Fourth, check whether the search has been resolved
      if (task.resultObject.resolved()) {
        // There is no point in continuing to search
        return;
      }
    }
  }

  /**
   * Searches for the presence of both elements in a single pass through the array.
   *
   * @param processorLocalStorage The local storage structure to search
   * @return true if the found item(s) satisfy the search mode; false otherwise
   */
  protected boolean searchArray(final Object processorLocalStorage) {
    int currentGranularity = DualLinearSearchConfig.granularity;

    for (int i = 0; i < DualLinearSearchConfig.numCols(); i++) {
      if (currentGranularity == 0) {
        currentGranularity = DualLinearSearchConfig.granularity;
      }

      final boolean b1 = DualLinearSearchConfig.checkItem(processorLocalStorage, i, 0);
      final boolean b2 = DualLinearSearchConfig.checkItem(processorLocalStorage, i, 1);

      // Hits go to the shared object before the mode test, so other tasks see a partial find even
      // when this column alone does not satisfy the mode.
      if (b1) {
        task.resultObject.set(0, true);
      }
      if (b2) {
        task.resultObject.set(1, true);
      }

      // mode is tested on this column's own two flags, not the shared ones. A mode that needs both
      // therefore returns here only when one column matches both items.
      if ((b1 || b2) && DualLinearSearchConfig.mode.evaluate(b1, b2)) {
        // The values found here satisfy the search mode
        return true;
      }

      --currentGranularity;
    }
    return false;
  }

}
