package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Sequential form of the same search. It uses the same queue, granularity doubling and splitting,
 * but sub-queues are searched by direct recursion instead of asyncs.
 */
public class TspSequentialProgram extends edu.belsara.hj.benchmarks.Benchmark {


  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new TspSequentialProgram());
  }

  /**
   * updates the best solution found so far if necessary.
   *
   * @param resultSolution potential update value for the best solution found so far.
   */
  protected void updateSolution(final Node resultSolution) {
    // found new complete tour, install as new minimum
    final int cost = resultSolution.lowerBound();
    // This compares the new tour's lowerBound (its cost) with the best cost. The strict less-than
    // keeps the earlier tour when costs are equal.
    if (cost < bestSolution.solutionCost()) {
      bestSolution = resultSolution;
    }
  }

  /**
   * Plain field with no atomics. Every update happens on the calling thread, through recursion.
   */
  protected Node bestSolution;

  public static final boolean $isWoven = true;

  /**
   * default constructor
   */
  private TspSequentialProgram() {
  }

  /**
   * method which initializes the benchmark using the command line arguments.
   *
   * @param args command line arguments
   */
  public void initialize(final String[] args) throws java.io.IOException {
    // Same setup as the parallel benchmark, but with the sequential runtime.
    HjSystemProperty.runtime.set(RuntimeType.SEQUENTIAL.shortName);
    TspConfig.parseArgs(args);
  }

  /**
   * method which prints additional information about benchmark argument.
   */
  public void printArgInfo() {
    TspConfig.printArgs();
  }

  public void runIteration(edu.belsara.kilim.Fiber fiber)throws edu.belsara.hj.api.SuspendableException {
    byte[] extent=null;
    Node r=null;
    PriorityQueue<Node> priQ=null;


    extent = new byte[2];
    extent[1] = 1;
    // Initial tour includes one city.
    r = new Node(extent, 1, 1);
    bestSolution = r;
    priQ = new PriorityQueue<Node>();
    priQ.add(r);
    System.out.printf("%25s = %-10s \n", "Root Lower Bound", r.lowerBound());

    // Granularity 1 means the queue is split right after the root is visited.
    computeTsp(priQ, 1);

  }


  public void runIteration()throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }


  private void computeTsp(final PriorityQueue<Node> workingCopy, final int granularity) {
    int visitCount = 0;

    while (!workingCopy.isEmpty()) {
      ++visitCount;

      final Node loopNode = workingCopy.poll();
      TspConfig.trackVisit(loopNode);

      final int loopCost = loopNode.lowerBound();;
      final int bestCost = bestSolution.solutionCost();

      // Decide if we have a better complete tour
      if ((loopNode.size() == TspConfig.numCities - 1) && (loopCost < bestCost)) {
        // found new complete tour, install as new minimum
        updateSolution(loopNode);
      }

      // Extend the tour by one more node, add back to priQ
      TspConfig.addChildren(workingCopy, loopNode);

      // visitCount is not reset. From here on every visit recurses into processPendingNodes, so
      // the recursion depth grows with each split.
      if (visitCount >= granularity) {
         processPendingNodes(workingCopy, granularity);
      }
    }
  }

  private void processPendingNodes(final Queue<Node> workingCopy, int granularity) {
    if (!workingCopy.isEmpty()) {
      int newGranularity = Math.min(2 * granularity, TspConfig.nodeGranularity);

      for (PriorityQueue<Node> loopQueue : TspConfig.split(workingCopy)) {
        // Sub-queues are searched one after another. No head-bound pruning happens before the
        // call, unlike in TspNodeTask.
        computeTsp(loopQueue, newGranularity);
      }
    }
  }

  public void cleanupIteration(final boolean lastIteration,
                               final double execTimeMillis) {
    // The tour is checked before the shared config is reset for the next iteration.
    TspConfig.validate(bestSolution);
    TspConfig.initialize();
    System.out.println();
  }

}
