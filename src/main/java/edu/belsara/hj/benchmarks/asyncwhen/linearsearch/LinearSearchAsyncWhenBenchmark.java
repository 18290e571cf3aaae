/*
 * Benchmarks a parallel linear search whose settings and data come from LinearSearchConfig. Each
 * iteration runs, inside a finish, a task that calls findElement and prints whether the item was
 * found. findElement builds a FindElementTask, waits for it under another finish, and then scans
 * the futures that the task filled in. The methods taking a Fiber handle pausing and resuming
 * through the fiber's pc and saved state; the plain overloads only report an error.
 */
package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.State;

import java.io.IOException;

@SuppressWarnings("PMD.LinguisticNaming")
public class LinearSearchAsyncWhenBenchmark extends Benchmark {

  // Marks the class as already processed by the Kilim weaver.
  public static final boolean $isWoven = true;

  /**
   * Private, so instances come only from main.
   */
  private LinearSearchAsyncWhenBenchmark() {
  }

  public static void main(final String... args) {
    BenchmarkRunner.runBenchmark(args, new LinearSearchAsyncWhenBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    LinearSearchConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    LinearSearchConfig.printArgs();
  }

  // Woven form: the fiber's pc selects a fresh start (0) or a resume (1);
  // when the callee pauses, this frame's state is saved on the fiber.
  @Override
  public void runIteration(final Fiber fiber) throws SuspendableException {
    HjSuspendable searchTask;
    switch (fiber.pc) {
      case 0:
        searchTask = new HjSuspendable() {
          public static final boolean $isWoven = true;

          // Read from LinearSearchConfig when this task object is created at the start of each
          // iteration.
          final long[][] dataArray = LinearSearchConfig.dataArray;
          final long itemToFind = LinearSearchConfig.itemToFind;

          @Override
          public void run(final Fiber f) throws SuspendableException {
            long[][] searchData;
            long searchItem;
            switch (f.pc) {
              case 0:
                searchData = dataArray;
                searchItem = itemToFind;
                break;
              default:
                f.wrongPC();
                // fall through
              case 1:
                // On resume these values are not read, because findElement's resume path ignores
                // its arguments and restores the futures from its own saved state.
                searchData = null;
                searchItem = 0L;
                break;
            }
            boolean itemFound = findElement(searchData, searchItem, f.down());
            // Code 2 means the callee paused, so this frame saves pc 1 to take the resume branch
            // next time; code 3 returns without printing; any other code means the search finished
            // and its result is printed.
            switch (f.up()) {
              case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                f.setState(state);
                return;
              }
              case 3:
                return;
              default:
                System.out.printf("%25s = %-10s \n", "Item found", itemFound);
                return;
            }
          }

          @Override
          public void run() throws SuspendableException {
            KilimTask.errNotWoven();
          }
        };
        break;
      default:
        fiber.wrongPC();
        // fall through
      case 1:
        searchTask = null;
        break;
    }
    Module1.finish(searchTask, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
        state.self = this;
        state.pc = 1;
        fiber.setState(state);
        return;
      }
      default:
        return;
    }
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }

  @SuppressWarnings("unchecked")
  final boolean findElement(final long[][] dataArray, final long itemToFind, final Fiber f) throws SuspendableException {

    HjFuture<Boolean>[] futures;
    FindElementTask task;
    switch (f.pc) {
      case 0:
        // Holds one future per row and is shared with FindElementTask, which fills it; it is read
        // back here after finish.
        futures = new HjFuture[dataArray.length];
        task = new FindElementTask(this, dataArray, futures, itemToFind);
        break;
      default:
        f.wrongPC();
        // fall through
      case 1:
        futures = null;
        task = null;
        break;
    }

    Module1.finish(task, f.down());
    switch (f.up()) {
      case 1:
        // resumed: restore the futures array saved before pausing
        futures = (HjFuture<Boolean>[]) ((S_O) f.curState).f0;
        break;
      case 2: {
        final S_O state = new S_O();
        state.self = this;
        state.pc = 1;
        // The futures array is the only local kept across a pause, since isAnyTrue needs it after
        // resuming.
        state.f0 = futures;
        f.setState(state);
        return false;
      }
      case 3:
        return false;
      default:
        break;
    }

    return isAnyTrue(futures);
  }

  /**
   * Plain-call overload that only reports the not-woven error and returns false.
   */
  private boolean findElement(final long[][] dataArray, final long itemToFind)
          throws SuspendableException {
    KilimTask.errNotWoven();
    return false;
  }

  private boolean isAnyTrue(final HjFuture<Boolean>[] futures) {
    boolean itemFound = false;
    for (HjFuture<Boolean> future : futures) {
      // failed() is checked first because a row without the item ends in a failed future; the scan
      // stops at the first true, and an empty array yields false.
      if (!future.failed() && future.safeGet()) {
        itemFound = true;
        break;
      }
    }
    return itemFound;
  }

  @Override
  public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
  }
}
