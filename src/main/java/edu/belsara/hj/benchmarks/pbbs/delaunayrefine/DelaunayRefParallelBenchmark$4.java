/*
 * Per-index body that creates a new vertex at the origin in the upper part of vv, starting at
 * offset n, makes v[j] refer to that same object, and links it through setT to Triangs with index
 * m + 2 * j.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$4 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer j) throws SuspendableException {
    // Example: n = 10, j = 3 stores a vertex with id 13 at vv[13]; j + n must stay below
    // vv.length.
    vv[j + n] = new Topology.Vertex(new Geometry.Point2d(0.0, 0.0), j + n);
    v[j] = vv[j + n];
    // The index grows by two per j: with m = 20, j = 0 passes 20 and j = 3 passes 26.
    v[j].setT(Triangs, m + 2 * j);
  }

  final Topology.Vertex[] vv;
  final int n;
  final Topology.Vertex[] v;
  final Topology.Tri[] Triangs;
  final int m;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$4(final DelaunayRefParallelBenchmark outer$this,
      final Topology.Vertex[] vv, final int n, final Topology.Vertex[] v, final Topology.Tri[] Triangs,
      final int m) {
    super();
    this.benchmark=outer$this;
    this.vv = vv;
    this.n = n;
    this.v = v;
    this.Triangs = Triangs;
    this.m = m;
  }

}
