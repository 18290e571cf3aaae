/*
 * Per-index body that fills Triangs with new Tri objects, each carrying its own array index as id
 * and starting with initialized set to false.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$3 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    // The id equals the slot index, so Triangs[z].id == z holds for every slot this body fills.
    Triangs[z] = new Topology.Tri(); Triangs[z].id = z; Triangs[z].initialized = false;
  }

  final Topology.Tri[] Triangs;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$3(final DelaunayRefParallelBenchmark outer$this,
      final Topology.Tri[] Triangs) {
    super();
    this.benchmark=outer$this;
    this.Triangs = Triangs;
  }

}
