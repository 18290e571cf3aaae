/*
 * Per-index body that sets flag[z] to true exactly when vertex vv[z] has no badT, giving a boolean
 * mask over vv.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$10 extends HjSuspendingProcedure<Integer> {
  @Override public void apply(final Integer z) throws SuspendableException {
    // Example: vv[4].badT null gives flag[4] true, any non-null badT gives false.
    flag[z] = vv[z].badT == null;
  }

  final boolean[] flag;
  final Topology.Vertex[] vv;
  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$10(final DelaunayRefParallelBenchmark outer$this,
      final boolean[] flag, final Topology.Vertex[] vv) {
    super();
    this.benchmark=outer$this;
    this.flag = flag;
    this.vv = vv;
  }

}
