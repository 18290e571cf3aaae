/*
 * Per-index body that sets flags[z] to true when badTT[z].bad is nonzero, giving a mask of
 * triangles still marked bad.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$6 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    // Any nonzero value counts, not only the 1 set by the $5 body.
    flags[z] = badTT[z].bad != 0;
  }

  final boolean[] flags;
  final Topology.Tri[] badTT;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$6(final DelaunayRefParallelBenchmark outer$this,
      final boolean[] flags, final Topology.Tri[] badTT) {
    super();
    this.benchmark=outer$this;
    this.flags = flags;
    this.badTT = badTT;
  }

}
