package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.api.SuspendableException;

public class NearestNeighbor {

  /**
   * Nearest-vertex lookups over the first n vertices, on a spatial tree. Lookups only read the
   * tree, so tasks may share one.
   */
  public static class kNearestNeighbor {
    private final OctTree.gTreeNode tree;

    public kNearestNeighbor(final Topology.Vertex[] vertices, final int n) throws SuspendableException {
      tree = OctTree.gTreeNode.gTree(vertices, n);
    }

    /**
     * The indexed vertex closest to v's point.
     */
    public Topology.Vertex nearest(final Topology.Vertex v) {
      return nearest(tree, v.pt, null);
    }

    private static Topology.Vertex nearest(final OctTree.gTreeNode node, final Geometry.Point2d p, Topology.Vertex best) {
      // A cell farther away than the best vertex so far cannot hold a closer one.
      final double dx = Math.max(0, Math.abs(p.x - node.center.x) - node.size / 2);
      final double dy = Math.max(0, Math.abs(p.y - node.center.y) - node.size / 2);
      if (node.count == 0 || (best != null && dx * dx + dy * dy >= distance2(best.pt, p))) {
        return best;
      }
      if (node.IsLeaf()) {
        for (final Topology.Vertex u : node.vertices) {
          if (best == null || distance2(u.pt, p) < distance2(best.pt, p)) {
            best = u;
          }
        }
        return best;
      }
      // The cell holding p first, so the bound prunes most others.
      final int home = p.quadrant(node.center);
      best = nearest(node.children[home], p, best);
      for (int i = 0; i < (1 << node.center.dimension()); i++) {
        if (i != home) {
          best = nearest(node.children[i], p, best);
        }
      }
      return best;
    }

    private static double distance2(final Geometry.Point2d a, final Geometry.Point2d b) {
      return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }
  }
}
