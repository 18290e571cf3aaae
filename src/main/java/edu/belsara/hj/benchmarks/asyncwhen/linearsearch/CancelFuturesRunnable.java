/*
 * Cancels every future in the owning FindElementTask's shared array; FindElementTask registers
 * this runnable through asyncWhen.
 */
package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

import edu.belsara.hj.api.HjRunnable;

@SuppressWarnings("rawtypes")
class CancelFuturesRunnable implements HjRunnable {

  final FindElementTask search;

  CancelFuturesRunnable(final FindElementTask search) {
    this.search = search;
  }

  @Override
  public void run() {
    for (int j = 0; j < search.futures.length; j++) {
      search.futures[j].cancel();
    }
  }
}
