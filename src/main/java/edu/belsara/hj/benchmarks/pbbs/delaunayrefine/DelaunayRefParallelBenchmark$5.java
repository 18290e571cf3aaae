/*
 * Per-index body that tests Triangs[i] with the outer benchmark's skinnyTriangle and, when it
 * passes, appends the triangle to workQ and sets its bad field to 1.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

import java.util.List;

class DelaunayRefParallelBenchmark$5 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer i) throws SuspendableException {
    // Triangles that fail the test are neither queued nor changed, so their bad field keeps its
    // earlier value.
    if (this.benchmark.skinnyTriangle(Triangs[i])) { workQ.add(Triangs[i]); Triangs[i].bad = 1; }
  }

  final Topology.Tri[] Triangs;
  final List workQ;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$5(final DelaunayRefParallelBenchmark outer$this,
      final Topology.Tri[] Triangs, final List workQ) {
    super();
    this.benchmark=outer$this;
    this.Triangs = Triangs;
    this.workQ = workQ;
  }

}
