/*
 * Runs a parallel branch-and-bound TSP search whose best solution lives in an HjExtremaEureka,
 * created by ModuleZ.newExtremaEureka and passed to ModuleZ.finish. Candidate solutions are
 * offered through offerEureka rather than compared locally. Tasks call checkEureka once every
 * checkGranularity polled nodes, and on the head node of each new partition before searching it.
 * computeTsp is a resumable loop whose next step is held in i. When a suspendable call pauses, the
 * live locals are saved into an S_O2I3 or S_O2I2 state, so a later run restores them and continues
 * at the same call.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjExtremaEureka;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I2;
import edu.belsara.kilim.S_O2I3;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Implements a parallel Traveling Salesman Problem (TSP) solver
 * using HJlib async and finish with an extrema eureka.
 */
public class TspHjEurekaBenchmark extends Benchmark {
  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new TspHjEurekaBenchmark());
  }

  /**
   * Eureka created fresh in each runIteration and read by cleanupIteration to obtain the best
   * node.
   */
  HjExtremaEureka<Node> eurekaObject = null;
  public static final boolean $isWoven = true;

  private TspHjEurekaBenchmark() {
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
    HjExtremaEureka eurekaObject;
    final HjSuspendable o;
    switch (__fiber.pc) {
      case 0:
        final byte[] cities = new byte[2];
        cities[1] = 1;
        final Node root = new Node(cities, 1, 1);
        // The eureka starts from the root node. The comparator returns o2.lowerBound() minus
        // o1.solutionCost(); for a cost of 50 and a bound of 60 it returns 10.
        this.eurekaObject = ModuleZ.newExtremaEureka(root, new Comparator<Node>() {
          @Override
          public int compare(Node o1, Node o2) {
            return o2.lowerBound() - o1.solutionCost();
          }
        });

        // finish receives this local copy; on a resume through case 1 it is null, as is o.
        eurekaObject = this.eurekaObject;
        o = new HjSuspendable() {
          public static final boolean $isWoven = true;

          public void run(final Fiber __fiber) throws SuspendableException {
            Fiber __fiber1 = __fiber;
            final PriorityQueue workingCopyLocal;
            final int granularityLocal;
            // A fresh start uses a queue holding only the root and a granularity of 1, so the
            // first expanded node already triggers a split. pc 1 re-enters computeTsp after a
            // pause.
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
          final void computeTsp(PriorityQueue<Node> workingCopy, int granularity, final Fiber __fiber) throws SuspendableException {
            Fiber __fiber1 = __fiber;
            int counter = 0;
            int g = 0;
            Node loopNode = null;
            Node node = null;
            Node node1 = null;
            // resume point: 0 = next node, 1 = offerEureka, 2 = checkEureka
            int i;
            // pc 0 starts fresh with g at checkGranularity. pc 1 and pc 2 clear the locals and
            // jump back into offerEureka or checkEureka; the saved fields are copied back once
            // up() reports 1.
            switch (__fiber.pc) {
              case 0:
                counter = 0;
                g = TspConfig.checkGranularity;
                i = 0;
                break;
              default:
                __fiber1.wrongPC();
              case 1:
                counter = 0;
                g = 0;
                loopNode = null;
                node = null;
                i = 1;
                break;
              case 2:
                int i1 = 0;
                counter = 0;
                loopNode = null;
                node1 = null;
                i = 2;
                break;
            }
            while_loop:
            while (true) {
              expand_node:
              {
                // Step 0 polls a node. A candidate solution goes to step 1 first and then joins
                // the g countdown, so every polled node decrements g exactly once.
                switch (i) {
                  case 0:
                    if (!workingCopy.isEmpty()) {
                      counter++;
                      loopNode = workingCopy.poll();
                      TspConfig.trackVisit(loopNode);
                      if (loopNode.size() == TspConfig.numCities - 1) {
                        node = loopNode;
                        i = 1;
                        continue while_loop;
                      }
                      break;
                    }
                    return;

                  case 1:
                    // If offerEureka pauses (up() is 2), all five live values, g included, are
                    // saved with pc 1. On 3 the method returns at once; any other value continues
                    // to the countdown.
                    ModuleZ.offerEureka(node, __fiber1.down());
                    switch (__fiber1.up()) {
                      case 1:
                        final S_O2I3 curState = (S_O2I3) __fiber1.curState;
                        workingCopy = (PriorityQueue) curState.f0;
                        granularity = curState.f2;
                        counter = curState.f3;
                        g = curState.f4;
                        loopNode = (Node) curState.f1;
                        break;
                      case 2:
                        final S_O2I3 savedState = new S_O2I3();
                        savedState.self = this;
                        savedState.pc = 1;
                        savedState.f0 = workingCopy;
                        savedState.f1 = loopNode;
                        savedState.f2 = granularity;
                        savedState.f3 = counter;
                        savedState.f4 = g;
                        __fiber1.setState(savedState);
                        return;
                      case 3:
                        return;

                      default:
                        break;
                    }
                    break;

                  default:
                    ModuleZ.checkEureka(node1, __fiber1.down());
                    switch (__fiber1.up()) {
                      case 1:
                        final S_O2I2 curState = (S_O2I2) __fiber1.curState;
                        workingCopy = (PriorityQueue) curState.f0;
                        granularity = curState.f2;
                        counter = curState.f3;
                        loopNode = (Node) curState.f1;
                        break;
                      case 2:
                        // S_O2I2 holds no slot for g because g is set back to checkGranularity
                        // right after the check returns.
                        final S_O2I2 savedState = new S_O2I2();
                        savedState.self = this;
                        savedState.pc = 2;
                        savedState.f0 = workingCopy;
                        savedState.f1 = loopNode;
                        savedState.f2 = granularity;
                        savedState.f3 = counter;
                        __fiber1.setState(savedState);
                        return;
                      case 3:
                        return;

                      default:
                        break;
                    }
                    // Leaving expand_node here expands the checked node, so the node that brought
                    // g to zero still gets its children added.
                    g = TspConfig.checkGranularity;
                    break expand_node;
                }
                // g counts polled nodes down to the next eureka check. With checkGranularity 3,
                // nodes 1 and 2 are expanded directly, node 3 is checked first and then expanded,
                // and g returns to 3.
                g--;
                if (g == 0) {
                  node1 = loopNode;
                  i = 2;
                  continue while_loop;
                }
              }
              // counter is never reset, so after the first split every further node leads to
              // another processPendingNodes call.
              TspConfig.addChildren(workingCopy, loopNode);
              if (counter >= granularity) {
                processPendingNodes(workingCopy, granularity);
                i = 0;
                continue while_loop;
              }
              i = 0;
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
              // Granularity doubles with each split, up to nodeGranularity: 1, 2, 4, 8, and so on
              // until the cap.
              final int newGranularity = Math.min(2 * granularity, TspConfig.nodeGranularity);
              final PriorityQueue<Node>[] queues = TspConfig.split(workingCopy);
              // spawn a task for each non-empty partition
              for (final PriorityQueue<Node> loopQueue : queues) {
                if (!loopQueue.isEmpty()) {
                  ModuleZ.async(new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    public void run(final Fiber __fiber) throws SuspendableException {
                      Fiber __fiber1 = __fiber;
                      PriorityQueue workingCopyLocal;
                      int granularityLocal;
                      eureka_checked:
                      {
                        Node headNode;
                        // pc 1 resumes inside the head-node check. pc 2 resumes after it and goes
                        // straight to computeTsp.
                        switch (__fiber.pc) {
                          case 0:
                            // The eureka is consulted with the partition's head node before
                            // computeTsp searches the partition.
                            headNode = loopQueue.peek();
                            break;
                          default:
                            __fiber1.wrongPC();
                          case 1:
                            final Object o = null;
                            headNode = null;
                            break;
                          case 2:
                            final Object o1 = null;
                            workingCopyLocal = null;
                            granularityLocal = 0;
                            break eureka_checked;
                        }
                        ModuleZ.checkEureka(headNode, __fiber1.down());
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
                            workingCopyLocal = loopQueue;
                            granularityLocal = newGranularity;
                            break;
                        }
                      }
                      computeTsp(workingCopyLocal, granularityLocal, __fiber1.down());
                      switch (__fiber1.up()) {
                        case 2:
                          final State state = new State();
                          state.self = this;
                          // pc 2 records that the head check already ran, so a resume after a
                          // pause in computeTsp does not repeat it.
                          state.pc = 2;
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
        eurekaObject = null;
        o = null;
        break;
    }
    // finish receives the eureka along with the task and waits for the task and all nested asyncs.
    // A pause saves pc 1, so a later run re-enters finish.
    ModuleZ.finish(eurekaObject, o, __fiber1.down());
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
    // The eureka's current value is validated as this iteration's result before
    // TspConfig.initialize runs.
    TspConfig.validate(eurekaObject.get());
    TspConfig.initialize();
    System.out.println();
  }
}
