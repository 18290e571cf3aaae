/*
 * Scans one row for the task's item and returns true on a match; a miss throws the shared
 * not-found exception instead of returning false, so that future fails.
 */
package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

import edu.belsara.hj.api.HjCallable;

class ItemSearchCallable implements HjCallable<Boolean> {

  final FindElementTask search;
  final long[] loopFragment;
  final RuntimeException notFoundException;

  ItemSearchCallable(final FindElementTask search,
                    final long[] loopFragment,
                    final RuntimeException notFoundException) {
    this.search = search;
    this.loopFragment = loopFragment;
    this.notFoundException = notFoundException;
  }

  @Override
  public Boolean call() {
    boolean result = false;
    for (int j = 0; j < loopFragment.length; j++) {
      if (loopFragment[j] == search.itemToFind) {
        result = true;
        break;
      }
    }
    if (result) {
      return true;
    }

    // Readers check failed() before reading the value, so this throw stands for not found.
    throw notFoundException;
  }
}
