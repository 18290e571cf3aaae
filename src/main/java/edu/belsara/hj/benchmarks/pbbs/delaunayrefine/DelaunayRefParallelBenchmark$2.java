/*
 * Per-index body that updates flags[i] by calling the outer benchmark's addCavity with vv[i],
 * t[i], qs[i] and the shared list TT, writing the combined result back into the same slot.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

import java.util.List;

class DelaunayRefParallelBenchmark$2 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer i) throws SuspendableException {
    // The && short-circuits, so addCavity runs only while flags[i] is true: false stays false with
    // no call, true becomes false when addCavity returns true, and stays true when it returns
    // false.
    flags[i] = flags[i] && !(this.benchmark.addCavity(vv[i], t[i], qs[i], this.TT));
  }

  final boolean[] flags;
  final Topology.Vertex[] vv;
  final Topology.Simplex[] t;
  final DelaunayRefParallelBenchmark.Qs[] qs;
  final List TT;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$2(final DelaunayRefParallelBenchmark outer$this,
      final boolean[] flags, final Topology.Vertex[] vv, final Topology.Simplex[] t,
      final DelaunayRefParallelBenchmark.Qs[] qs, final List TT) {
    super();
    this.benchmark=outer$this;
    this.flags = flags;
    this.vv = vv;
    this.t = t;
    this.qs = qs;
    this.TT = TT;
  }

}
