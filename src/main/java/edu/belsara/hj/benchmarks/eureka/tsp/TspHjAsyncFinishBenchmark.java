/*
 * Runs a parallel branch-and-bound TSP search as a benchmark. Each iteration seeds a priority
 * queue with a root node and runs one search task inside Module0.finish. That task splits its
 * queue into partitions, and each partition runs as a Module1.async task. All tasks share
 * bestSolution: each candidate's lower bound is compared with it, and it is updated through
 * TspConfig.updateSolution. The Fiber-taking methods are resumable: they switch on the fiber's pc,
 * pass the fiber down to the suspendable call, and save a State with pc 1 when that call pauses.
 * The no-argument forms only call KilimTask.errNotWoven.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements a parallel Traveling Salesman Problem (TSP) solver
 * using HJ async and finish.
 */
public class TspHjAsyncFinishBenchmark extends Benchmark {
  /**
   * Best node found so far, shared by every task of an iteration. It is reset to the root at the
   * start of runIteration and read by cleanupIteration for validation.
   */
  protected AtomicReference<Node> bestSolution;
  public static final boolean $isWoven = true;

  private TspHjAsyncFinishBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new TspHjAsyncFinishBenchmark());
  }

  @Override
  public void initialize(String[] args) throws IOException {
    // Selects the fork-join runtime through a system property, then parses the TSP arguments into
    // TspConfig.
    HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
    TspConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    TspConfig.printArgs();
  }

  @Override
  public void runIteration(final Fiber __fiber) throws SuspendableException {
    Fiber __fiber1 = __fiber;
    final HjSuspendable o;
    // pc 0 is a fresh start that builds the root and the top-level task. pc 1 is a resume after
    // finish paused: o is null there, and finish is re-entered through the fiber's down().
    switch (__fiber.pc) {
      case 0:
        // The root is built from a two-element city array with index 1 set to 1. It also seeds
        // bestSolution, so solutionCost() has a node to read before any solution is found.
        final byte[] cities = new byte[2];
        cities[1] = 1;
        final Node root = new Node(cities, 1, 1);
        bestSolution = new AtomicReference<Node>(root);
        o = new HjSuspendable() {
          public static final boolean $isWoven = true;

          public void run(final Fiber __fiber) throws SuspendableException {
            Fiber __fiber1 = __fiber;
            final PriorityQueue workingCopyLocal;
            final int granularityLocal;
            // The top-level task starts with a queue holding only the root and a granularity of 1,
            // so it splits right after its first expanded node.
            switch (__fiber.pc) {
              case 0:
                final PriorityQueue workingCopyLocal0 = new PriorityQueue<Node>();
                workingCopyLocal0.add(root);
                System.out.printf("%25s = %-10s \n", "Root Lower Bound", root.lowerBound());
                workingCopyLocal = workingCopyLocal0;
                granularityLocal = 1;
                break;
              default:
                __fiber1.wrongPC();
              case 1:
                final Object o1 = null;
                workingCopyLocal = null;
                granularityLocal = 0;
                break;
            }
            computeTsp(workingCopyLocal, granularityLocal, __fiber1.down());
            // up() reports 2 when the callee paused; a State with pc 1 is then stored so the next
            // run goes through case 1 and re-enters computeTsp. On 3 or any other value the task
            // just returns.
            switch (__fiber1.up()) {
              case 2:
                final State state = new State();
                state.self = this;
                state.pc = 1;
                __fiber1.setState(state);
                return;
              case 3:
                return;
              default:
                return;
            }
          }

          public void run() throws SuspendableException {
            KilimTask.errNotWoven();
          }

          /**
           * Computes the TSP serially and hands the remaining nodes to new
           * async tasks once the granularity is reached.
           *
           * @param workingCopy the priority queue of nodes to be analyzed
           * @param granularity the number of processed nodes after which the work is split
           */
          final void computeTsp(final PriorityQueue<Node> workingCopy, final int granularity, final Fiber __fiber) throws SuspendableException {
            // counter is never reset, so once it reaches granularity, every later pass of the loop
            // calls processPendingNodes.
            int counter = 0;
            while (!workingCopy.isEmpty()) {
              counter++;
              final Node loopNode = workingCopy.poll();
              TspConfig.trackVisit(loopNode);

              final int loopLowerBound = loopNode.lowerBound();
              final int bestKnownCost = bestSolution.get().solutionCost();
              // Nodes whose size equals numCities - 1 are candidate solutions. One replaces the
              // shared best only if its lower bound is below the cost read just before.
              // addChildren still runs for such nodes.
              if (loopNode.size() == TspConfig.numCities - 1) {
                if (loopLowerBound < bestKnownCost) {
                  TspConfig.updateSolution(loopNode, bestSolution);
                }
              }
              TspConfig.addChildren(workingCopy, loopNode);
              if (counter >= granularity) {
                processPendingNodes(workingCopy, granularity);
              }
            }
          }

          private void computeTsp(final PriorityQueue<Node> queue, final int i) throws SuspendableException {
            KilimTask.errNotWoven();
          }

          /**
           * Splits <a>workingCopy</a> into partitions and spawns an async task
           * for each non-empty partition. The new tasks use twice the
           * <a>granularity</a>, capped at <a>TspConfig.nodeGranularity</a>.
           *
           * @param workingCopy the set of unexplored states
           * @param granularity the current granularity
           */
          private void processPendingNodes(final Queue<Node> workingCopy, final int granularity) {
            if (!workingCopy.isEmpty()) {
              // Each split doubles the granularity handed to the new tasks, up to nodeGranularity.
              // With a cap of 16 the levels run 1, 2, 4, 8, 16, 16.
              final int newGranularity = Math.min(2 * granularity, TspConfig.nodeGranularity);
              final PriorityQueue<Node>[] queues = TspConfig.split(workingCopy);
              // spawn a task for each non-empty partition
              for (final PriorityQueue<Node> loopQueue : queues) {
                if (!loopQueue.isEmpty()) {
                  // Each task captures its own partition and the doubled granularity, and runs
                  // under the enclosing finish, which waits for it.
                  Module1.async(new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    public void run(final Fiber __fiber) throws SuspendableException {
                      Fiber __fiber1 = __fiber;
                      final PriorityQueue workingCopyLocal;
                      final int granularityLocal;
                      switch (__fiber.pc) {
                        case 0:
                          workingCopyLocal = loopQueue;
                          granularityLocal = newGranularity;
                          break;
                        default:
                          __fiber1.wrongPC();
                        case 1:
                          final Object o = null;
                          workingCopyLocal = null;
                          granularityLocal = 0;
                          break;
                      }
                      computeTsp(workingCopyLocal, granularityLocal, __fiber1.down());
                      switch (__fiber1.up()) {
                        case 2:
                          final State state = new State();
                          state.self = this;
                          state.pc = 1;
                          __fiber1.setState(state);
                          return;
                        case 3:
                          return;
                        default:
                          return;
                      }
                    }

                    public void run() throws SuspendableException {
                      KilimTask.errNotWoven();
                    }
                  });
                }
              }
            }
          }
        };
        break;
      default:
        __fiber1.wrongPC();
      case 1:
        final Object o2 = null;
        o = null;
        break;
    }
    // finish runs o and waits for every async it spawns. If it pauses, a State with pc 1 is saved
    // so the iteration resumes at case 1 and re-enters finish.
    Module0.finish(o, __fiber1.down());
    switch (__fiber1.up()) {
      case 2:
        final State state = new State();
        state.self = this;
        state.pc = 1;
        __fiber1.setState(state);
        return;
      case 3:
        return;
      default:
        return;
    }
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }

  @Override
  public void cleanupIteration(boolean lastIter, double execTimeMillis) {
    // The best node is validated before TspConfig.initialize runs, so the check sees this
    // iteration's result.
    TspConfig.validate(bestSolution.get());
    TspConfig.initialize();
    System.out.println();
  }
}
