/*
 * Per-index body that copies each Tri's initialized field into flag[z], producing a mask of the
 * entries in Triangs that have been set up.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$12 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    // Entries created by the $3 body start with initialized false, so they read false here unless
    // something later sets it true.
    flag[z] = Triangs[z].initialized;
  }

  final boolean[] flag;
  final Topology.Tri[] Triangs;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$12(final DelaunayRefParallelBenchmark outer$this,
      final boolean[] flag, final Topology.Tri[] Triangs) {
    super();
    this.benchmark=outer$this;
    this.flag = flag;
    this.Triangs = Triangs;
  }

}
