package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Settings, cities and helpers shared by the TSP programs. The cities lie on a 1000 x 1000 grid,
 * placed by a generator seeded with their number, and the distances are rounded Euclidean ones.
 * A node keeps its visited cities in an int, so there are at most 31.
 */
class TspConfig {

  protected static int numCities = 10;
  protected static int nodeGranularity = 16;
  protected static int checkGranularity = 4;
  protected static boolean count = false;

  protected static int[][] distance;
  /**
   * The cheapest edge out of each city.
   */
  protected static int[] minEdge;

  private static ThreadLocalCounter nodesVisitedCounter = new ThreadLocalCounter();

  protected static void parseArgs(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-n":
          numCities = Integer.parseInt(args[++i]);
          break;
        case "-ng":
          nodeGranularity = Integer.parseInt(args[++i]);
          break;
        case "-cg":
          checkGranularity = Math.max(1, Integer.parseInt(args[++i]));
          break;
        case "-count":
        case "-work":
          count = true;
          break;
        default:
          break;
      }
    }
    final Random generator = new Random(numCities);
    final int[] x = new int[numCities];
    final int[] y = new int[numCities];
    for (int c = 0; c < numCities; c++) {
      x[c] = generator.nextInt(1000);
      y[c] = generator.nextInt(1000);
    }
    distance = new int[numCities][numCities];
    minEdge = new int[numCities];
    for (int a = 0; a < numCities; a++) {
      minEdge[a] = Integer.MAX_VALUE;
      for (int b = 0; b < numCities; b++) {
        distance[a][b] = (int) Math.round(Math.hypot(x[a] - x[b], y[a] - y[b]));
        if (a != b) {
          minEdge[a] = Math.min(minEdge[a], distance[a][b]);
        }
      }
    }
    initialize();
  }

  protected static void printArgs() {
    System.out.printf("%25s = %-10s \n", "Num Cities", numCities);
    System.out.printf("%25s = %-10s \n", "Node Granularity", nodeGranularity);
    System.out.printf("%25s = %-10s \n", "Check Granularity", checkGranularity);
    System.out.printf("%25s = %-10s \n", "Count", count);
  }

  /**
   * Resets the counters for the next iteration.
   */
  protected static void initialize() {
    nodesVisitedCounter.reset();
  }

  protected static void trackVisit(final Node node) {
    if (count) {
      nodesVisitedCounter.increment();
    }
  }

  /**
   * Checks that the best node is a complete tour through every city whose cost is the one
   * recomputed from its edges, and prints it from city 0 in the direction of its smaller
   * neighbour, so that a tour and its reverse print alike.
   */
  protected static void validate(final Node best) {
    if (count) {
      System.out.printf("%25s = %-10s \n", "Num Nodes Visited", nodesVisitedCounter.get());
    }
    if (best.size() != numCities - 1) {
      System.out.println("[ERROR] No complete tour found!");
      return;
    }
    final int[] tour = new int[numCities];
    for (int i = 0; i < best.size(); i++) {
      tour[i] = best.path[i];
    }
    tour[numCities - 1] = Integer.numberOfTrailingZeros(~best.visited);

    int seen = 0;
    int cost = 0;
    for (int i = 0; i < numCities; i++) {
      seen |= 1 << tour[i];
      cost += distance[tour[i]][tour[(i + 1) % numCities]];
    }
    if (seen != (1 << numCities) - 1 || cost != best.solutionCost()) {
      System.out.println("[ERROR] Invalid tour!");
      return;
    }

    final StringBuilder text = new StringBuilder("0");
    final boolean reverse = tour[1] > tour[numCities - 1];
    for (int i = 1; i < numCities; i++) {
      text.append(' ').append(tour[reverse ? numCities - i : i]);
    }
    System.out.printf("%25s = %-10s \n", "Tour Cost", cost);
    System.out.printf("%25s = %-10s \n", "Tour", text);
  }

  /**
   * Adds one child per unvisited city; a complete node has none.
   */
  protected static void addChildren(final Queue<Node> queue, final Node parent) {
    if (parent.size() >= numCities - 1) {
      return;
    }
    for (int c = 0; c < numCities; c++) {
      if ((parent.visited & (1 << c)) == 0) {
        final byte[] path = new byte[parent.size() + 1];
        System.arraycopy(parent.path, 0, path, 0, parent.size());
        path[parent.size()] = (byte) c;
        queue.add(new Node(path, parent.size() + 1, parent.visited | (1 << c)));
      }
    }
  }

  /**
   * Drains the queue, dealing its nodes alternately into two priority queues.
   */
  @SuppressWarnings("unchecked")
  protected static PriorityQueue<Node>[] split(final Queue<Node> queue) {
    final PriorityQueue<Node>[] result = new PriorityQueue[]{new PriorityQueue<Node>(), new PriorityQueue<Node>()};
    for (int i = 0; !queue.isEmpty(); i++) {
      result[i % 2].add(queue.poll());
    }
    return result;
  }

  /**
   * Installs the candidate while its tour is cheaper than the best one.
   */
  protected static void updateSolution(final Node candidate, final AtomicReference<Node> best) {
    for (Node current = best.get(); candidate.solutionCost() < current.solutionCost(); current = best.get()) {
      if (best.compareAndSet(current, candidate)) {
        return;
      }
    }
  }
}
