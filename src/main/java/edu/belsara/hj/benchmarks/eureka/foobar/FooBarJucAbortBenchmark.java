/*
 * Runs the FooBar workload under the java.util.concurrent runtime setting, with workers that call
 * FooBarConfig.jucAbort once their call budget runs out. BenchmarkRunner drives the lifecycle:
 * initialize picks the runtime and fills FooBarConfig from the arguments, and runIteration reads
 * numTasks and callCount back from it. run builds a fresh result holder and excess-call counter
 * for each iteration, hands them to a FooBarJucAbortSpawner inside Module1.finish, and prints both
 * once finish returns.
 */
package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class FooBarJucAbortBenchmark extends Benchmark {
  /**
   * Private, so only main creates an instance.
   */
  private FooBarJucAbortBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new FooBarJucAbortBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {

    // The runtime choice is written to HjSystemProperty here, before any iteration starts.
    HjSystemProperty.runtime.set(RuntimeType.JAVA_UTIL_CONCURRENT.shortName);

    FooBarConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    FooBarConfig.printArgs();
  }

  @Override
  public void runIteration() throws SuspendableException {
    run(FooBarConfig.numTasks, FooBarConfig.callCount);
  }

  @Override
  public void cleanupIteration(boolean lastIter, double totalTime) {
  }

  public void run(final int numTasks, final int methodCallCount) throws SuspendableException {

    // Starts at Double.MAX_VALUE, which is what gets printed if no worker's offer replaces it, for
    // example when numTasks is 0.
    final AtomicReference<Double> resultHolder = new AtomicReference<>(Double.MAX_VALUE);
    // Each worker adds its final counter value here; this prints 0 if no worker adds anything.
    final AtomicLong excessCallCounter = new AtomicLong(0);
    final FooBarJucAbortSpawner masterSpawner =
        new FooBarJucAbortSpawner(this, numTasks, methodCallCount, resultHolder, excessCallCounter);

    Module1.finish(masterSpawner);

    // Print results of execution
    System.out.printf("%25s = %-10s \n", "Computed result", resultHolder.get());
    System.out.printf("%25s = %-10s \n", "Num extra method calls", excessCallCounter.get());
  }
}
