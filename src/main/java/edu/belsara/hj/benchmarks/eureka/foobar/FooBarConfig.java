package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.runtime.javafj.AbortedException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Configuration parameters and shared helpers of the FooBar benchmarks.
 */
public final class FooBarConfig {

  /**
   * Number of tasks to spawn. Used with: -t value
   */
  protected static int numTasks = 1000;

  /**
   * Call budget of each task. Used with: -c value
   */
  protected static int callCount = 1000;

  private FooBarConfig() {
  }

  protected static void parseArgs(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-t":
          numTasks = Integer.parseInt(args[++i]);
          break;
        case "-c":
          callCount = Integer.parseInt(args[++i]);
          break;
      }
    }
  }

  protected static void printArgs() {
    System.out.printf("%25s = %-10s \n", "num tasks", numTasks);
    System.out.printf("%25s = %-10s \n", "call count", callCount);
  }

  /**
   * The work of one call: the sum over i = 1..100 of sin(data * i)^2 / i, positive for data >= 1.
   */
  protected static double compute(final int data) {
    double result = 0.0;
    for (int i = 1; i <= 100; i++) {
      final double s = Math.sin((double) data * i);
      result += s * s / i;
    }
    return result;
  }

  /**
   * Keeps the smaller of the held value and the offered one.
   */
  protected static void offer(final AtomicReference<Double> holder, final double value) {
    Double current = holder.get();
    while (value < current && !holder.compareAndSet(current, value)) {
      current = holder.get();
    }
  }

  /**
   * Ends the calling task: the runtime drops a task that throws AbortedException.
   */
  protected static void jucAbort() {
    throw AbortedException.INSTANCE;
  }
}
