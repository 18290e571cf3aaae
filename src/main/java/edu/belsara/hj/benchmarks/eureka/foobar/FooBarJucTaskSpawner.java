/*
 * Spawns one FooBarJucTaskWorker per task with Module1.async, giving each its index and shared
 * access to the call budget, the result holder and the excess counter through this object. With a
 * numTasks of zero or less, no worker runs.
 */
package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

//
// HjSuspendable Task Spawner Implementation using java.util.concurrent.*
//
class FooBarJucTaskSpawner extends HjSuspendable {

  final int numTasks;
  final int methodCallCount;
  /**
   * This holder is shared by every worker and printed by the benchmark after finish.
   */
  final AtomicReference resultHolder;
  final AtomicLong excessCallCounter;
  final FooBarJucTaskBenchmark benchmark;

  @Override
  public void run() throws SuspendableException {
    // Every worker is spawned from this loop; the caller's Module1.finish is what the prints
    // follow.
    for (int k = 0; k < numTasks; k++) {

      final int kk = k;

      Module1.async(new FooBarJucTaskWorker(this, kk));
    }
  }

  FooBarJucTaskSpawner(FooBarJucTaskBenchmark benchmark, final int numTasks,
                       final int methodCallCount,
                       final AtomicReference resultHolder, final AtomicLong excessCallCounter) {
    super();
    this.benchmark = benchmark;
    this.numTasks = numTasks;
    this.methodCallCount = methodCallCount;
    this.resultHolder = resultHolder;
    this.excessCallCounter = excessCallCounter;
  }
} // end FooBarJucTaskSpawner
