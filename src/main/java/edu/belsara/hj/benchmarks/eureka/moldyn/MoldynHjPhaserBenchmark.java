/*
 * Runs the benchmark's per-move phases in parallel. runIteration spawns nproc tasks registered on
 * one phaser, and inside a finish each task loops movemx times through nine phase calls with a
 * phaser next() barrier after each, then the finish waits for all tasks before the move count is
 * printed. A task can suspend at any barrier: the fiber's pc and a saved S_I frame holding lmove
 * let it resume at that barrier, and the outer method saves pc 1 to resume after the finish.
 * initialize must run first, because it parses the configuration that runIteration reads.
 */
package edu.belsara.hj.benchmarks.eureka.moldyn;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.State;

import java.io.IOException;

public class MoldynHjPhaserBenchmark extends AbstractMoldyn {
  public static final boolean $isWoven = true;

  /**
   * Private so that instances come only from main, which hands one to BenchmarkRunner.
   */
  private MoldynHjPhaserBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new MoldynHjPhaserBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    // Parsing comes first so MoldynConfig.numTasks is set before runIteration reads it.
    MoldynConfig.parseArgs(args);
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

    // pc 0 is a fresh start: it builds the body and falls through into case 1's break. pc 1 is a
    // resume after a suspension inside finish, where no body is built and body stays null. Any
    // other pc goes to wrongPC.
    switch (fiber.pc) {
    case 0: {
      // Read once per iteration and kept final so the nested tasks can capture it.
      final int nproc = MoldynConfig.numTasks;

      body = new HjSuspendable() {
        public static final boolean $isWoven = true;

        @Override
        public void run(Fiber fiber) throws SuspendableException {
          // One phaser per iteration; each task joins it in SIG_WAIT mode, so every next() both
          // signals arrival and waits for the other registered tasks.
          final HjPhaser hjPhaser = Module0.newPhaser(HjPhaserMode.SIG_WAIT);

          // One task per index, so with nproc 4 there are tasks with proc 0 to 3. With nproc 0 no
          // task runs and move is not assigned.
          for (int p = 0; p < nproc; p++) {
            final int proc = p;
            Module0.asyncPhased(hjPhaser.inMode(HjPhaserMode.SIG_WAIT), new HjSuspendable() {
              public static final boolean $isWoven = true;

              @Override
              public void run(Fiber fiber) throws SuspendableException {
                final Fiber currentFiber = fiber;
                int lmove;
                int step;
                // resume at the barrier the fiber was suspended at; lmove is restored from the saved state
                switch (fiber.pc) {
                case 0:
                  lmove = 0;
                  step = 0;
                  break;
                default:
                  currentFiber.wrongPC();
                case 1:
                  lmove = 0;
                  step = 1;
                  break;
                case 2:
                  lmove = 0;
                  step = 2;
                  break;
                case 3:
                  lmove = 0;
                  step = 3;
                  break;
                case 4:
                  lmove = 0;
                  step = 4;
                  break;
                case 5:
                  lmove = 0;
                  step = 5;
                  break;
                case 6:
                  lmove = 0;
                  step = 6;
                  break;
                case 7:
                  lmove = 0;
                  step = 7;
                  break;
                case 8:
                  lmove = 0;
                  step = 8;
                  break;
                case 9:
                  lmove = 0;
                  step = 9;
                  break;
                }
                // Step 0 tests the loop bound and runs phase1. Steps 1 to 8 each wait at a barrier
                // and then run the next phase. The default step waits after phase9 and advances
                // lmove. Each move therefore costs nine barriers per task, so movemx 2 gives 18
                // next() calls.
                while (true) {
                  switch (step) {
                  case 0:
                    // When lmove reaches movemx, every task writes the same value to the shared
                    // move field. With movemx 0 each task returns at once.
                    if (lmove < MoldynHjPhaserBenchmark.this.movemx) {
                      phase1(lmove, proc, nproc);
                      step = 1;
                      continue;
                    }
                    MoldynHjPhaserBenchmark.this.move = MoldynHjPhaserBenchmark.this.movemx;
                    return;
                  case 1:
                    // After next(fiber.down()), up() decides the path. A result of 1 restores
                    // lmove from the saved S_I frame. A result of 2 saves lmove and this step's pc
                    // and returns so the fiber can unwind. A result of 3 returns without saving.
                    // Any other result goes on to the next phase.
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      // This pc must equal the step number so the opening switch resumes at this
                      // same barrier.
                      state.pc = 1;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    // Unlike the other phases, phase2 takes only the task index.
                    phase2(proc);
                    step = 2;
                    continue;
                  case 2:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 2;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    // The barrier just passed guarantees that every task has finished phase2
                    // before any task starts phase3.
                    phase3(proc, nproc);
                    step = 3;
                    continue;
                  case 3:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 3;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    phase4(proc, nproc);
                    step = 4;
                    continue;
                  case 4:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 4;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    phase5(proc, nproc);
                    step = 5;
                    continue;
                  case 5:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 5;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    phase6(proc, nproc);
                    step = 6;
                    continue;
                  case 6:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 6;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    phase7(proc, nproc);
                    step = 7;
                    continue;
                  case 7:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 7;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    phase8(proc, nproc);
                    step = 8;
                    continue;
                  case 8:
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 8;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    // phase9 receives the move index, as phase1 does.
                    phase9(lmove, proc, nproc);
                    step = 9;
                    continue;
                  default:
                    // This branch is step 9, the barrier after phase9; its saved pc is 9.
                    Module0.next(fiber.down());
                    switch (fiber.up()) {
                    case 1:
                      lmove = ((S_I) fiber.curState).f0;
                      break;
                    case 2: {
                      S_I state = new S_I();
                      state.self = this;
                      state.pc = 9;
                      state.f0 = lmove;
                      fiber.setState(state);
                      return;
                    }
                    case 3:
                      return;
                    default:
                      break;
                    }

                    // lmove advances only after the ninth barrier, so no task starts the next
                    // move's phase1 until all tasks have finished phase9.
                    lmove++;
                    step = 0;
                    continue;
                  }
                }
              }

              @Override
              public void run() throws SuspendableException {
                // Only the fiber-taking run does the work; this overload just reports errNotWoven.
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

    // The finish returns once the body and every task it spawned have completed, unless the fiber
    // suspends first.
    Module0.finish(body, fiber.down());

    // A result of 2 stores pc 1 so the next call re-enters through case 1. A result of 3 returns
    // without saving. Otherwise the iteration is complete and the output is printed.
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

    // Printed after finish, so the value reflects the tasks' writes to move.
    System.out.printf("%25s = %-10s \n", "Moves", move);
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }
}
