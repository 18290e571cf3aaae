/*
 * Per-index body that renumbers vertices by position in II1: the vertex at vv[II1[z]] takes id z,
 * and its point is copied into rp[z], so rp ends up ordered like II1.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$11 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    // Example: z = 2 with II1[2] = 7 sets vv[7].id to 2 and rp[2] to vv[7].pt.
    vv[II1[z]].id = z;
    rp[z] = vv[II1[z]].pt;
  }

  final Topology.Vertex[] vv;
  final int[] II1;
  final Geometry.Point2d[] rp;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$11(final DelaunayRefParallelBenchmark outer$this,
      final Topology.Vertex[] vv, final int[] II1, final Geometry.Point2d[] rp) {
    super();
    this.benchmark=outer$this;
    this.vv = vv;
    this.II1 = II1;
    this.rp = rp;
  }

}
