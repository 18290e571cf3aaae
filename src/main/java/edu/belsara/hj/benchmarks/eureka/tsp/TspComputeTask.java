/*
 * Runs the parallel branch-and-bound tour search. run puts the root node in a fresh priority queue
 * and passes it with granularity 1 to computeTsp. computeTsp polls nodes, records complete tours
 * cheaper than the shared best in benchmark.bestSolution and pushes each node's children back.
 * Once enough nodes are visited, processPendingNodes splits the queue and spawns a TspNodeTask per
 * non-empty part, which re-enters computeTsp through callComputeTsp. In the fiber-taking methods
 * pc 0 starts fresh and pc 1 resumes, and fiber.up() returning 2 stores a State with pc 1.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.Module1;
import edu.belsara.kilim.State;

import java.util.PriorityQueue;
import java.util.Queue;

class TspComputeTask extends edu.belsara.hj.api.HjSuspendable {

  /**
   * Root of the whole search; only run reads it, on a fresh start.
   */
  final Node root;
  /**
   * Gives every task the shared bestSolution reference, so all tasks prune and update against one
   * best tour.
   */
  final TspHjScopedAbortBenchmark benchmark;
  public static final boolean $isWoven = true;


  TspComputeTask(final TspHjScopedAbortBenchmark benchmark, final Node root) {
    super();
    this.benchmark = benchmark;
    this.root = root;
  }


  public void run(edu.belsara.kilim.Fiber fiber)throws edu.belsara.hj.api.SuspendableException {
    TspComputeTask o;
    PriorityQueue<Node> queue;
    int granularity;

    // pc 0: fresh call; pc 1: resuming, the callee restores its own frame
    switch(fiber.pc) {
      case 0: {
        // A new queue per run call, so this task's queue is never shared with another task.
        final PriorityQueue<Node> locQ = new PriorityQueue<Node>();
        locQ.add(root);
        System.out.printf("%25s = %-10s \n", "Root Lower Bound", root.lowerBound());
        o = this;
        queue = locQ;
        granularity = 1;
        break;
      }
      default:
        fiber.wrongPC();
      case 1:
        o = this;
        // Placeholder values; computeTsp rebuilds its own queue and granularity from its saved
        // frame when resuming.
        queue = null;
        granularity = 0;
        break;
    }

    o.computeTsp(queue, granularity, fiber.down());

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


  public void run()throws edu.belsara.hj.api.SuspendableException {
    // The fiber-less overloads only call errNotWoven; all work goes through the fiber versions.
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  final void computeTsp(final PriorityQueue<Node> workingCopy, final int granularity, edu.belsara.kilim.Fiber fiber) throws edu.belsara.hj.api.SuspendableException {
    int visitCount = 0;
    int c = TspConfig.checkGranularity;

    while (!workingCopy.isEmpty()) {
      visitCount++;
      final Node loopNode = workingCopy.poll();

      TspConfig.trackVisit(loopNode);

      final int loopCost = loopNode.solutionCost();
      // Read again on each poll so that tours installed by other tasks tighten the comparison at
      // once.
      final int bestCost = benchmark.bestSolution.get().solutionCost();

      // Decide if we have a better complete tour
      if ((loopNode.size() == TspConfig.numCities - 1) && (loopCost < bestCost)) {
        // found one, install as new minimum
        TspConfig.updateSolution(loopNode, benchmark.bestSolution);
      }

      if ((--c) == 0) {
        c = TspConfig.checkGranularity;
      }

      // Extend the tour by one more node, add back to priQ
      TspConfig.addChildren(workingCopy, loopNode);

      // visitCount is never reset, so after the first split every later poll that leaves nodes
      // behind splits again.
      if (visitCount >= granularity) {
        processPendingNodes(workingCopy, granularity);
      }
    }
  }

  private void computeTsp(final PriorityQueue<Node> workingCopy, final int granularity)throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  private void processPendingNodes(final Queue<Node> workingCopy, int granularity) {
    if (!workingCopy.isEmpty()) {

      // Granularity doubles per spawn level up to TspConfig.nodeGranularity, e.g. 1, 2, 4, 8, then
      // stays at the cap.
      int newGranularity = Math.min(2 * granularity, TspConfig.nodeGranularity);

      PriorityQueue<Node>[] subQs = TspConfig.split(workingCopy);
      for (PriorityQueue<Node> loopQueue : subQs) {
        // skip empty sub-queues
        if (!loopQueue.isEmpty()) {
          Module1.async(new TspNodeTask(this, loopQueue, newGranularity));
        }
      }
    }
  }

  /**
   * Runs computeTsp on the given task; when resuming, the task instance is taken from the fiber.
   */
  static void callComputeTsp(final TspComputeTask task, final PriorityQueue queue, final int granularity,
                             edu.belsara.kilim.Fiber fiber) throws edu.belsara.hj.api.SuspendableException {
    TspComputeTask o;
    PriorityQueue q;
    int g;

    switch (fiber.pc) {
      case 0:
        o = task;
        q = queue;
        g = granularity;
        break;
      default:
        fiber.wrongPC();
      case 1:
        o = (TspComputeTask) fiber.getCallee();
        // Placeholders as in run; the resumed computeTsp frame restores the real queue and
        // granularity.
        q = null;
        g = 0;
        break;
    }

    o.computeTsp(q, g, fiber.down());

    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  static void callComputeTsp(final TspComputeTask task, final PriorityQueue queue, final int granularity)
      throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
}
