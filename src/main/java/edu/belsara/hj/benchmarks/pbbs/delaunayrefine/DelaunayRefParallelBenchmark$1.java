/*
 * Per-index loop body that calls the outer benchmark's findAndReserveCavity for vv[i] and qs[i],
 * then unpacks the returned pair into the parallel arrays flags and t at index i; each call writes
 * only slot i, so separate indices do not overwrite each other.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;
import edu.belsara.hj.runtime.util.Pair;

class DelaunayRefParallelBenchmark$1 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer i) throws SuspendableException {
    // i must be a valid index into all four arrays; the left value of the pair goes to flags[i]
    // and the right value to t[i].
    final Pair<Boolean, Topology.Simplex> res = this.benchmark.findAndReserveCavity(vv[i], qs[i]);
    flags[i] = res.left;
    t[i] = res.right;
  }

  final Topology.Vertex[] vv;
  final DelaunayRefParallelBenchmark.Qs[] qs;
  final boolean[] flags;
  final Topology.Simplex[] t;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$1(final DelaunayRefParallelBenchmark outer$this, final Topology.Vertex[] vv,
      final DelaunayRefParallelBenchmark.Qs[] qs, final boolean[] flags, final Topology.Simplex[] t) {
    super();
    this.benchmark=outer$this;
    this.vv = vv;
    this.qs = qs;
    this.flags = flags;
    this.t = t;
  }

}
