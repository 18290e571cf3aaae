package edu.belsara.hj.benchmarks.eureka.tsp;

/**
 * A partial tour from city 0. Its first size entries of path are the cities in visiting order,
 * and visited has bit c set for each of them. A node of size numCities - 1 leaves a single city,
 * so its tour is complete.
 */
class Node implements Comparable<Node> {

  final byte[] path;
  final int size;
  final int visited;
  private final int lowerBound;
  private final int solutionCost;

  Node(final byte[] path, final int size, final int visited) {
    this.path = path;
    this.size = size;
    this.visited = visited;

    final int[][] distance = TspConfig.distance;
    int cost = 0;
    for (int i = 1; i < size; i++) {
      cost += distance[path[i - 1]][path[i]];
    }
    final int last = path[size - 1];
    if (size == TspConfig.numCities - 1) {
      final int remaining = Integer.numberOfTrailingZeros(~visited);
      solutionCost = cost + distance[last][remaining] + distance[remaining][path[0]];
      lowerBound = solutionCost;
    } else {
      // Each city still to leave (the last one and every unvisited one) adds at least its
      // cheapest edge.
      int bound = cost + TspConfig.minEdge[last];
      for (int c = 0; c < TspConfig.numCities; c++) {
        if ((visited & (1 << c)) == 0) {
          bound += TspConfig.minEdge[c];
        }
      }
      lowerBound = bound;
      solutionCost = Integer.MAX_VALUE;
    }
  }

  int size() {
    return size;
  }

  /**
   * A bound on the cost of every tour that extends this node; the exact cost for a complete one.
   */
  int lowerBound() {
    return lowerBound;
  }

  /**
   * The cost of the complete tour, or Integer.MAX_VALUE for a partial one.
   */
  int solutionCost() {
    return solutionCost;
  }

  @Override
  public int compareTo(final Node other) {
    return Integer.compare(lowerBound, other.lowerBound);
  }
}
