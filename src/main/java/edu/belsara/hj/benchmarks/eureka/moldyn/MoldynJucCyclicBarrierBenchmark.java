/*
 * Runs the same nine-phase, per-move loop as the phaser variant, but the nproc tasks synchronize
 * through one java.util.concurrent CyclicBarrier. initialize selects the java.util.concurrent
 * runtime and sets the worker count before initialise runs. runIteration spawns the tasks with
 * async inside a finish. Each wait goes through phaserNext, which wraps CyclicBarrier.await in a
 * ForkJoinPool.ManagedBlocker so the pool may activate a spare thread while a worker is blocked.
 */
package edu.belsara.hj.benchmarks.eureka.moldyn;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ForkJoinPool;

public class MoldynJucCyclicBarrierBenchmark extends AbstractMoldyn {
  public static final boolean $isWoven = true;

  private MoldynJucCyclicBarrierBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new MoldynJucCyclicBarrierBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    MoldynConfig.parseArgs(args);
    HjSystemProperty.runtime.set(RuntimeType.JAVA_UTIL_CONCURRENT.shortName);
    // Keeps the worker count above numTasks, since each task holds a thread in await until all
    // nproc parties arrive.
    HjSystemProperty.numWorkers.set(MoldynConfig.numTasks + 10);
    initialise();
    cleanupIteration(false, 0.0);
  }

  @Override
  public void printArgInfo() {
    MoldynConfig.printArgs();
  }

  @Override
  public void runIteration(final Fiber fiber) throws SuspendableException {
    final Fiber currentFiber = fiber;
    HjSuspendable body = null;

    switch (fiber.pc) {
    case 0: {
      final int nproc = MoldynConfig.numTasks;

      // Parties equal nproc, and the barrier resets after each trip, so one barrier serves all
      // nine waits of every move. nproc 0 makes the constructor throw IllegalArgumentException.
      final CyclicBarrier cyclicBarrier = new CyclicBarrier(nproc);

      body = new HjSuspendable() {
        public static final boolean $isWoven = true;

        @Override
        public void run(Fiber fiber) throws SuspendableException {
          for (int p = 0; p < nproc; p++) {
            final int proc = p;
            Module1.async(new HjSuspendable() {
              public static final boolean $isWoven = true;

              @Override
              public void run(Fiber fiber) throws SuspendableException {
                // This loop never suspends its fiber; each barrier wait blocks the worker thread
                // instead.
                for (int lmove = 0; lmove < MoldynJucCyclicBarrierBenchmark.this.movemx; lmove++) {
                  phase1(lmove, proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase2(proc);
                  phaserNext(cyclicBarrier);
                  phase3(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase4(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase5(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase6(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase7(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase8(proc, nproc);
                  phaserNext(cyclicBarrier);
                  phase9(lmove, proc, nproc);
                  phaserNext(cyclicBarrier);
                }

                // Every task writes the same value here once its loop ends.
                MoldynJucCyclicBarrierBenchmark.this.move = MoldynJucCyclicBarrierBenchmark.this.movemx;
              }

              @Override
              public void run() throws SuspendableException {
                KilimTask.errNotWoven();
              }
            });
          }
        }

        @Override
        public void run() throws SuspendableException {
          KilimTask.errNotWoven();
        }
      };
    }
    case 1: {
      break;
    }
    default:
      currentFiber.wrongPC();
    }

    Module0.finish(body, fiber.down());

    // A result of 2 saves pc 1 for resumption. A result of 3 returns. Otherwise the move count is
    // printed.
    switch (fiber.up()) {
    case 2: {
      State state = new State();
      state.self = this;
      state.pc = 1;
      fiber.setState(state);
      return;
    }
    case 3:
      return;
    }

    System.out.printf("%25s = %-10s \n", "Moves", move);
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Blocks the calling thread until all nproc parties reach the barrier. Exceptions are printed,
   * not thrown, so the caller goes straight on to its next phase.
   */
  static void phaserNext(final CyclicBarrier cyclicBarrier) {
    final ForkJoinPool.ManagedBlocker awaitBlocker = new ForkJoinPool.ManagedBlocker() {
      // Set in finally, so block() returns true even when await throws an interruption or a
      // broken-barrier error, which ends managedBlock. It starts false so that isReleasable does
      // not skip the wait.
      boolean doneExecution = false;

      @Override
      public boolean block() throws InterruptedException {
        try {
          cyclicBarrier.await();
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          doneExecution = true;
        }

        return doneExecution;
      }

      @Override
      public boolean isReleasable() {
        return doneExecution;
      }
    };

    try {
      // managedBlock keeps calling block() until it returns true, which happens after a single
      // await here.
      ForkJoinPool.managedBlock(awaitBlocker);
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
}
