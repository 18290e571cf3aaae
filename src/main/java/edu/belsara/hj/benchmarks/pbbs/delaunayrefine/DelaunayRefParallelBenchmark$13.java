/*
 * Per-index body that turns the Tri at Triangs[II2[z]] into a Geometry.Triangle of its three
 * vertex ids, stored at rt[z], so rt follows the order given by II2.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$13 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    final Topology.Tri t = Triangs[II2[z]];
    // Only the id fields are read, so vertex ids must already have their final values, for example
    // after the renumbering in $11, before this runs.
    rt[z]=new Geometry.Triangle(t.vtx[0].id,t.vtx[1].id,t.vtx[2].id);
  }

  final Topology.Tri[] Triangs;
  final int[] II2;
  final Geometry.Triangle[] rt;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$13(final DelaunayRefParallelBenchmark outer$this,
      final Topology.Tri[] Triangs, final int[] II2, final Geometry.Triangle[] rt) {
    super();
    this.benchmark=outer$this;
    this.Triangs = Triangs;
    this.II2 = II2;
    this.rt = rt;
  }

}
