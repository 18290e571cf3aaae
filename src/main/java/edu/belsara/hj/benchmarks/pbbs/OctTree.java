/*
 * Builds a spatial tree over vertices and reads it back as a flat array. gTree finds the bounding
 * box with two reductions, centres the root in it and uses the largest box extent as the root's
 * side. The constructor splits any node holding more than gMaxLeafSize vertices: it sorts them by
 * quadrant around the node's centre, so each quadrant is one contiguous run, and builds one
 * half-sized child per run through newTree. Each node's nData records how many vertices lie below
 * it. flatten then uses applyIndex to fill children in parallel tasks inside one finish.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.Arrays;
import java.util.Comparator;

public class OctTree {
  private final static int gMaxLeafSize = 16;

  /**
   * Holds per-node aggregate data, which is only a vertex count; the point constructor ignores its
   * point and starts at zero.
   */
  public static class nData {
    private int count;

    public nData(final Geometry.Point2d point) {
      this(0);
    }

    public nData(final int count) {
      this.count = count;
    }

    public nData increment(final nData other) {
      count += other.count;
      return this;
    }

    public nData increment(final Topology.Vertex other) {
      count++;
      return this;
    }
  }

  public static class gTreeNode {
    Topology.Vertex[] vertices;
    int count;
    Geometry.Point2d center;
    double size;
    nData data;
    gTreeNode[] children;

    /**
     * S must hold exactly n vertices, since newTree passes an owned copy sized n. Only the first 1
     * << dimension slots of children are filled and the rest stay null, so every loop over
     * children uses that bound rather than the array length.
     */
    private gTreeNode(final Topology.Vertex[] S,
                      final int n,
                      final Geometry.Point2d cnt,
                      final double sz) {
      data = new nData(cnt);
      count = n;
      size = sz;
      center = cnt;
      vertices = null;
      children = new gTreeNode[8];
      final int quadrants = 1 << center.dimension();
      if (count > gMaxLeafSize) {
        // split children
        final PbbsUtil.TyI<Topology.Vertex> quadFinder = findChild(this);
        final Comparator<Topology.Vertex> vertexComparator = new Comparator<Topology.Vertex>() {
          @Override
          public int compare(final Topology.Vertex v1, final Topology.Vertex v2) {
            // Quadrant indices are small non-negative ints, so the subtraction cannot overflow.
            return quadFinder.apply(v1) - quadFinder.apply(v2);
          }
        };
        Arrays.sort(S, vertexComparator);

        final int[] quadCounts = new int[quadrants];
        for (int i = 0; i < n; ++i) {
          final int vertexQuad = quadFinder.apply(S[i]);
          ++quadCounts[vertexQuad];
        }
        // Each child takes the next run of the sorted array. For example, quadCounts [3,0,10,5]
        // give offsets 0, 3, 3 and 13.
        int childOffset = 0;
        for (int i = 0; i < quadrants; ++i) {
          // Each child is centred a quarter of the parent's side away from the parent centre and
          // has half its side.
          final Geometry.Point2d newcenter = center.offsetPoint(i, size/4);
          children[i] = newTree(S,
                                childOffset,
                                quadCounts[i],
                                newcenter,
                                size/2);
          childOffset += quadCounts[i];
        }
        // internal tree
        data = new nData(center);
        // The internal count is the sum of the children's counts, which equals n because every
        // leaf counts each of its vertices once.
        for (int i = 0; i < quadrants; ++i) {
          if (children[i].count > 0) {
            data.increment(children[i].data);
          }
        }
      } else { // make leaf
        // An empty quadrant also becomes a leaf, with a zero-length but non-null array, so IsLeaf
        // is true for it.
        vertices = new Topology.Vertex[count];
        data = new nData(center);
        for (int j = 0; j < count; ++j) {
          final Topology.Vertex p = S[j];
          data.increment(p);
          vertices[j] = p;
        }
      }
    }

    private static PbbsUtil.TyI<Topology.Vertex> findChild(final gTreeNode node) {
      return new PbbsUtil.TyI<Topology.Vertex>() {
        @Override
        public int apply(final Topology.Vertex x) {
          return node.findQuadrant(x);
        }
      };
    }

    public static gTreeNode gTree(final Topology.Vertex[] vv, final int n) throws SuspendableException {
      // compute bounding box
      final Geometry.Point2d[] pts = new Geometry.Point2d[n];
      for (int k = 0; k < n; ++k) {
        pts[k] = vv[k].pt;
      }
      // The per-coordinate minimum and maximum over all points give the box corners; the centre is
      // min plus half the box.
      final Geometry.Point2d minPt =
          Sequence.reduce(pts,
                          n,
                          new PbbsUtil.TxTyT<Geometry.Point2d>() {
                            @Override
                            public Geometry.Point2d apply(final Geometry.Point2d x,
                                                          final Geometry.Point2d y) {
                              return x.minCoords(y);
                            }
                          });
      final Geometry.Point2d maxPt =
          Sequence.reduce(pts,
                          n,
                          new PbbsUtil.TxTyT<Geometry.Point2d>() {
                            @Override
                            public Geometry.Point2d apply(final Geometry.Point2d x,
                                                          final Geometry.Point2d y) {
                              return x.maxCoords(y);
                            }
                          });
      final Geometry.Vector2d box = maxPt.subtract(minPt);
      final Geometry.Point2d center = minPt.add(box.divide(2));
      final gTreeNode result = newTree(vv, 0, n, center, box.maxDim());
      return result;
    }

    private static gTreeNode newTree(final Topology.Vertex[] S,
                                     final int sOffset,
                                     final int n,
                                     final Geometry.Point2d cnt,
                                     final double sz) {
      // Copying the slice gives each child its own array, so the child's sort cannot reorder a
      // sibling's run.
      final Topology.Vertex[] vertices = Arrays.copyOfRange(S, sOffset, sOffset + n);
      return new gTreeNode(vertices, n, cnt, sz);
    }

    public boolean IsLeaf() {
      return (vertices != null);
    }

    void del() {
      if (IsLeaf()) {
        vertices = null;
      } else {
        for (int i = 0; i < (1 << center.dimension()); ++i) {
          children[i].del();
          children[i] = null;
        }
      }
    }

    /**
     * A leaf has depth 1, and an internal node has 1 plus the deepest child.
     */
    public int Depth() {
      int depth;
      if (IsLeaf()) {
        depth = 0;
      } else {
        depth = 0;
        for (int i = 0; i < (1 << center.dimension()); ++i) {
          depth = Math.max(depth, children[i].Depth());
        }
      }
      return depth + 1;
    }

    public int Size() {
      int sz;
      if (IsLeaf()) {
        sz = count;
      } else {
        sz = 0;
        for (int i = 0; i < (1 << center.dimension()); ++i) {
          sz += children[i].Size();
        }
      }
      return sz;
    }

    /**
     * s is the output index of this node's first vertex. Child i starts at s plus the counts of
     * the children before it, which matches the order used when the runs were built.
     */
    public void applyIndex(final int s, final PbbsUtil.TxIyV<Topology.Vertex> f) throws SuspendableException {
      if (IsLeaf()) {
        for (int i = 0; i < count; ++i) {
          f.apply(vertices[i], s + i);
        }
      } else {
        // finish waits for every async child, so all calls to f have happened when applyIndex
        // returns.
        Module1.finish(new HjSuspendable() {
          @Override
          public void run() throws SuspendableException {
            int ss = s;
            for (int i = 0; i < (1 << center.dimension()); ++i) {
              final gTreeNode child = children[i];
              // A final copy is needed because ss keeps advancing while the async task runs later.
              final int ss1 = ss;
              Module1.async(new HjSuspendable() {
                @Override
                public void run() throws SuspendableException {
                  child.applyIndex(ss1, f);
                }
              });
              ss += children[i].count;
            }
          }
        });
      }
    }

    public Topology.Vertex[] flatten() throws SuspendableException {
      // Indices from applyIndex are disjoint and cover 0..count-1, so the parallel writes never
      // overlap.
      final Topology.Vertex[] A = new Topology.Vertex[count];
      applyIndex(0, new PbbsUtil.TxIyV<Topology.Vertex>() {
        @Override
        public void apply(final Topology.Vertex v, final int i) {
          A[i] = v;
        }
      });
      return A;
    }

    public int findQuadrant(final Topology.Vertex p) {
      return p.pt.quadrant(center);
    }
  }
}
