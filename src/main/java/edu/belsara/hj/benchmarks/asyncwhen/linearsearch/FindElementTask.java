/*
 * Starts one non-blocking future per row of the search data, each running an ItemSearchCallable
 * over that row. The futures are stored in the array the caller passed in, so the caller can read
 * their results after its finish returns. After starting them, the task registers a
 * CancelFuturesRunnable through asyncWhen on the or-expression of those futures.
 */
package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjExpression;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.NoSuchElementException;

@SuppressWarnings({"rawtypes", "PMD.UnnecessaryConstructor"})
class FindElementTask extends HjSuspendable  {

  final LinearSearchAsyncWhenBenchmark benchmark;
  final long[][] dataArray;
  final HjFuture[] futures;
  final long itemToFind;

  // Marks the class as already processed by the Kilim weaver.
  public static final boolean $isWoven = true;

  FindElementTask(final LinearSearchAsyncWhenBenchmark benchmark,
                  final long[][] dataArray,
                  final HjFuture[] futures,
                  final long itemToFind) {
    this.benchmark = benchmark;
    this.dataArray = dataArray;
    this.futures = futures;
    this.itemToFind = itemToFind;
  }

  public void run(final Fiber f) throws SuspendableException {
    // One exception instance is shared by every row's callable and thrown by each callable that
    // misses.
    final RuntimeException notFoundException = new NoSuchElementException();
    for (int i = 0; i < dataArray.length; i++) {
      final long[] loopFragment = dataArray[i];
      futures[i] = Module1.futureNb(new ItemSearchCallable(this, loopFragment, notFoundException));
    }

    ModuleZ.asyncWhen(HjExpression.or(futures), new CancelFuturesRunnable(this));
  }

  @Override
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
}
