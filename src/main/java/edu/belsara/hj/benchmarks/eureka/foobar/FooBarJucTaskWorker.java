/*
 * Runs one task's nested call chain without aborting: foo loops over bar, baz, qux and quux, each
 * of which takes one from a per-worker counter seeded with methodCallCount. A call that brings the
 * counter to zero or below offers its value to the shared holder, and the chain still finishes its
 * current pass. run then adds the leftover counter to the excess total.
 */
package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

//
// HjSuspendable Task Worker Implementation using java.util.concurrent.*
//
class FooBarJucTaskWorker extends HjSuspendable {

  final AtomicInteger callCounter;
  final int kk;
  final FooBarJucTaskSpawner outer;

  FooBarJucTaskWorker(FooBarJucTaskSpawner outer, final int kk) {
    this.outer = outer;
    this.kk = kk;
    // Each worker owns its budget; only the holder and the excess counter are shared.
    this.callCounter = new AtomicInteger(outer.methodCallCount);
  }

  @Override
  public void run() throws SuspendableException {
    asyncBody(callCounter, kk + 1, outer.resultHolder);
    // With a budget of 3: bar 2, baz 1, qux 0 (which offers), quux -1, then bar's qux -2 and quux
    // -3, then foo's baz -4, qux -5 and quux -6. The loop stops, and -6 is added, one for each of
    // the 6 calls made beyond the budget.
    outer.excessCallCounter.addAndGet(callCounter.get());
  }

  private double asyncBody(final AtomicInteger callCounter, final int data,
                           final AtomicReference<Double> resultHolder) {
    return foo(callCounter, data, resultHolder);
  }

  private double foo(final AtomicInteger callCounter, final int data,
                     final AtomicReference<Double> resultHolder) {
    double accumulator = 0.0;
    // The loop runs at least once and repeats only while the counter stays positive after a full
    // pass.
    do {
      double a = bar(callCounter, data, resultHolder);
      double b = baz(callCounter, data, resultHolder);
      double c = qux(callCounter, data, resultHolder);
      double d = quux(callCounter, data, resultHolder);
      accumulator += (a + b + c + d);
    } while (callCounter.get() > 0);
    FooBarConfig.offer(resultHolder, accumulator);
    return accumulator;
  }

  private double bar(final AtomicInteger callCounter, final int data,
                     final AtomicReference<Double> resultHolder) {
    double result;
    final int callDepth = callCounter.decrementAndGet();
    // At zero or below, bar skips recursion, so late calls each cost only one decrement.
    if (callDepth <= 0) {
      result = FooBarConfig.compute(data);
      FooBarConfig.offer(resultHolder, result);
    } else {
      double b = baz(callCounter, data, resultHolder);
      double c = qux(callCounter, data, resultHolder);
      double d = quux(callCounter, data, resultHolder);
      result = FooBarConfig.compute(data) + (b + c + d);
    }
    return result;
  }

  private double baz(final AtomicInteger callCounter, final int data,
                     final AtomicReference<Double> resultHolder) {
    double result;
    final int callDepth = callCounter.decrementAndGet();
    if (callDepth <= 0) {
      result = FooBarConfig.compute(data);
      FooBarConfig.offer(resultHolder, result);
    } else {
      double c = qux(callCounter, data, resultHolder);
      double d = quux(callCounter, data, resultHolder);
      // baz multiplies rather than adds, so its result grows faster than bar's.
      result = FooBarConfig.compute(data) * (c + d);
    }
    return result;
  }

  private double qux(final AtomicInteger callCounter, final int data,
                     final AtomicReference<Double> resultHolder) {
    final int callDepth = callCounter.decrementAndGet();
    // compute runs before the budget check, so the return value does not depend on the counter.
    final double result = FooBarConfig.compute(data);
    if (callDepth <= 0) {
      FooBarConfig.offer(resultHolder, result);
    }
    return result;
  }

  private double quux(final AtomicInteger callCounter, final int data,
                      final AtomicReference<Double> resultHolder) {
    final int callDepth = callCounter.decrementAndGet();
    final double result = FooBarConfig.compute(data);
    if (callDepth <= 0) {
      FooBarConfig.offer(resultHolder, result);
    }
    return result;
  }
}
