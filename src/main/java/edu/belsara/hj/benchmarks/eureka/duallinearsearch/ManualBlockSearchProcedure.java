package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;

/**
 * Searches one block of consecutive rows; block b covers rows b * blockSize to b * blockSize +
 * blockSize - 1, e.g. b = 3 and blockSize = 8 give rows 24 to 31.
 */
class ManualBlockSearchProcedure extends HjSuspendingProcedure<Integer> {

  final ManualBlockSearchTask task;
  final int blockSize;

  ManualBlockSearchProcedure(final ManualBlockSearchTask task, final int blockSize) {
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
   * @return true if the search has been resolved; false otherwise
   */
  protected boolean searchArray(final Object processorLocalStorage) {
    // Counts down columns until the next poll of the shared result; with granularity 4 the polls
    // fall at columns 4, 8, 12 and so on. With granularity 0 it polls only at column 0.
    int currentGranularity = DualLinearSearchConfig.granularity;

    for (int i = 0; i < DualLinearSearchConfig.numCols(); i++) {
      // Every granularity steps, check whether another task already resolved the search
      if (currentGranularity == 0) {
        if (task.resultObject.resolved()) {
          return true;
        }
        currentGranularity = DualLinearSearchConfig.granularity;
      }

      final boolean b1 = DualLinearSearchConfig.checkItem(processorLocalStorage, i, 0);
      final boolean b2 = DualLinearSearchConfig.checkItem(processorLocalStorage, i, 1);

      if (b1) {
        task.resultObject.set(0, true);
      }
      if (b2) {
        task.resultObject.set(1, true);
      }

      // The shared flags are re-read here only when this column set one; columns without a hit
      // rely on the periodic poll.
      if ((b1 || b2) && task.resultObject.resolved()) {
        // We found all the desired values
        return true;
      }

      --currentGranularity;
    }
    return false;
  }

}
