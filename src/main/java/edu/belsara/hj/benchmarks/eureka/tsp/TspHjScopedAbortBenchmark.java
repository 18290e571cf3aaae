package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Parallel branch-and-bound TSP benchmark: the search runs inside a finish scope and spawns async tasks
 * for sub-queues of pending tour nodes.
 */
public class TspHjScopedAbortBenchmark extends edu.belsara.hj.benchmarks.Benchmark {


  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new TspHjScopedAbortBenchmark());
  }

  /**
   * Shared by every task of an iteration. Tasks read it for pruning, and TspConfig.updateSolution
   * replaces it. It is rebuilt at the start of each iteration.
   */
  protected java.util.concurrent.atomic.AtomicReference<Node> bestSolution;

  public static final boolean $isWoven = true;


  /**
   * default constructor
   */
  private TspHjScopedAbortBenchmark() {
  }


  /**
   * method which initializes the benchmark using the command line arguments.
   *
   * @param args command line arguments
   */
  public void initialize(final String[] args) throws java.io.IOException {
    // Selects the fork-join runtime before the arguments are parsed.
    HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
    TspConfig.parseArgs(args);
  }


  /**
   * method which prints additional information about benchmark argument.
   */
  public void printArgInfo() {
    TspConfig.printArgs();
  }


  public void runIteration(edu.belsara.kilim.Fiber fiber)throws edu.belsara.hj.api.SuspendableException {
    TspComputeTask o;

    // pc 0: fresh call; pc 1: resuming a paused finish, whose frame restores itself
    switch(fiber.pc) {
      case 0: {
        final byte[] extent = new byte[2];
        extent[1] = 1;

        // Initial tour includes one city.
        final Node r = new Node(extent, 1, 1);
        // A fresh reference each iteration, so a tour from an earlier iteration never serves as
        // the bound.
        bestSolution = new AtomicReference<Node>(r);
        o = new TspComputeTask(this, r);
        break;
      }
      default:
        fiber.wrongPC();
      case 1:
        o = null;
        break;
    }

    // The finish waits for every async spawned beneath it, so bestSolution is settled before
    // cleanupIteration reads it. On resume o is null and the finish restores its own frame.
    edu.belsara.hj.Module0.finish(o, fiber.down());

    switch (fiber.up()) {
      case 2: {
        // paused: save the state needed to resume at pc 1
        final State state = new State();
        state.self = this;
        state.pc = 1;
        fiber.setState(state);
        return;
      }
      case 3:
        return;
      default:
        return;
    }
  }


  public void runIteration()throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  public void cleanupIteration(final boolean lastIteration,
                               final double execTimeMillis) {
    // Validation runs before initialize() resets the shared config for the next iteration.
    TspConfig.validate(bestSolution.get());
    TspConfig.initialize();
    System.out.println();
  }

}
